/*
 * Shows a book's text sections as swipeable pages in a ViewPager2 and records how far the reader
 * has got. onCreateView takes the book from SessionManagerHelper, sorts its sections, restores or
 * creates a BookProgress from stored prefs, and builds the pager adapter. When the fragment is
 * shown, onHiddenChanged picks the section to open and jumps to it through
 * loadSelectedContentData. Each settled page turn computes a progress fraction, which
 * updateBookProgress saves to prefs, sends through the host activity and logs to analytics. The
 * adapter, book and section list are lateinit, so the public methods expect onCreateView to have
 * run first, and some paths cast the host to BookPagesActivity.
 */
package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.R
import co.oblatia.android.activity.BookPagesActivity
import co.oblatia.android.adapter.ContentsPagerAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.TextItem
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.utils.AppConstants
import kotlinx.android.synthetic.main.read_page_fragment.view.*
import timber.log.Timber

class ReadBookPagesFragment : Fragment() {

    /**
     * Set only in onHiddenChanged and false at first, so no progress is saved until the fragment
     * has been shown through onHiddenChanged(false).
     */
    private var isFragmentVisible: Boolean = false
    private lateinit var selectedBookItem: BooksItem
    private var currentVisibleBottomOption: Int = -1
    private lateinit var fragmentRootView: View

    private lateinit var textItems: List<TextItem>
    /**
     * objectId of the section to open when no content_id argument is given; it stays empty when
     * the book has no sections.
     */
    var selectedContentId: String = ""
    lateinit var bookProgress: BookProgress

    private lateinit var contentsPagerAdapter: ContentsPagerAdapter

    var isConnected: Boolean = false
    /**
     * Share of the whole book that one section stands for, 1 / section count; it is 0 until an
     * adapter has been built.
     */
    private var eachContentProgress: Float = 0f

    /**
     * Passes the new theme together with the stored font size, so the adapter restyles pages with
     * both at once; the adapter must already exist.
     */
    fun updateThemeChanges(themeModel: ThemeModel) {
        contentsPagerAdapter.updateCurrentThemeFont(
            themeModel,
            BookTheme.getInstance(fragmentRootView.context).fontSize
        )
    }

