/*
 * Runs the first step of card creation. The user picks a book (trending, finished or searched),
 * picks or adds a label, and writes or picks a quote of at most 50 words; Next then opens
 * CardCreationFragment with the collected data. Results arrive through LiveData observers on
 * SearchViewModel, CardsViewModel and session-wide LiveData from SessionManagerHelper, and each
 * observer switches which of the search list, the content panel, the loaders and the error layouts
 * is visible. The chosen book is kept in finalSelectedBook and copied into suggestionX, and
 * suggestion lists are filtered by labelValue and cardSuggestionEntryPointView. onCreateView wires
 * the observers, onViewCreated builds the adapters they fill, and a first-run tutorial pager
 * covers the content until it is dismissed.
 */
package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import co.oblatia.android.R
import co.oblatia.android.CardCreation.Adapter.BookSuggestionsAdapter
import co.oblatia.android.CardCreation.Adapter.FinishedBookAdapter
import co.oblatia.android.CardCreation.Adapter.LabelsAdapter
import co.oblatia.android.CardCreation.Model.BookSuggestions
import co.oblatia.android.CardCreation.Model.CardCreationSample
import co.oblatia.android.CardCreation.Model.Suggestions
import co.oblatia.android.adapter.CardBooksListAdapter
import co.oblatia.android.adapter.CardTutorialScreenAdapter
import co.oblatia.android.adapter.SearchBooksAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.DebouncingQueryTextListener
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.helper.toEditable
import co.oblatia.android.helper.toast
import co.oblatia.android.model.Book
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.SearchBooks
import co.oblatia.android.model.SearchResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.LibraryFilter
import co.oblatia.android.utils.TAGSFORCARDCREATION
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListTitleCoverLayout
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.SearchViewModel

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator

/**
 * Implements the click callbacks of the three book-list adapters and the suggestions adapter, so
 * every tap on a book row or a suggestion lands in this fragment and changes the same shared
 * selection fields.
 */
class AddCardContentFragment : Fragment(), CardBooksListAdapter.setOnBookClickListener,
    BookSuggestionsAdapter.suggestionClickListener, FinishedBookAdapter.setOnBookClickListener,
    SearchBooksAdapter.setOnBookClickListener {
    /**
     * True once a book's card is shown above the quote. It decides whether the suggestions header
     * uses the per-book or the popular wording, and whether cancelling a search shows the book
     * card again.
     */
    var isBookSelected: Boolean = false
    /**
     * While false, tapping a suggestion also fetches that suggestion's own book suggestions; once
     * a book or quote is chosen, no further fetch is made on tap.
     */
    var isBookQuoteSelected: Boolean = false
    var fragment: Fragment? = null
    /**
     * Holds the current book in one of four shapes: BooksItem, Book, Suggestions or the
     * CardCreation Model Book. Every reader branches with is checks, and an object of any other
     * type matches no branch.
     */
    var finalSelectedBook: Any? = null
    lateinit var fragmentView: View
    private lateinit var cardsViewModel: CardsViewModel
    /**
     * The LengthFilter installed while the quote has 50 or more words; it is null when no limit is
     * active.
     */
    private var filter: InputFilter? = null
    /**
     * 0 while common suggestions are shown and 1 once a book is chosen. The value is passed to
     * LibraryDataHelper.filterSuggestionArrayList and to the suggestions adapter.
     */
    private var cardSuggestionEntryPointView: Int = 0
    /**
     * Metadata of the card being built (book id, title, author, cover, content). Next refuses to
     * continue while its book_id is empty, and the object is sent to the next screen as
     * "suggestion_data".
     */
    private var suggestionX: Suggestions? = null

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of this fragment; each call to
         * setupLabelRecyclerView replaces it with a new adapter.
         */
        lateinit var labelsAdapter: LabelsAdapter

        @JvmStatic
        fun newInstance(): AddCardContentFragment {
            // The Bundle is empty, so arguments is non-null but every getBoolean in onCreateView
            // yields false and getString yields null until a caller fills it.
            val fragment = AddCardContentFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Word count of the quote field as of its last edit or programmatic fill; Next rejects values
     * above 50.
     */
    var wordLength = 0
    /**
     * Set when the search list is opened from a chosen book's arrow; the back icon then restores
     * that book's card from suggestionX.
     */
    private var hasPrevBookInSelection: Boolean = false
    var title = ""
    var content: String = ""
    /**
     * Mirrors the latest value of the session network LiveData. It gates the search loader and
     * triggers the offline toast when the search view gains or loses focus.
     */
    private var isConnectedToNetwork = false
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    //Search
    private var libraryBooksList = ArrayList<BooksItem>()
    /**
     * Last trending page received. It is pushed back into cardBooksListAdapter whenever the search
     * box is empty, so clearing a query restores trending without a new request.
     */
    private var trendingBookList = ArrayList<BooksItem>()
    private var searchedBookList = ArrayList<Book>()
    private var offsetLimit = 0

    //Book Suggestions
    private lateinit var bookSuggestionsAdapter: BookSuggestionsAdapter

    //Tag
    private var labelsList = CardCreationSample()

    //Adapter
    private lateinit var cardBooksListAdapter: CardBooksListAdapter
    private lateinit var searchBookListAdapter: SearchBooksAdapter
    private lateinit var finishedBookAdapter: FinishedBookAdapter

    private lateinit var viewModel: SearchViewModel
    private var cardCreationFragment: Fragment? = null
    /**
     * Looked up at run time in res/raw with getIdentifier and drawn by loadSvgImage on the
     * server-down layout.
     */
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"

    private var isContentSameLikeSuggestion = false
    /**
     * Index of the label checked by default. It starts at 0, is moved to the index matching
     * labelValue in settingLabelDataCheckingHiglight, and is the index restored after a card is
     * created.
     */
    private var DEFAULT_SELECTED_LABEL = 0
    /**
     * Name of the active label, first taken from the first TAGSFORCARDCREATION entry. It filters
     * suggestions by card_type and fills the hints and headers.
     */
    var labelValue = TAGSFORCARDCREATION.values()[DEFAULT_SELECTED_LABEL].value
    /**
     * Latest suggestions response. It stays null until the first response with a body, and the
     * label click handler returns early while it is null.
     */
    private var bookSuggestions: BookSuggestions? = null
    private var loadingDialog: AlertDialog? = null
    private var isCardCreationFromBookOverView = false
    private var isCardCreationFromProfileCreateCard = false
    /**
     * Last Book shown through updateBookDetailsPostSelection; Next sends it as "SearchedBooks", or
     * an empty Book when none was picked.
     */
    private var searchBooks: Book? = null
    var tags: MutableList<String> = ArrayList<String>()
    /**
     * Eight tutorial pages. Once the pager settles on the last index (7), the page callback turns
     * Next into Done and Skip into "show again".
     */
    val tutorialScreensList = arrayListOf<Int>(
        R.drawable.card_tutorial_intro,
        R.drawable.card_search_tutorial,
        R.drawable.card_suggestion_tutorial,
        R.drawable.card_label_tutorial,
        R.drawable.card_next_tutorial,
        R.drawable.card_cards_tutorial,
        R.drawable.card_theme_tutorial,
        R.drawable.card_post_tutorial
    )
    /**
     * True when the latest suggestions for the active label were empty; it switches the quote hint
     * to the plain write-a-quote text and clears the header.
     */
    var isNoSuggestionsFound = false
    private var highlightedText: String = ""
    private var isFromHighlightToCreateCard: Boolean = false


    /**
     * Inflates the layout, reads the entry arguments and subscribes every LiveData observer except
     * the search, tags and suggestions ones, which are subscribed in onViewCreated. LiveData
     * delivers only once the view lifecycle is at least STARTED, which comes after onViewCreated,
     * so the adapters created there exist when these observers first run.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_creation, container, false)

        // Missing keys fall back to false and null, so a plain newInstance() opens the generic
        // flow with no highlight text.
        arguments?.run {
            isCardCreationFromBookOverView = getBoolean("isCardCreationFromBookOverView")
            isCardCreationFromProfileCreateCard = getBoolean("isCardCreationFromProfileCreateCard")
            // The preselected book comes from the session singleton rather than from the Bundle;
            // it can be any of the four types handled in updateBookDetailsPostSelection.
            finalSelectedBook = SessionManagerHelper.getInstance().intentExtraBookObj
            isFromHighlightToCreateCard = getBoolean(AppConstants.KEY_IS_FROM_HIGHLIGHT)
            highlightedText = getString(AppConstants.KEY_HIGHLIGHTED_TEXT).orEmpty()
        }
        // Must be set before onResume, which reads the tutorial preference through it.
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)

        viewModel = ViewModelProvider(this)[SearchViewModel::class.java]
        cardsViewModel = ViewModelProvider(this)[CardsViewModel::class.java]

        viewModel.trendingTitlesResponse.observe(viewLifecycleOwner, trendingTitlesResponseObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(
            viewLifecycleOwner,
            searchNetworkObserver
        )
        SessionManagerHelper.getInstance().createdCardInserted
            .observe(viewLifecycleOwner, createdCardInserted)

        SessionManagerHelper.getInstance().isBookMarkAsFinished
            .observe(viewLifecycleOwner, isBookMarkAsFinishedObserver)

        // Cancel leaves the search list and returns to the content panel. It clears the query
        // without submitting, then shows the book card again only if a book was already chosen.
        fragmentView.findViewById<AppCompatTextView>(R.id.searchCancel).setOnClickListener {
            AppUtils.hideSoftKeyBoard(fragmentView.context, it)
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
            fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
            fragmentView.findViewById<NestedScrollView>(R.id.common_book_list).visibility = View.GONE
            fragmentView.findViewById<FrameLayout>(R.id.common_content_view).visibility = View.VISIBLE
            fragmentView.findViewById<AppCompatButton>(R.id.btnNext).visibility = View.VISIBLE
            fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).visibility = View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.cardHeader)
                .setText(getString(R.string.create_a_card))
            if (isBookSelected) {
                view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility =
                    View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.GONE
            } else
                view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility =
                    View.GONE

        }

        // Runs on both gaining and losing focus. Either way the book list replaces the content
        // panel, while the Cancel link is shown only while the search view has focus.
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView)
            .setOnQueryTextFocusChangeListener { _, hasFocus ->

                if (!isConnectedToNetwork) {
                    Toast.makeText(
                        fragmentView.context,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                fragmentView.findViewById<AppCompatTextView>(R.id.cardHeader)
                    .setText(getString(R.string.choose_title))
                fragmentView.findViewById<NestedScrollView>(R.id.common_book_list).visibility =
                    View.VISIBLE
                fragmentView.findViewById<FrameLayout>(R.id.common_content_view).visibility =
                    View.GONE
                fragmentView.findViewById<AppCompatButton>(R.id.btnNext).visibility = View.GONE
                fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).visibility =
                    View.VISIBLE
                fragmentView.findViewById<AppCompatTextView>(R.id.searchCancel).visibility =
                    if (hasFocus) View.VISIBLE else View.GONE
                // A non-empty account email marks a logged-in user; only then are the
                // FINISHED-section library books loaded into the finished list.
                if (userPrefsHelper.getEmailFromAccount().isNotEmpty()) {  //Login User
                    val books = LibraryDataHelper.getSpecifiedSectionLibraryBooks(
                        fragmentView.context,
                        LibraryFilter.FINISHED.value
                    )
                    val data = ArrayList<BooksItem>(books)

                    // An empty section leaves the finished adapter's previous contents untouched.
                    if (data.size > 0) {
                        finishedBookAdapter.addBooks(data)
                    }
                }

            }
        // Seeds the labels with every TAGSFORCARDCREATION value so the label row has entries
        // before, or without, the server tags response.
        TAGSFORCARDCREATION.values().forEach {
            this.tags.add(it.value)
        }
        labelsList = CardCreationSample(this.tags)
        fragmentView.findViewById<AppCompatTextView>(R.id.cardHeader)
            .setText(getString(R.string.create_a_card))

        // Each of the three lists drops search focus once a scroll settles (SCROLL_STATE_IDLE), so
        // browsing results does not keep the search view focused.
        fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
                }
            }
        })
        fragmentView.findViewById<RecyclerView>(R.id.rl_searchedList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
                }
            }
        })

        fragmentView.findViewById<RecyclerView>(R.id.rl_FinishedList).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
                }
            }
        })
        return fragmentView
    }

    /**
     * On each resume the tutorial preference picks between the tutorial pager and the content
     * view. The pager gets a new adapter, is bound to the dots indicator, and has the page
     * callback registered.
     */
    override fun onResume() {
        super.onResume()
        if (!userPrefsHelper.getCardTutorialPrefFirst()) {
            view?.findViewById<LinearLayout>(R.id.ll_contentView)?.visibility = View.GONE
            view?.findViewById<View>(R.id.cardsViewPager)?.visibility = View.VISIBLE
            view?.findViewById<ViewPager2>(R.id.cardstutorialScreensViewPager)?.run {
                adapter = CardTutorialScreenAdapter(tutorialScreensList)
                view?.findViewById<WormDotsIndicator>(R.id.dotsIndicator)
                    ?.setViewPager2(this)
                registerOnPageChangeCallback(onPageChangeCallback)
            }
        } else {
            view?.findViewById<LinearLayout>(R.id.ll_contentView)?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.cardsViewPager)?.visibility = View.GONE
        }
    }

    /**
     * Acts only once a swipe settles: landing on the last page (index tutorialScreensList.size -
     * 1, here 7) relabels the buttons. The button handlers later compare those labels to decide
     * between closing and advancing.
     */
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                if (view?.findViewById<ViewPager2>(R.id.cardstutorialScreensViewPager)
                        ?.currentItem == tutorialScreensList.size - 1
                ) {
                    view?.findViewById<AppCompatTextView>(R.id.tutorialNext)
                        ?.setText(resources.getString(R.string.done_txt))
                    view?.findViewById<AppCompatTextView>(R.id.tutorialSkip)
                        ?.setText(resources.getString(R.string.show_again_txt))
                }
            }
        }
    }


    /**
     * Builds a fresh LabelsAdapter over a copy of labelsList.tags in a horizontal row and stores
     * it in the shared companion field used by every label method.
     */
    private fun setupLabelRecyclerView() {
        labelsAdapter =
            LabelsAdapter(
                ArrayList(labelsList.tags),
                R.layout.card_label_view,
                labelClickListener
            )
        fragmentView.findViewById<RecyclerView>(R.id.rl_labels).apply {
            adapter = labelsAdapter
            layoutManager =
                LinearLayoutManager(
                    fragmentView.context,
                    LinearLayoutManager.HORIZONTAL,
                    false
                )
        }
    }

    /**
     * Handles a label tap. It records the label, and if the quote currently equals one of the
     * loaded suggestions it asks for confirmation first, since the quote would no longer match the
     * new label. It then sets the hint and header and rebuilds the suggestion list filtered by the
     * new label.
     */
    private val labelClickListener = object : LabelsAdapter.labelClickListener {
        override fun onLabelClick(position: Int, isSwitched: Boolean, labelData: String) {
            labelValue = labelData
            // Nothing beyond recording the label is done until some suggestions response has been
            // stored.
            if (bookSuggestions == null) return
            // Label shown in the suggestions header
            var headerLabel = labelValue

            if (isSwitched) {
                // The text is compared against every suggestion in bookSuggestions; a match means
                // the quote was picked from the list and not typed.
                if (LibraryDataHelper.isThereInSuggestionsList(
                        view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString(),
                        bookSuggestions!!
                    )
                ) {
                    // The label check is deferred to the dialog's OK button, which clears the
                    // quote before checking the label at this position.
                    checkAndShowLabelAlertDialog(
                        fragmentView.context,
                        fragmentView.context.resources.getString(R.string.label_switch_alert_msg),
                        position
                    )
                    return
                } else
                    labelsAdapter.updateCheckedLabel(position)
            }
            // For Insights and Quotes, isNoSuggestionsFound is recomputed from whether any books
            // came back; other labels keep the value set by the last suggestions response.
            if (labelData == TAGSFORCARDCREATION.INSIGHTS.value) {
                isNoSuggestionsFound = bookSuggestions?.books.isNullOrEmpty()
                if (!isNoSuggestionsFound) {
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)
                        ?.hint = String.format(
                        resources.getString(R.string.write_an_insight_or_choose_from_below),
                        labelData
                    )
                    // This literal, not labelData, is what the header shows for this label.
                    headerLabel = "Insights"


                }
            } else if (labelData == TAGSFORCARDCREATION.QUOTES.value) {
                isNoSuggestionsFound = bookSuggestions?.books.isNullOrEmpty()
                if (!isNoSuggestionsFound) {
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)
                        ?.hint = String.format(
                        resources.getString(R.string.write_a_quote_or_choose_from_below),
                        labelData
                    )
                    headerLabel = "Quotes"

                }

            } else {
                // For custom labels the hint offers a tag or a pick from below; when nothing was
                // found it falls back to the plain write-a-quote hint and an empty header.
                if (!isNoSuggestionsFound) {
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)
                        ?.hint = String.format(
                        resources.getString(R.string.write_a_tag_or_choose_from_below),
                        labelData
                    )
                } else {
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.hint = String.format(
                        resources.getString(R.string.write_a_quote),
                        labelValue
                    )
                    view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text = ""
                }
            }
            // Header example: with a book chosen it uses quotes_header_for_book with headerLabel,
            // otherwise quotes_header_for_popular; when no suggestions exist the header is blank.
            if (!isNoSuggestionsFound) {
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text =
                    if (isBookSelected) String.format(
                        resources.getString(R.string.quotes_header_for_book),
                        headerLabel
                    ) else String.format(
                        resources.getString(R.string.quotes_header_for_popular),
                        headerLabel
                    )

            } else {
                view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.hint = String.format(
                    resources.getString(R.string.write_a_quote),
                    labelValue
                )
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text = ""
            }
            // Replaces the suggestions adapter with an empty one, so the next line refills it from
            // scratch with only the entries matching the new label.
            setupRecyclerView()

            // Non-null here because of the early return at the top of this handler.
            checkListLabelPresence(tempLocalBookSuggestions = bookSuggestions!!)
        }
    }

    /**
     * Creates an empty BookSuggestionsAdapter with entry point 0 and attaches it in a vertical
     * list; the callers then fill it through checkListLabelPresence.
     */
    private fun setupRecyclerView() {
        bookSuggestionsAdapter =
            BookSuggestionsAdapter(BookSuggestions("", listOf()), 0, this)
        view?.findViewById<RecyclerView>(R.id.rl_suggestedContent)?.apply {
            adapter = bookSuggestionsAdapter
            layoutManager =
                LinearLayoutManager(fragmentView.context, LinearLayoutManager.VERTICAL, false)
        }

    }


    /**
     * Creates the list adapters and registers the remaining observers, listeners and text
     * watchers. The order matters: setupRecyclerView and setupLabelRecyclerView must run before
     * any suggestions or tags response reaches checkListLabelPresence or
     * settingLabelDataCheckingHiglight.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.GONE
        viewModel.bookSearchResponse.observe(viewLifecycleOwner, selectedCategoryObserver)
        cardsViewModel.getTagsResponse.observe(viewLifecycleOwner, tagsResponseObserver)
        cardsViewModel.getSuggestionsResponse.observe(
            viewLifecycleOwner,
            commonSuggestionsResponseObserver
        )
        cardBooksListAdapter = CardBooksListAdapter(ArrayList<BooksItem>(), this)
        searchBookListAdapter = SearchBooksAdapter(ArrayList<Book>(), this)
        suggestionX = Suggestions()
        // Next starts disabled with transparent text; the watcher installed by updateButtonStates
        // enables it once the quote has non-blank text.
        this.view?.findViewById<AppCompatButton>(R.id.btnNext)?.isEnabled = false
        this.view?.findViewById<AppCompatButton>(R.id.btnNext)
            ?.setTextColor(
                ContextCompat.getColor(
                    fragmentView.context,
                    R.color.card_bg_transparent
                )
            )
        // The back-to-book icon appears only when the screen was opened from a book overview or
        // from the profile's create-card entry.
        if (isCardCreationFromBookOverView || isCardCreationFromProfileCreateCard) {
            this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.VISIBLE
        } else {
            this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.GONE
        }

        registerSearchListener()
        setOnClickListners()
        updateButtonStates()
        setSearchedRecyclerview()
        setTrendingRecyclerview()
        setFinishedRecyclerView()
        setupRecyclerView()
        setupLabelRecyclerView()


        // Counts words after every change and caps the text at its current length once it reaches
        // 50 words. Example: at 50 words and 312 characters the filter is LengthFilter(312), so
        // new characters are rejected but deleting still works; once the count falls to 49 the
        // filter is removed.
        view.findViewById<AppCompatEditText>(R.id.et_quotes).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                wordLength = countWords(
                    this@AddCardContentFragment.view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString()
                )
                if (wordLength >= 50) {
                    this@AddCardContentFragment.view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text?.run {
                        setCharLimit(
                            this@AddCardContentFragment.view?.findViewById<AppCompatEditText>(R.id.et_quotes)!!,
                            this.length
                        )
                    }

                } else {
                    removeFilter(this@AddCardContentFragment.view?.findViewById<AppCompatEditText>(R.id.et_quotes)!!)
                }
                // Shown as, for example, "12 / 50".
                this@AddCardContentFragment.view?.findViewById<AppCompatTextView>(R.id.quotesCounter)?.text =
                    "$wordLength / 50"
            }

        })


    }

    /**
     * Replaces all of the field's filters with a single LengthFilter and keeps it in filter, so
     * removeFilter knows a limit is active.
     */
    private fun setCharLimit(editText: EditText, max: Int) {
        filter = InputFilter.LengthFilter(max)
        editText.filters = arrayOf(filter)
    }

    /**
     * Clears the whole filters array, but only when this fragment installed one, so it does
     * nothing while no limit is active.
     */
    private fun removeFilter(editText: EditText) {
        if (filter != null) {
            editText.filters = arrayOf()
            filter = null
        }
    }

    /**
     * Trims characters up to and including space, then splits on runs of whitespace. Example: "
     * one  two\nthree " becomes "one  two\nthree", which splits into 3 words; blank text gives 0
     * instead of the 1 a split of "" would give.
     */
    private fun countWords(s: String): Int {
        var trimmed: String = s.trim { it <= ' ' }
        return if (trimmed.isEmpty()) 0 else trimmed.split("\\s+".toRegex()).toTypedArray().size
    }

    /**
     * Runs when a card has been saved. It resets the selection, label and quote so another card
     * can be started, and reloads the tags. In the book-overview flow the preselected book is
     * shown again and its suggestions are fetched; otherwise, or when no book was preselected, the
     * common suggestions are fetched and the search row is shown.
     */
    private val createdCardInserted = Observer<Boolean> {
        if (it) {
            isBookSelected = false
            isFromHighlightToCreateCard = false
            suggestionX = Suggestions()
            // Checks the label at DEFAULT_SELECTED_LABEL, which may have been moved by the
            // highlight setup.
            labelsAdapter.updateCheckedLabel(DEFAULT_SELECTED_LABEL)
            cardsViewModel.getTagsData()
            if (isCardCreationFromBookOverView) {
                if (finalSelectedBook != null) {
                    if (finalSelectedBook is BooksItem) {

                        cardsViewModel.getSuggestionsDataByBook(
                            (finalSelectedBook as BooksItem).bookId
                        )
                        updateBookDetailsPostSelection(
                            finalSelectedBook = (finalSelectedBook as BooksItem),
                            true
                        )
                    } else if (finalSelectedBook is Book) {
                        cardsViewModel.getSuggestionsDataByBook(
                            (finalSelectedBook as Book).book_id
                        )
                        updateBookDetailsPostSelection(
                            finalSelectedBook = finalSelectedBook as Book,
                            true
                        )
                    } else if (finalSelectedBook is Suggestions) {
                        // A Suggestions object only restores suggestionX here; the book card
                        // itself is not redrawn.
                        suggestionX = (finalSelectedBook as Suggestions)

                    } else if (finalSelectedBook is co.oblatia.android.CardCreation.Model.Book) {
                        updateBookDetailsPostSelection(
                            finalSelectedBook = (finalSelectedBook as co.oblatia.android.CardCreation.Model.Book),
                            true
                        )
                    }
                } else {
                    cardsViewModel.getCommonSuggestionsData()
                    this.view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility =
                        View.GONE
                    this.view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility =
                        View.VISIBLE
                }

            } else {
                cardSuggestionEntryPointView = 0
                cardsViewModel.getCommonSuggestionsData()
                this.view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.GONE
                this.view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility =
                    View.VISIBLE
            }

            // Clearing the field also runs both text watchers, which reset the counter and disable
            // Next.
            this.view?.findViewById<AppCompatEditText>(R.id.et_quotes)
                ?.setText("".toEditable())
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
        }
    }

    /**
     * When a book is marked finished elsewhere, the trending page is requested again and the
     * finished list is rebuilt from the library stored in preferences.
     */
    private val isBookMarkAsFinishedObserver = Observer<Boolean> {
        if (it) {
            viewModel.getTrendingTitles(
                AppConstants.CARD_BOOKS_LIMIT,
                offsetLimit,
                AppConstants.SEARCH_SOURCE_LIST
            )
            libraryBooksList =
                ArrayList(
                    UserAccountPrefsHelper.getInstance(fragmentView.context)
                        .getLibraryBooksList()
                )
            updateFinishedBooks()
        }

    }

    /**
     * Handles both the common and the per-book suggestions requests. Requesting shows the loader
     * and hides the list. A 200 with books stores them and filters by label. A 200 with no books
     * switches to the plain quote hint. A 4xx shows the oops layout, 5xx shows server-down, and
     * other codes change only the loader. Failure shows server-down.
     */
    private val commonSuggestionsResponseObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                view?.findViewById<View>(R.id.suggestionsLoadingView)?.visibility = View.VISIBLE
                AppUtils.updateLoaderImage(
                    context = fragmentView.context,
                    loaderImage = view?.findViewById<View>(R.id.suggestionsLoadingView)
                        ?.findViewById<IRAppImageView>(R.id.loaderImage)!!
                )
                view?.findViewById<View>(R.id.suggestionsLoadingView)
                    ?.findViewById<AppCompatTextView>(R.id.loaderGifMessage)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.rl_suggestedContent)?.visibility = View.GONE

            }
            is IRNetworkResult.Success -> {
                if (it.response.code() == 200) {
                    val res = it.response.body() as? BookSuggestions
                    if (res != null && res.books.isNotEmpty()) {
                        view?.findViewById<RecyclerView>(R.id.rl_suggestedContent)?.visibility =
                            View.VISIBLE
                        bookSuggestions = res
                        // In the highlight flow the list is not filtered here; the header is only
                        // cleared when no suggestion has the current label's card_type.
                        if (!isFromHighlightToCreateCard) {
                            checkListLabelPresence(bookSuggestions!!)
                        } else if (!checkLabelPresence()) {
                            view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text = ""
                        }
                    } else {
                        view?.findViewById<RecyclerView>(R.id.rl_suggestedContent)?.visibility =
                            View.GONE
                        view?.findViewById<View>(R.id.suggestionsLoadingView)?.visibility =
                            View.GONE
                        isNoSuggestionsFound = true
                        this.view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text = ""
                        // An empty but present response still replaces the adapter and is stored,
                        // so later label taps run against it rather than returning early.
                        if (res != null) {
                            setupRecyclerView()
                            bookSuggestions = res
                        }
                        view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.let { ed ->
                            ed.hint = String.format(
                                resources.getString(R.string.write_a_quote),
                                AppUtils.checkLabelValueString(labelValue)
                            )
                        }
                    }
                    if (isCardCreationFromBookOverView || isCardCreationFromProfileCreateCard) {
                        this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.VISIBLE
                    } else {
                        this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.GONE
                    }
                } else {
                    if (it.response.code() in 400..499) {
                        fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                            View.GONE
                        fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                            View.VISIBLE
                    } else if (it.response.code() >= 500) {
                        // Resolves the raw resource by name at run time; the same id is passed as
                        // both image arguments.
                        val resourceId = resources.getIdentifier(
                            SERVER_DOWN_IMAGE_RES_NAME,
                            "raw", context?.packageName
                        )
                        fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout)
                            .findViewById<IRAppImageView>(R.id.serverDownImage)
                            .loadSvgImage(
                                resourceId,
                                resourceId
                            )
                        fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                            View.GONE
                        fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                            View.VISIBLE
                    }
                }
                // Reached after every Success branch, so the loader is hidden whatever the status
                // code was.
                view?.findViewById<View>(R.id.suggestionsLoadingView)?.visibility = View.GONE
            }
            is IRNetworkResult.Failure -> {
                view?.findViewById<View>(R.id.suggestionsLoadingView)?.visibility = View.GONE
                val resourceId = resources.getIdentifier(
                    SERVER_DOWN_IMAGE_RES_NAME,
                    "raw", context?.packageName
                )
                fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout)
                    .findViewById<IRAppImageView>(R.id.serverDownImage)
                    .loadSvgImage(
                        resourceId,
                        resourceId
                    )
                fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                    View.GONE
                fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                    View.VISIBLE

            }
        }
    }

    /**
     * Container id into which the next screen is added.
     */
    private fun replaceFragmentResource(): Int {
        return R.id.cardsLayout
    }

    /**
     * Wires every click handler in the view. They all depend on views found through view, so this
     * must run in or after onViewCreated.
     */
    private fun setOnClickListners() {
        // Next validates in order: a label is checked, the quote is non-empty, it has at most 50
        // words, and suggestionX has a book id. Each failure shows a toast and stops. On success
        // it adds CardCreationFragment over this one and logs analytics.
        view?.findViewById<AppCompatButton>(R.id.btnNext)?.setOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 127L)
            AppUtils.hideSoftKeyBoard(fragmentView.context, it)
            view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.clearFocus()

            try {
                if (labelsAdapter.getSelectedLabel().length <= 0) {

                    context?.toast("Please select label")
                    return@setOnClickListener
                }
                if (view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString().length <= 0) {
                    context?.toast("Please write a quote or choose suggestions")
                    return@setOnClickListener
                }
                if (wordLength > 50) {
                    context?.toast("quote should not be more than 50 words")
                    return@setOnClickListener
                }
                // A user who typed a quote without picking any book hits this check, because
                // suggestionX starts as a new Suggestions.
                if (suggestionX?.book_id.equals("")) {
                    context?.toast("Please select a book from search")
                    return@setOnClickListener
                }
                cardCreationFragment = CardCreationFragment.newInstance()
                // Sent as isContentSameOrNot: true only when the quote text equals the picked
                // suggestion's content exactly, without trimming.
                isContentSameLikeSuggestion =
                    suggestionX?.content.equals(view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString())
                cardCreationFragment?.let {
                    val bundle = Bundle()
                    bundle.putSerializable("SearchedBooks", searchBooks ?: Book())
                    // With suggestionX null, an empty string is stored under the key instead.
                    bundle.putSerializable("suggestion_data", suggestionX ?: "")
                    bundle.putString("label", labelsAdapter.getSelectedLabel())
                    bundle.putString(
                        "Content",
                        view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString()
                            .trim()
                    )
                    bundle.putBoolean("isContentSameOrNot", isContentSameLikeSuggestion)
                    bundle.putBoolean("isCardFromBookOver", isCardCreationFromBookOverView)
                    it.arguments = bundle
                    activity?.let {
                        it.supportFragmentManager?.beginTransaction()?.run {
                            // The new fragment is added over this one, which is hidden rather than
                            // removed, so popping the back stack shows this screen with its state
                            // intact.
                            add(replaceFragmentResource(), cardCreationFragment!!)
                            hide(this@AddCardContentFragment)
                            addToBackStack(AddCardContentFragment.javaClass.name)
                            commitAllowingStateLoss()
                        }
                    }

                    // Analytics receive at most the first 99 characters: a 150-character quote is
                    // logged as characters 0 to 98, while quotes of up to 100 characters are
                    // logged whole.
                    if (view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString()
                            .trim().length > 100
                    ) {
                        AnalyticsUtils.logCardCreate(
                            fragmentView.context, "create card next tapped",
                            userPrefsHelper.getLoginId(),
                            view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString()
                                .trim().substring(0, 99), suggestionX?.title.toString(),
                            suggestionX?.author_name.toString(),
                            AppUtils.checkLabelValueString(labelsAdapter.getSelectedLabel()),
                            wordLength.toString()
                        )
                    } else
                        AnalyticsUtils.logCardCreate(
                            fragmentView.context, "create card next tapped",
                            userPrefsHelper.getLoginId(),
                            view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString()
                                .trim(), suggestionX?.title.toString(),
                            suggestionX?.author_name.toString(),
                            AppUtils.checkLabelValueString(labelsAdapter.getSelectedLabel()),
                            wordLength.toString()
                        )


                }
            } catch (exception: java.lang.IndexOutOfBoundsException) {

            }
        }
        // Drops the chosen book. It clears the quote and query, resets the selection fields and
        // suggestionX, and requests the common suggestions again with entry point 0.
        view?.findViewById<AppCompatImageView>(R.id.backIconForTitle)?.setOnClickListener {
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
            view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.VISIBLE
            view?.findViewById<FrameLayout>(R.id.common_content_view)?.visibility =
                View.VISIBLE
            view?.findViewById<AppCompatEditText>(R.id.et_quotes)
                ?.setText("".toEditable())
            hasPrevBookInSelection = false
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
            setupRecyclerView()
            finalSelectedBook = null
            cardSuggestionEntryPointView = 0
            cardsViewModel.getCommonSuggestionsData()
            isBookSelected = false
            isBookQuoteSelected = false
            suggestionX = Suggestions()
            if (isCardCreationFromBookOverView || isCardCreationFromProfileCreateCard) {
                this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.VISIBLE
            } else {
                this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.GONE
            }
        }

        // Leaves the search list without choosing a book. When the list was opened from a chosen
        // book, that book's card is redrawn from suggestionX before suggestionX is replaced with
        // an empty one.
        view?.findViewById<AppCompatImageView>(R.id.backIcon)?.setOnClickListener {
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
            view?.findViewById<AppCompatImageView>(R.id.backIcon)?.visibility =
                View.GONE
            view?.findViewById<AppCompatButton>(R.id.btnNext)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.cardHeader)
                .setText(getString(R.string.create_a_card))
            view?.findViewById<FrameLayout>(R.id.common_content_view)?.visibility =
                View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.VISIBLE
            view?.findViewById<NestedScrollView>(R.id.common_book_list)?.visibility = View.GONE
            if (hasPrevBookInSelection) {
                suggestionX?.let { sx ->
                    addingBookContent(sx)
                }
            }
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
            fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)

            suggestionX = Suggestions()
            if (isCardCreationFromBookOverView || isCardCreationFromProfileCreateCard) {
                this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.VISIBLE
            } else {
                this.view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.GONE
            }
        }
        // Closes the whole host activity, not just this fragment.
        view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.setOnClickListener {
            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)
            activity?.finish()
        }
        // Opens the book list from a chosen book and records that in hasPrevBookInSelection, so
        // the back icon can restore the card.
        view?.findViewById<AppCompatImageView>(R.id.arrowToSearch)?.setOnClickListener {
            view?.findViewById<AppCompatTextView>(R.id.cardHeader)
                ?.setText(getString(R.string.choose_title))
            view?.findViewById<NestedScrollView>(R.id.common_book_list)?.visibility =
                View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.VISIBLE
            view?.findViewById<FrameLayout>(R.id.common_content_view)?.visibility =
                View.GONE
            view?.findViewById<AppCompatButton>(R.id.btnNext)?.visibility = View.GONE
            hasPrevBookInSelection = true
            view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.GONE
            view?.findViewById<AppCompatImageView>(R.id.backIcon)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatImageView>(R.id.backBookIcon)?.visibility = View.GONE
        }
        // Opens the add-label dialog; the isVisible check keeps it from opening while the fragment
        // is hidden behind the next screen.
        view?.findViewById<AppCompatTextView>(R.id.addLabel)?.setOnClickListener {
            if (isVisible) {
                val inflater = LayoutInflater.from(fragmentView.context)
                val dialogView = inflater.inflate(
                    R.layout.add_label_view,
                    view?.findViewById(R.id.llRoot),
                    false
                )
                loadingDialog =
                    AppUtils.getLoadingAlertDialog(fragmentView.context, dialogView)?.show()
                dialogView.findViewById<AppCompatButton>(R.id.cancelButton).setOnClickListener {
                    loadingDialog?.dismiss()
                }
                dialogView.findViewById<AppCompatButton>(R.id.doneButton).setOnClickListener {
                    // A blank name, or one equal to an existing tag after trimming
                    // (case-sensitive), sets an error on the editor and keeps the dialog open.
                    if (dialogView.findViewById<AppCompatEditText>(R.id.listNameEditor).text.toString().trim()
                            .length > 0
                    ) {
                        val tagAlreadyAdded = labelsList.tags.any {
                            it == dialogView.findViewById<AppCompatEditText>(R.id.listNameEditor).text.toString().trim()
                        }
                        if (!tagAlreadyAdded) {
                            // The label is added only once bookSuggestions is non-null. If the
                            // quote is a picked suggestion, a confirm dialog clears it first;
                            // otherwise the label is added at once.
                            if (bookSuggestions != null) {
                                if (LibraryDataHelper.isThereInSuggestionsList(
                                        view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString(),
                                        bookSuggestions!!
                                    )
                                ) {
                                    showNewLabelAlertDialog(
                                        fragmentView.context,
                                        fragmentView.context.resources.getString(R.string.label_switch_alert_msg),
                                        dialogView.findViewById<AppCompatEditText>(R.id.listNameEditor)!!.text.toString()
                                            .trim()
                                    )
                                } else
                                    labelUpdateAlertViaViaNewLabel(
                                        dialogView.findViewById<AppCompatEditText>(R.id.listNameEditor)!!.text.toString()
                                            .trim()
                                    )
                            }
                        } else
                            dialogView.findViewById<AppCompatEditText>(R.id.listNameEditor)
                                .setError("Label Already Added")
                    } else {
                        dialogView.findViewById<AppCompatEditText>(R.id.listNameEditor)
                            .setError("Please Add Label")
                    }
                }
            }
        }
        // The button's visible text acts as its state: Done closes the tutorial and saves the
        // preference, and any other text advances one page.
        view?.findViewById<AppCompatTextView>(R.id.tutorialNext)?.setOnClickListener {
            if (view?.findViewById<AppCompatTextView>(R.id.tutorialNext)
                    ?.text.toString() == resources.getString(R.string.done_txt)
            ) {
                view?.findViewById<LinearLayout>(R.id.ll_contentView)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.cardsViewPager)?.visibility = View.GONE
                userPrefsHelper.updateCardTutorialPref(true)
            } else {
                view?.findViewById<ViewPager2>(R.id.cardstutorialScreensViewPager)
                    ?.setCurrentItem(
                        view?.findViewById<ViewPager2>(R.id.cardstutorialScreensViewPager)
                            ?.currentItem!! + 1
                    )
            }
        }
        // After the last page Skip reads "show again": tapping it restores both labels and returns
        // to page 0. Otherwise it closes the tutorial and saves the preference.
        view?.findViewById<AppCompatTextView>(R.id.tutorialSkip)?.setOnClickListener {
            if (view?.findViewById<AppCompatTextView>(R.id.tutorialSkip)
                    ?.text.toString() == resources.getString(R.string.show_again_txt)
            ) {
                view?.findViewById<AppCompatTextView>(R.id.tutorialNext)
                    ?.setText(resources.getString(R.string.next_btn))
                view?.findViewById<AppCompatTextView>(R.id.tutorialSkip)
                    ?.setText(resources.getString(R.string.skip_tutorial_txt))
                view?.findViewById<ViewPager2>(R.id.cardstutorialScreensViewPager)?.setCurrentItem(0)
            } else {
                view?.findViewById<LinearLayout>(R.id.ll_contentView)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.cardsViewPager)?.visibility = View.GONE
                userPrefsHelper.updateCardTutorialPref(true)
            }
        }
    }

    /**
     * A 200 response with a CardCreationSample body replaces the labels and rebuilds the label
     * row. The highlight flag is cleared afterwards, so the highlight label and text are applied
     * only on this first rebuild.
     */
    private val tagsResponseObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Requesting -> {

            }
            is IRNetworkResult.Success -> {
                val res = it.response.body() as? CardCreationSample
                if (res != null && it.response.code() == 200) {
                    labelsList = res
                    settingLabelDataCheckingHiglight()
                    isFromHighlightToCreateCard = false
                }
            }
            is IRNetworkResult.Failure -> {

            }
        }
    }

    /**
     * Search View Impl
     */
    private val selectedCategoryObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                if (isConnectedToNetwork) {
                    fragmentView.findViewById<AppCompatTextView>(R.id.bookCatType).visibility =
                        View.VISIBLE
                    fragmentView.findViewById<AppCompatTextView>(R.id.bookCatType)
                        .setText(getString(R.string.searched_book))
                    view?.findViewById<View>(R.id.searchFragLoadingView)?.visibility =
                        View.VISIBLE
                    view?.findViewById<View>(R.id.searchFragLoadingView)
                        ?.findViewById<AppCompatTextView>(R.id.loaderGifMessage)?.visibility =
                        View.GONE
                    AppUtils.updateLoaderImage(
                        context = fragmentView.context,
                        loaderImage = view?.findViewById<View>(R.id.searchFragLoadingView)
                            ?.findViewById<IRAppImageView>(R.id.loaderImage)!!
                    )
                    fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility =
                        View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.rl_searchedList).visibility =
                        View.GONE
                    fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                        View.GONE
                }

            }
            is IRNetworkResult.Success -> {
                view?.findViewById<View>(R.id.searchFragLoadingView)?.visibility = View.GONE
                val query: CharSequence? =
                    view?.findViewById<SearchView>(R.id.searchFragSearchView)?.query
                // The query is read at delivery time, not request time, so a response for a
                // since-cleared query is ignored in favour of trending.
                if (query?.length!! > 0) {
                    if (it.response.code() == 200) {
                        val res = it.response.body() as? SearchBooks
                        processGoogleBooks(res)
                    } else {
                        if (it.response.code() in 400..499) {

                            fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility =
                                View.GONE
                            fragmentView.findViewById<RecyclerView>(R.id.rl_searchedList).visibility =
                                View.GONE
                            fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                                View.GONE
                            fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                                View.VISIBLE

                        } else if (it.response.code() >= 500) {
                            fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility =
                                View.GONE
                            fragmentView.findViewById<RecyclerView>(R.id.rl_searchedList).visibility =
                                View.GONE
                            val resourceId = resources.getIdentifier(
                                SERVER_DOWN_IMAGE_RES_NAME,
                                "raw", context?.packageName
                            )
                            fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout)
                                .findViewById<IRAppImageView>(R.id.serverDownImage)
                                .loadSvgImage(
                                    resourceId,
                                    resourceId
                                )
                            fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                                View.GONE
                            fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                                View.VISIBLE
                        }
                    }
                } else {
                    fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility =
                        View.VISIBLE
                    cardBooksListAdapter.addBooks(trendingBookList)
                }

            }
            is IRNetworkResult.Failure -> {
                view?.findViewById<View>(R.id.searchFragLoadingView)?.visibility = View.GONE
                val resourceId = resources.getIdentifier(
                    SERVER_DOWN_IMAGE_RES_NAME,
                    "raw", context?.packageName
                )
                fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout)
                    .findViewById<IRAppImageView>(R.id.serverDownImage)
                    .loadSvgImage(
                        resourceId,
                        resourceId
                    )
                fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility = View.GONE
                fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Each connectivity change lands here. Coming online requests trending titles and loads
     * labels: locally when there is no account email, from the server otherwise. It then either
     * shows the preselected book from a book overview or requests the common suggestions. Going
     * offline shows the no-network layout and clears the search.
     */
    private val searchNetworkObserver = Observer<Boolean> {
        isConnectedToNetwork = it
        if (it) {
            view?.findViewById<View>(R.id.noNetworkLayout)?.visibility = View.GONE
            viewModel.getTrendingTitles(
                AppConstants.CARD_BOOKS_LIMIT,
                offsetLimit,
                AppConstants.SEARCH_SOURCE_LIST
            )
            if (UserAccountPrefsHelper.getInstance(fragmentView.context).getEmailFromAccount().isEmpty()
            ) {
                settingLabelDataCheckingHiglight()
                isFromHighlightToCreateCard = false
            } else {
                cardsViewModel.getTagsData()
            }
            if (finalSelectedBook != null && isCardCreationFromBookOverView) {
                // reset is false here, so a quote already typed survives reconnection.
                if (finalSelectedBook is BooksItem) updateBookDetailsPostSelection(
                    finalSelectedBook = (finalSelectedBook as BooksItem),
                    false
                )
                else if (finalSelectedBook is Book) updateBookDetailsPostSelection(
                    finalSelectedBook = finalSelectedBook as Book,
                    false
                )
                else if (finalSelectedBook is Suggestions) addingBookContent(
                    suggestions = (finalSelectedBook as Suggestions)
                )
            } else {
                cardsViewModel.getCommonSuggestionsData()
            }
            updateNoSearchResultsUi()
        } else {
            view?.findViewById<View>(R.id.noNetworkLayout)?.visibility = View.VISIBLE
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView.findViewById<SearchView>(R.id.searchFragSearchView))
            view?.findViewById<View>(R.id.searchFragLoadingView)?.visibility = View.GONE
            view?.findViewById<RecyclerView>(R.id.rl_trendingList)?.visibility = View.GONE
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
            view?.findViewById<RecyclerView>(R.id.rl_searchedList)?.visibility = View.GONE
        }

    }


    /**
     * Text changes are debounced and tied to the fragment lifecycle. View updates are posted with
     * runOnUiThread, an empty query restores the trending layout, and any other query hides the
     * finished section and starts a search.
     */
    private fun registerSearchListener() {
        val listener = DebouncingQueryTextListener(
            this@AddCardContentFragment.lifecycle,
            onDebouncingQueryTextChange = { query ->
                if (query.isNullOrEmpty()) {
                    activity?.runOnUiThread {
                        //Empty data
                        updateNoSearchResultsUi()
                    }
                } else {
                    activity?.runOnUiThread {
                        fragmentView.findViewById<AppCompatTextView>(R.id.bookFinishedype).visibility = View.GONE
                        fragmentView.findViewById<RecyclerView>(R.id.rl_FinishedList).visibility = View.GONE
                    }
                    viewModel.performSearchForBooks(query)
                }
            },
            onDebouncingQueryTextSubmit = {
                //Hide keyboard
                fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
            }
        )

        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView)
            .setOnQueryTextListener(listener)
    }

    /**
     * Runs only when the query is empty and the device is online. It resets the book list to the
     * trending layout, reloads finished books from the stored library and refills the trending
     * adapter from the cached page.
     */
    private fun updateNoSearchResultsUi() {
        if ((fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.isNullOrEmpty()) &&
            isConnectedToNetwork
        ) {
            fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility = View.GONE
            fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.bookCatType)
                .setText(getString(R.string.trending_books))
            fragmentView.findViewById<AppCompatTextView>(R.id.bookCatType).visibility = View.VISIBLE
            fragmentView.findViewById<View>(R.id.searchFragLoadingView).visibility = View.GONE
            libraryBooksList =
                ArrayList(
                    UserAccountPrefsHelper.getInstance(fragmentView.context)
                        .getLibraryBooksList()
                )
            updateFinishedBooks()
            fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility = View.VISIBLE
            fragmentView.findViewById<RecyclerView>(R.id.rl_searchedList).visibility = View.GONE
            cardBooksListAdapter.addBooks(trendingBookList)
            if (fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.isNullOrEmpty()) {
                fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
            }
            fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
        }

    }

    /**
     * Requesting hides server-down, a 200 feeds processResponse, 5xx shows server-down, 4xx hides
     * trending and shows oops, and Failure shows server-down.
     */
    private val trendingTitlesResponseObserver = Observer<IRNetworkResult?> {

        when (it) {
            is IRNetworkResult.Requesting -> {
                fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                    View.GONE
            }
            is IRNetworkResult.Success -> {
                if (it.response.code() == 200) {
                    val res = it.response.body() as? SearchResponse
                    processResponse(res)
                } else if (it.response.code() >= 500) {
                    val resourceId = resources.getIdentifier(
                        SERVER_DOWN_IMAGE_RES_NAME,
                        "raw", context?.packageName
                    )
                    fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout)
                        .findViewById<IRAppImageView>(R.id.serverDownImage)
                        .loadSvgImage(
                            resourceId,
                            resourceId
                        )
                    fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout).visibility =
                        View.VISIBLE
                } else {
                    if (it.response.code() in 400..499) {
                        fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility = View.GONE
                        fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility =
                            View.VISIBLE
                    }
                }
            }
            is IRNetworkResult.Failure -> {

                fragmentView.findViewById<LinearLayout>(R.id.oopsLayout).visibility = View.GONE
                val resourceId = resources.getIdentifier(
                    SERVER_DOWN_IMAGE_RES_NAME,
                    "raw", context?.packageName
                )
                fragmentView.findViewById<LinearLayout>(R.id.serverDownLayout)
                    .findViewById<IRAppImageView>(R.id.serverDownImage)
                    .loadSvgImage(
                        resourceId,
                        resourceId
                    )
                view?.findViewById<LinearLayout>(R.id.serverDownLayout)?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The finished section is shown only when the stored library is non-empty and the FINISHED
     * filter yields books. If the finished adapter ends up with no items, the trending list is
     * shown in its place.
     */
    private fun updateFinishedBooks() {
        if (libraryBooksList.isNotEmpty()) {
            val books =
                LibraryDataHelper.getSpecifiedSectionLibraryBooks(
                    fragmentView.context,
                    LibraryFilter.FINISHED.value
                )
            val data = ArrayList<BooksItem>(books)

            if (data.size > 0) {
                fragmentView.findViewById<AppCompatTextView>(R.id.bookFinishedype)
                    .setText(
                        getString(R.string.books_you_finished)
                    )
                fragmentView.findViewById<AppCompatTextView>(R.id.bookFinishedype).visibility =
                    View.VISIBLE
                fragmentView.findViewById<RecyclerView>(R.id.rl_FinishedList).visibility =
                    View.VISIBLE

                finishedBookAdapter.addBooks(data)
            } else {
                fragmentView.findViewById<RecyclerView>(R.id.rl_FinishedList).visibility = View.GONE
                fragmentView.findViewById<AppCompatTextView>(R.id.bookFinishedype).visibility =
                    View.GONE

            }
            // Reads the adapter's count, not data, so books added by an earlier call still count.
            if (finishedBookAdapter.itemCount <= 0) {
                fragmentView.findViewById<RecyclerView>(R.id.rl_trendingList).visibility =
                    View.VISIBLE
                fragmentView.findViewById<RecyclerView>(R.id.rl_searchedList).visibility =
                    View.GONE
            }
            cardBooksListAdapter.addBooks(trendingBookList)
            if (fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.isNullOrEmpty()) {
                fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).setQuery("", false)
            }
        } else {
            fragmentView.findViewById<RecyclerView>(R.id.rl_FinishedList).visibility = View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.bookFinishedype).visibility = View.GONE
        }

    }

    /**
     * A null body is ignored. Otherwise the searched list replaces the trending and finished lists
     * and receives the new results.
     */
    private fun processGoogleBooks(searchBooks: SearchBooks?) {
        if (searchBooks == null) return
        view?.findViewById<View>(R.id.searchFragLoadingView)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.rl_searchedList)?.visibility =
            View.VISIBLE
        view?.findViewById<RecyclerView>(R.id.rl_trendingList)?.visibility =
            View.GONE
        view?.findViewById<RecyclerView>(R.id.rl_FinishedList)?.visibility =
            View.GONE
        searchedBookList = searchBooks.books.toArrayList()
        searchBookListAdapter.addBooks(searchedBookList)
    }


    /**
     * Stores the page in trendingBookList, which later refills the trending list without a new
     * request.
     */
    private fun processResponse(searchBooks: SearchResponse?) {
        if (searchBooks == null) return
        view?.findViewById<View>(R.id.searchFragLoadingView)?.visibility = View.GONE
        view?.findViewById<RecyclerView>(R.id.rl_trendingList)?.visibility =
            View.VISIBLE
        trendingBookList = searchBooks.books
        cardBooksListAdapter.addBooks(trendingBookList)
    }

    /**
     * Each of these setup methods creates a fresh empty adapter and attaches it with a vertical
     * LinearLayoutManager; responses later push rows in through addBooks.
     */
    private fun setFinishedRecyclerView() {
        finishedBookAdapter = FinishedBookAdapter(ArrayList<BooksItem>(), this)
        view?.findViewById<RecyclerView>(R.id.rl_FinishedList)?.apply {
            adapter = finishedBookAdapter
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }
    }

    private fun setTrendingRecyclerview() {
        cardBooksListAdapter = CardBooksListAdapter(ArrayList<BooksItem>(), this)
        view?.findViewById<RecyclerView>(R.id.rl_trendingList)?.apply {
            adapter = cardBooksListAdapter
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }
    }

    private fun setSearchedRecyclerview() {
        searchBookListAdapter = SearchBooksAdapter(ArrayList<Book>(), this)
        view?.findViewById<RecyclerView>(R.id.rl_searchedList)?.apply {
            adapter = searchBookListAdapter
            layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }
    }


    /**
     * A tapped BooksItem row is shown as the chosen book and the quote field is cleared.
     */
    override fun onBookItemClickListner(booksItem: BooksItem) {
        updateBookDetailsPostSelection(finalSelectedBook = booksItem, true)

    }

    /**
     * Shows the chosen book's card and requests its suggestions. The parameter shadows the field,
     * which lets the is checks smart-cast it, and the field is assigned only at the end. BooksItem
     * and Book fall back from cover to thumbnail URL. The CardCreation Model Book takes cover and
     * author from the first suggestion of its first chapter, so it needs at least one of each.
     */
    private fun updateBookDetailsPostSelection(finalSelectedBook: Any, reset: Boolean) {
        isBookSelected = true
        isBookQuoteSelected = true
        if (reset) view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.setText("".toEditable())
        fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).clearFocus()
        view?.findViewById<AppCompatImageView>(R.id.backIcon)?.visibility = View.GONE
        view?.findViewById<AppCompatButton>(R.id.btnNext)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text =
            String.format(
                resources.getString(R.string.quotes_header_for_book),
                labelValue
            )
        fragmentView.findViewById<AppCompatTextView>(R.id.cardHeader)
            .setText(getString(R.string.create_a_card))
        view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.VISIBLE
        view?.findViewById<FrameLayout>(R.id.common_content_view)?.visibility =
            View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.GONE
        view?.findViewById<NestedScrollView>(R.id.common_book_list)?.visibility = View.GONE
        // Width example: with screenWidth 1080 the cover layout gets (1080 - 100) / 10.5 = 93.33,
        // truncated to 93.
        view?.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
            ?.setViewWidth(((AppUtils.screenWidth - 100) / 10.5f).toInt())
        if (finalSelectedBook is BooksItem) {
            val coverImage = finalSelectedBook.coverUrl ?: finalSelectedBook.thumbnailUrl
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.loadImageWithRoundedCorners(
                    coverImage, R.drawable.book_cover_placeholder,
                    1
                )
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.invalidate()

            view?.findViewById<AppCompatTextView>(R.id.bookTitleView)?.text =
                finalSelectedBook.title
            view?.findViewById<AppCompatTextView>(R.id.titleSummaryType)?.text =
                finalSelectedBook.authorName
            cardSuggestionEntryPointView = 1
            suggestionX?.cover_url = finalSelectedBook.coverUrl ?: finalSelectedBook.thumbnailUrl
            suggestionX?.author_name = finalSelectedBook.authorName
            suggestionX?.title = finalSelectedBook.title
            suggestionX?.book_id = finalSelectedBook.bookId.toString()
            // Appended after the header set above, giving the per-book header followed by a space
            // and the title.
            view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.append(" " + finalSelectedBook.title)
            cardsViewModel.getSuggestionsDataByBook(
                finalSelectedBook.bookId
            )
            // Recounted because reset may be false, in which case the field keeps its text and the
            // counter must reflect it.
            wordLength = countWords(
                view?.findViewById<AppCompatEditText>(
                    R.id.et_quotes
                )?.text.toString()
            )
            view?.findViewById<AppCompatTextView>(R.id.quotesCounter)?.text =
                wordLength.toString() + " / 50"
        } else if (finalSelectedBook is Book) {
            val coverImage = finalSelectedBook.cover_url ?: finalSelectedBook.thumbnail_url
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.loadImageWithRoundedCorners(
                    coverImage, R.drawable.book_cover_placeholder,
                    1
                )
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.invalidate()

            view?.findViewById<AppCompatTextView>(R.id.bookTitleView)?.text =
                finalSelectedBook.title
            view?.findViewById<AppCompatTextView>(R.id.titleSummaryType)?.text =
                finalSelectedBook.author_name
            cardSuggestionEntryPointView = 1
            suggestionX?.cover_url = finalSelectedBook.cover_url ?: finalSelectedBook.thumbnail_url
            suggestionX?.author_name = finalSelectedBook.author_name
            suggestionX?.title = finalSelectedBook.title
            suggestionX?.book_id = finalSelectedBook.book_id.toString()
            view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.append(" " + finalSelectedBook.title)

            // Books that came from a Google search are looked up by their volume URL; all others
            // by book_id.
            if (finalSelectedBook.is_google_book)
                cardsViewModel.getSuggestionsDataByGoogleBook(finalSelectedBook.google_book_meta.volume_url)
            else
                cardsViewModel.getSuggestionsDataByBook(
                    finalSelectedBook.book_id
                )
            view?.findViewById<AppCompatTextView>(R.id.quotesCounter)?.text = "0 / 50"
            searchBooks = finalSelectedBook
        } else if (finalSelectedBook is co.oblatia.android.CardCreation.Model.Book) {
            val coverImage =
                finalSelectedBook.chapters[0].suggestions[0].cover_url ?: finalSelectedBook.chapters[0].suggestions[0].discover_url
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.loadImageWithRoundedCorners(
                    coverImage,
                    R.drawable.book_cover_placeholder,
                    1
                )
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.invalidate()

            view?.findViewById<AppCompatTextView>(R.id.bookTitleView)?.text =
                finalSelectedBook.title
            view?.findViewById<AppCompatTextView>(R.id.titleSummaryType)?.text =
                finalSelectedBook.chapters[0].suggestions[0].author_name
            cardSuggestionEntryPointView = 1
            suggestionX?.author_name = finalSelectedBook.chapters[0].suggestions[0].author_name
            suggestionX?.title = finalSelectedBook.title
            suggestionX?.book_id = finalSelectedBook.book_id.toString()
            view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.append(" " + finalSelectedBook.title)
            cardsViewModel.getSuggestionsDataByBook(finalSelectedBook.book_id.toLong())
            view?.findViewById<AppCompatTextView>(R.id.quotesCounter)?.text = "0 / 50"
        }
        this.finalSelectedBook = finalSelectedBook
    }

    /**
     * A second watcher on the quote field enables Next with white text when the trimmed text is
     * non-empty, and disables it with transparent text otherwise; "   " counts as empty.
     */
    private fun updateButtonStates() {
        view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (s.toString().trim().isNotEmpty()) {
                    this@AddCardContentFragment.view?.findViewById<AppCompatButton>(R.id.btnNext)?.isEnabled =
                        true
                    this@AddCardContentFragment.view?.findViewById<AppCompatButton>(R.id.btnNext)
                        ?.setTextColor(
                            ContextCompat.getColor(
                                fragmentView.context,
                                R.color.colorWhite
                            )
                        )
                } else {
                    this@AddCardContentFragment.view?.findViewById<AppCompatButton>(R.id.btnNext)
                        ?.isEnabled = false
                    this@AddCardContentFragment.view?.findViewById<AppCompatButton>(R.id.btnNext)
                        ?.setTextColor(
                            ContextCompat.getColor(
                                fragmentView.context,
                                R.color.card_bg_transparent
                            )
                        )
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * A picked suggestion fills the quote, shows its book card and becomes suggestionX and
     * finalSelectedBook, with the entry point moved to 1. The suggestions for its book are fetched
     * only if no book or quote was chosen before.
     */
    override fun suggestionQuotesClickListener(content: Suggestions) {
        if (!isBookQuoteSelected) cardsViewModel.getSuggestionsDataByBook(
            content.book_id.toLong()
        )
        suggestionX = content
        // setText runs both text watchers, which recount the words and enable Next; the explicit
        // enable below repeats that.
        view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.setText(content.content.toEditable())
        this@AddCardContentFragment.view?.findViewById<AppCompatButton>(R.id.btnNext)?.isEnabled =
            true
        this@AddCardContentFragment.view?.findViewById<AppCompatButton>(R.id.btnNext)?.setTextColor(
            ContextCompat.getColor(
                fragmentView.context,
                R.color.colorWhite
            )
        )
        addingBookContent(content)
        view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.GONE
        isBookSelected = true
        isBookQuoteSelected = true
        cardSuggestionEntryPointView = 1
        view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text =
            String.format(
                resources.getString(R.string.quotes_header_for_book),
                labelValue
            )
        view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.append(" " + suggestionX?.title)
        view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.visibility = View.VISIBLE
        finalSelectedBook = content
        AnalyticsUtils.suggestionClicked(
            fragmentView.context,
            userPrefsHelper.getLoginId(),
            AppUtils.checkLabelValueString(labelValue), suggestionX?.title.toString(),
            suggestionX?.author_name.toString()
        )

    }

    /**
     * A tapped book title selects that book but leaves Next disabled until a quote is written or
     * picked.
     */
    override fun suggestionTitleClickListener(book: co.oblatia.android.CardCreation.Model.Book) {
        view?.findViewById<AppCompatButton>(R.id.btnNext)?.isEnabled = false
        view?.findViewById<AppCompatButton>(R.id.btnNext)
            ?.setTextColor(
                ContextCompat.getColor(
                    fragmentView.context,
                    R.color.card_bg_transparent
                )
            )
        view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.GONE
        isBookSelected = true
        updateBookDetailsPostSelection(finalSelectedBook = book, true)
        isBookQuoteSelected = true
    }

    /**
     * Draws the book card from a Suggestions object; an empty book_id leaves the current card
     * visibility unchanged.
     */
    private fun addingBookContent(suggestions: Suggestions) {
        if (suggestions.book_id != "") {
            view?.findViewById<LinearLayout>(R.id.itemViewLayout)?.visibility = View.VISIBLE
            view?.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                ?.setViewWidth(((AppUtils.screenWidth - 100) / 10.5f).toInt())
            val coverImage = suggestions.cover_url
            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.loadImageWithRoundedCorners(
                    coverImage, R.drawable.book_cover_placeholder,
                    1
                )

            view?.findViewById<IRAppImageView>(R.id.bookCoverImage)
                ?.invalidate()
            view?.findViewById<AppCompatTextView>(R.id.bookTitleView)
                ?.setText(suggestions.title)
            view?.findViewById<AppCompatTextView>(R.id.titleSummaryType)?.text =
                suggestions.author_name
            view?.findViewById<LinearLayout>(R.id.searchCardBook)?.visibility = View.GONE
        }
    }

    /**
     * OK clears the quote and only then checks the label at position; Cancel leaves both
     * unchanged. The dialog is shown only while the fragment is visible.
     */
    private fun checkAndShowLabelAlertDialog(context: Context, message: String, position: Int) {
        val alertBuilder =
            AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.setText("".toEditable())
                    dialog.dismiss()
                    labelsAdapter.updateCheckedLabel(position)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                    dialog.dismiss()
                }
        if (isVisible)
            alertBuilder.show()

    }

    /**
     * OK clears the quote; the dialog is shown only while the fragment is visible.
     */
    private fun checkAndShowLabelAlertDialog(context: Context, message: String): Boolean {
        var qouteSelected = false
        val alertBuilder =
            AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.setText("".toEditable())
                    dialog.dismiss()
                    qouteSelected = true
                }
                .setNegativeButton(android.R.string.cancel) { dialog, which ->
                    dialog.dismiss()
                    qouteSelected = false
                }
        if (isVisible)
            alertBuilder.show()
        return qouteSelected
    }

    /**
     * OK clears the quote and adds newLabel. Cancel changes neither.
     */
    private fun showNewLabelAlertDialog(context: Context, message: String, newLabel: String) {
        val alertBuilder =
            AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.setText("".toEditable())
                    dialog.dismiss()
                    labelUpdateAlertViaViaNewLabel(newLabel)
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
        if (isVisible)
            alertBuilder.show()
    }

    /**
     * Marks the tutorial as seen whenever the view is destroyed, so it is not shown again after
     * the view is rebuilt.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        userPrefsHelper.updateCardTutorialPref(true)
    }

    override fun onBookItemClickListner(booksItem: Book) {
        view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text =
            String.format(
                resources.getString(R.string.quotes_header_for_book),
                labelValue
            )
        view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.append(" " + booksItem.title)
        updateBookDetailsPostSelection(finalSelectedBook = booksItem, true)

    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * Scans every suggestion in bookSuggestions, which must be non-null, for a card_type equal to
     * labelValue. With a match, the adapter is refilled from the filtered list and the header is
     * set. Without one, the list is hidden, the hint falls back to write-a-quote and the header is
     * cleared. Example: card_types Quotes and Insights with labelValue "Quotes" show the list.
     */
    fun checkListLabelPresence(tempLocalBookSuggestions: BookSuggestions) {
        var isCardTypeExist = false
        if (bookSuggestions!!.books.size > 0) {
            for (item in bookSuggestions!!.books) {
                for (item1 in item.chapters) {
                    for (item2 in item1.suggestions) {
                        if (item2.card_type == labelValue) isCardTypeExist = true
                    }
                }
            }
        }
        if (isCardTypeExist) {
            bookSuggestionsAdapter.updateSuggestions(
                LibraryDataHelper.filterSuggestionArrayList(
                    tempLocalBookSuggestions, cardSuggestionEntryPointView, labelValue
                )!!, cardSuggestionEntryPointView, labelValue
            )
            view?.findViewById<RecyclerView>(R.id.rl_suggestedContent)?.visibility =
                View.VISIBLE
            if (isBookSelected) {
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text =
                    String.format(
                        resources.getString(R.string.quotes_header_for_book),
                        labelValue
                    )
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)
                    ?.append(" " + suggestionX?.title)
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.visibility = View.VISIBLE
            } else {
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text =
                    String.format(
                        resources.getString(R.string.quotes_header_for_popular),
                        labelValue
                    )
                view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.visibility = View.VISIBLE
                view?.findViewById<EditText>(R.id.et_quotes)?.hint =
                    String.format(
                        resources.getString(R.string.write_a_tag_or_choose_from_below),
                        AppUtils.checkLabelValueString(labelValue)
                    )
            }
        } else {
            view?.findViewById<RecyclerView>(R.id.rl_suggestedContent)?.visibility = View.GONE
            view?.findViewById<EditText>(R.id.et_quotes)?.hint =
                String.format(
                    resources.getString(R.string.write_a_quote),
                    AppUtils.checkLabelValueString(labelValue)
                )
            view?.findViewById<AppCompatTextView>(R.id.txt_bioHeader)?.text = ""
        }

    }

    /**
     * Same scan as checkListLabelPresence without touching the UI; bookSuggestions must be
     * non-null.
     */
    fun checkLabelPresence(): Boolean {
        var isCardTypeExist = false
        if (bookSuggestions!!.books.size > 0) {
            for (item in bookSuggestions!!.books) {
                for (item1 in item.chapters) {
                    for (item2 in item1.suggestions) {
                        if (item2.card_type == labelValue) isCardTypeExist = true
                    }
                }
            }
        }
        return isCardTypeExist
    }

    /**
     * Creates the view model if the fragment has not yet done so, so callers can request tags
     * before onCreateView runs; the result reaches the UI only through the observer registered in
     * onViewCreated.
     */
    fun updateTagsData() {
        if (!::cardsViewModel.isInitialized) {
            cardsViewModel = ViewModelProvider(this)[CardsViewModel::class.java]
        }
        cardsViewModel.getTagsData()
    }

    /**
     * Appends the label, reloads the adapter with a copy, closes the add-label dialog if one is
     * open and scrolls to the new entry. Example: with 5 tags the new label lands at index 5 and
     * the row scrolls there.
     */
    private fun labelUpdateAlertViaViaNewLabel(dialogLabel: String) {
        labelsList.tags += dialogLabel
        labelsAdapter.addLabelData(ArrayList<String>(labelsList.tags))
        loadingDialog?.dismiss()
        fragmentView.findViewById<RecyclerView>(R.id.rl_labels)
            .scrollToPosition(labelsList.tags.size - 1)
        AnalyticsUtils.logNewLabelCreated(fragmentView.context, userPrefsHelper.getLoginId(), dialogLabel)
    }

    /**
     * Rebuilds the label row. In the highlight flow it adds the highlight label if no tag matches
     * it ignoring case, selects it and fills the quote with the highlighted text. It then checks
     * the tag whose name matches labelValue ignoring case; with duplicates the last match wins.
     * Example: tags Quotes, Insights, Highlight with labelValue "highlight" select index 2.
     */
    private fun settingLabelDataCheckingHiglight() {
        setupLabelRecyclerView()
        if (isFromHighlightToCreateCard && highlightedText.isNotEmpty()) {
            if (labelsList.tags.none { it.equals(getString(R.string.highlight_text), ignoreCase = true) }) {
                labelUpdateAlertViaViaNewLabel(getString(R.string.highlight_text))
            }
            this.labelValue = getString(R.string.highlight_text)
            fragmentView.findViewById<AppCompatEditText>(R.id.et_quotes).setText(highlightedText.toEditable())
            wordLength = countWords(view?.findViewById<AppCompatEditText>(R.id.et_quotes)?.text.toString())
            view?.findViewById<AppCompatTextView>(R.id.quotesCounter)?.text =
                "$wordLength / 50"
        }
        labelsAdapter.updateData(ArrayList<String>(labelsList.tags))
        labelsList.tags.forEachIndexed { index, item ->
            if (labelValue.equals(item, ignoreCase = true))
                DEFAULT_SELECTED_LABEL = index

        }
        labelsAdapter.updateCheckedLabel(DEFAULT_SELECTED_LABEL)
        fragmentView.findViewById<RecyclerView>(R.id.rl_labels)
            .scrollToPosition(DEFAULT_SELECTED_LABEL)
    }
}