    /**
     * progress is a 0..1 fraction and -1 means no value; for example, section 2 of 4 gives 0.5,
     * which is stored as 50. Writes happen only while the fragment is visible.
     */
    fun updateBookProgress(progress: Float) {
        if (progress != -1f && bookProgress.readProgress != progress && isFragmentVisible) {
            bookProgress.bookProgressType = "Read"
            bookProgress.readProgress = progress * 100
            val currentPos = getCurrentViewPagerItemPos()
            // The pager position indexes textItems, so this assumes the list has an entry at that
            // position.
            bookProgress.bookLastReadContentId = textItems[currentPos].objectId
            UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                .updateProgressForBook(
                    selectedBookItem.objectId,
                    bookProgress.readProgress,
                    0f,
                    bookProgress.bookProgressType,
                    bookProgress.bookLastReadContentId
                )
            // The server update runs only when the host is BookPagesActivity and the fragment is
            // visible, while the prefs write above runs whenever the guard passes.
            val activity = activity
            if (activity is BookPagesActivity && isVisible) {
                activity.updateBookProgressToServer()
            }
            AnalyticsUtils.logEBookSectionReadEvent(
                fragmentRootView.context,
                selectedBookItem, bookProgress.readProgress, textItems.size,
                getCurrentViewPagerItemPos(), textItems[getCurrentViewPagerItemPos()].title
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        fragmentRootView = inflater.inflate(R.layout.read_page_fragment, container, false)

        // The bundle from newInstance carries no book; the book itself comes from the session
        // helper, which must hold one or selectedBookItem is never set.
        arguments?.let {
            val selectedBookItem =
                SessionManagerHelper.getInstance().intentExtraBookObj
            if (selectedBookItem != null) {
                this.selectedBookItem = selectedBookItem
            }
            textItems = this.selectedBookItem.text
            if (!textItems.isNullOrEmpty()) {
                // Sorting by displayOrder makes the pager index match reading order, which
                // progress and last-read lookups depend on.
                textItems = textItems.sortedBy { it.displayOrder }
            }
            val bookProgress =
                UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                    .getProgressForLibBook(
                        this.selectedBookItem.objectId
                    )
            // With no stored progress or no last-read id, reading starts fresh at the first
            // section with zero progress and type "Read".
            if (bookProgress == null || bookProgress.bookLastReadContentId.isNullOrEmpty()) {
                selectedContentId = if (textItems.isNotEmpty()) textItems[0].objectId else ""
                this@ReadBookPagesFragment.bookProgress = BookProgress(
                    this.selectedBookItem.objectId,
                    0f,
                    0f,
                    selectedContentId,
                    "", 0,
                    "Read"
                )
            } else {
                this@ReadBookPagesFragment.bookProgress = bookProgress
                selectedContentId = bookProgress.bookLastReadContentId
            }
            contentsPagerAdapter = ContentsPagerAdapter(
                this.selectedBookItem.objectId, textItems,
                readPageListener,
                BookTheme.getInstance(fragmentRootView.context).currentTheme
            )
            fragmentRootView.contentViewPager.adapter = contentsPagerAdapter
            // Uses 1 for an empty list to avoid dividing by zero; 4 sections give 0.25 each.
            val textCount = if (textItems.isNotEmpty()) textItems.size else 1
            eachContentProgress = 1f / textCount
            fragmentRootView.contentViewPager.offscreenPageLimit = 1
        } ?: run {
            Timber.e("some thing went wrong! arguments are null..")
        }
        setOnClickListeners()
        // Bound to the view lifecycle; losing the connection removes the pager's adapter.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
        return fragmentRootView
    }

    private val readPageListener: ContentsPagerAdapter.ReadPageListener = object : ContentsPagerAdapter.ReadPageListener {
        // Passes the current finished state so the helper can toggle it, then refreshes the host's
        // menu titles and sets updateLibraryLists so its observers reload.
        override fun onMarkAsFinishClicked() {
            val isAlreadyMarkedAsFinished = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                .isBookMarkedAsFinished(selectedBookItem.objectId)
            BookMoreOptionsHelper.getInstance(fragmentRootView.context)
                .updateMarkAsFinished(selectedBookItem, isAlreadyMarkedAsFinished)
            (activity as BookPagesActivity).updateMenuItemTitles()
            SessionManagerHelper.getInstance().updateLibraryLists.value = true
        }

        override fun highLightTapped(selectedText: String) {
            val userId = UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
            // Analytics gets only the first 99 characters of texts longer than 100, while the word
            // count still uses the full text.
            if (selectedText.length > 100) {
                AnalyticsUtils.highLightOptionEventTapped(fragmentRootView.context,
                    "Highlight tapped", userId, selectedBookItem,
                    selectedText.substring(0,99), countWords(selectedText))
            }else{
                AnalyticsUtils.highLightOptionEventTapped(fragmentRootView.context,
                    "Highlight tapped", userId, selectedBookItem,
                    selectedText, countWords(selectedText))
            }
            AnalyticsUtils.logCreateCardTapped(fragmentRootView.context,
                "create card tapped", userId, getString(R.string.highlight_text))

            // More than 50 words only shows a toast; otherwise the trimmed text opens card
            // creation flagged as coming from a highlight.
            if (countWords(selectedText) > 50) {
                context?.let { toast(it, "Please Select Maximum 50 Words") }
            } else {
                val context = fragmentRootView.context
                val intent = Intent(context, CardCreationMainActivity::class.java)
                intent.putExtra("isCardCreationFromBookOverView", true)
                intent.putExtra(AppConstants.KEY_IS_FROM_HIGHLIGHT, true)
                intent.putExtra(AppConstants.KEY_HIGHLIGHTED_TEXT, selectedText.trim().toString())
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent, null)
            }
        }
    }

    private fun setOnClickListeners() {
        fragmentRootView.contentViewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                // On settling, the new page is scrolled to its top and progress is recorded; with
                // 4 sections, index 1 gives 0.25 * 2 = 0.5, and the last index is forced to
                // exactly 1f so a finished book reports full progress.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    contentsPagerAdapter.scrollToTopOfView(fragmentRootView.contentViewPager.currentItem)
                    val currentItemPos = fragmentRootView.contentViewPager.currentItem + 1
                    if (currentItemPos == textItems.size) {
                        updateBookProgress(1f)
                    } else {
                        updateBookProgress(eachContentProgress * (fragmentRootView.contentViewPager.currentItem + 1))
                    }
                    updateForwardBackwardIcons()
                }
            }

            // Updates the arrows as soon as a page is chosen, before the scroll settles.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateForwardBackwardIcons()
            }
        })
    }

    fun performActionForward() {
        val pagerPos = fragmentRootView.contentViewPager.currentItem + 1
        // Moving past the last section does nothing.
        if (pagerPos < contentsPagerAdapter.itemCount) {
            fragmentRootView.contentViewPager.currentItem = pagerPos
            updateForwardBackwardIcons()
        }
    }

    fun performActionBackward() {
        val pagerPos = fragmentRootView.contentViewPager.currentItem - 1
        if (pagerPos < contentsPagerAdapter.itemCount) {
            fragmentRootView.contentViewPager.currentItem = pagerPos
            updateForwardBackwardIcons()
        }
    }

    fun updateTextSize(size: Float) {
        contentsPagerAdapter.updadeTextSize(size)
    }

    /**
     * Reads the current index straight from the pager, so it requires the view to be inflated.
     */
    fun getCurrentViewPagerItemPos(): Int {
        return fragmentRootView.contentViewPager.run { currentItem }
    }

    /**
     * Sends the position and page count to the host so it can enable or disable its arrows; it
     * does nothing while hidden.
     */
    private fun updateForwardBackwardIcons() {
        val activity = activity
        if (activity is BookPagesActivity && isVisible) {
            val currentPos = fragmentRootView.contentViewPager.currentItem
            activity.updateForwardBackwardIcons(currentPos, contentsPagerAdapter.itemCount)
        }
    }

    fun reloadCurrentPage() {
        if (this::contentsPagerAdapter.isInitialized) {
            // If it is the last page alone we should do this.
            fun reloadPage() {
                // Rebinds only the current page instead of the whole adapter.
                contentsPagerAdapter.notifyItemChanged(getCurrentViewPagerItemPos())
            }
            if (getCurrentViewPagerItemPos() == textItems.size - 1)
                reloadPage()
        }
    }

    /**
     * Rebuilds the adapter with the current theme and resets the per-section share. It also sets
     * an adapter again after networkObserver has cleared it, then calls onHiddenChanged(false) to
     * reselect the saved section and mark the fragment visible.
     */
    fun updateAdapter(){
        contentsPagerAdapter = ContentsPagerAdapter(selectedBookItem.objectId,
            textItems, readPageListener, BookTheme.getInstance(fragmentRootView.context).currentTheme)
        fragmentRootView.contentViewPager.adapter = contentsPagerAdapter
        val textCount = if (textItems.isNotEmpty()) textItems.size else 1
        eachContentProgress = 1f / textCount
        fragmentRootView.contentViewPager.offscreenPageLimit = 1
        onHiddenChanged(false)
    }

    val networkObserver = Observer<Boolean> {
        isConnected = it
        if(!isConnected) {
            fragmentRootView.contentViewPager.adapter = null
        }
    }

    fun loadSelectedContentData(contentId: String, textItems: List<TextItem>) {
        for ((i, content) in textItems.withIndex()) {
            // The match is case-sensitive, and a jump without animation happens for every match,
            // so the last duplicate wins. With no match the pager stays put and no progress is
            // saved.
            if (contentId.equals(content.objectId, false)) {
                fragmentRootView.contentViewPager.setCurrentItem(i,false)
                // Covers a call made before an adapter set the share; 5 sections and index 2 give
                // 0.2 * 3 = 0.6.
                if (eachContentProgress == 0f) {
                    val textCount = if (textItems.isNotEmpty()) textItems.size else 1
                    eachContentProgress = 1f / textCount
                }
                updateBookProgress(eachContentProgress * (fragmentRootView.contentViewPager.currentItem + 1))
                currentVisibleBottomOption = -1
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        isFragmentVisible = !hidden
        if(!hidden){
            // A content_id argument overrides saved progress; the bundle from newInstance has
            // none, so it is empty unless a caller adds it.
            val contentID = requireArguments().getString("content_id","")
            if(contentID.isNullOrEmpty()){
                val bookProgress = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                    .getProgressForLibBook(selectedBookItem.objectId).takeIf { !it?.bookLastReadContentId.isNullOrEmpty() }
                if(bookProgress != null){
                    this.bookProgress = bookProgress
                    this.selectedContentId = bookProgress.bookLastReadContentId
                } else {
                    selectedContentId = if(textItems.isNotEmpty()) textItems[0].objectId else ""
                }
            }
            loadSelectedContentData(if(contentID.isNullOrEmpty()) selectedContentId else contentID,textItems)
            (activity as BookPagesActivity).checkAndAddBookToLibrary()
            updateForwardBackwardIcons()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the book, progress and adapter
        // fields survive.
        retainInstance = true
    }

    companion object {

        /**
         * Supplies an empty Bundle so arguments are non-null, which onCreateView needs before it
         * builds the pager.
         */
        fun newInstance() =
            ReadBookPagesFragment().apply {
                arguments = Bundle()
            }
    }

    /**
     * Trims characters up to ' ' from both ends by hand, then splits on runs of whitespace; "  a
     * b " becomes "a  b" and counts 2, and blank input counts 0.
     */
    private fun countWords(charSequence: String): Int {
        var start = 0
        var end = charSequence.length - 1
        var startWhiteSpace = false
        while (start <= end) {
            // First moves start forward past leading blanks, then switches to moving end back past
            // trailing ones.
            val isWhiteSpace = charSequence[if (!startWhiteSpace) start else end] <= ' '
            if (!startWhiteSpace) {
                if (isWhiteSpace) start++ else startWhiteSpace = true
            } else {
                if (!isWhiteSpace) break
                end--
            }
        }
        val subSequence = charSequence.subSequence(start, end + 1)
        return if (subSequence.isEmpty()) 0 else subSequence.split("\\s+".toRegex()).size
    }
}
