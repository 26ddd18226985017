/*
 * Shows the user's library in a tab bar with up to three tabs: sectioned book rows, a three-column
 * grid of books that have liked cards, and sectioned play lists, the last dropped when the lists
 * experiment variant is 0. Book data flows from LibraryFragViewModel.getAllLibraryBooks through
 * booksItemsDataRepositoryLiveData into libraryBooksList, and updateUserLibraryBooks regroups that
 * list into libCategoryData and hands each category to the row adapter for its LibraryFilter
 * section. Row actions such as adding, removing, marking finished and downloading go through
 * BookMoreOptionsHelper, whose LiveData results either patch the row adapters in place or start
 * another reload. The paths share libraryBooksList, libCategoryData (rebuilt from books or from
 * play lists, whichever ran last) and the tab selection held by tabsRecyclerAdapter. onCreateView
 * must run before any listener or observer fires, because they all read the lateinit view and
 * adapters it assigns.
 */
package co.oblatia.android.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CreateListActivity
import co.oblatia.android.activity.LikedCardsViewPagerActivity
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.activity.PlayListViewAllActivity
import co.oblatia.android.activity.SelectedLibSectionActivity
import co.oblatia.android.adapter.LibraryItemClickListener
import co.oblatia.android.adapter.LibraryItemsRecyclerAdapter
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.adapter.LibrarySectionedAdapter
import co.oblatia.android.adapter.LibraryTabsRecyclerAdapter
import co.oblatia.android.adapter.LikedCardsTabRecyclerAdapter
import co.oblatia.android.adapter.OnLikedCardsBookClickListener
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.adapter.PlayListsRecyclerAdapter
import co.oblatia.android.adapter.PlayListsSectionedAdapter
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.DownloadBookResult
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.LibraryFilter
import co.oblatia.android.utils.LibraryFilterThirdParty
import co.oblatia.android.utils.LibraryTabs
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.PlayListFilter
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.LibraryFragViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList
import java.util.HashMap

/**
 * Besides lifecycle callbacks and the listeners below, outside callers reach this fragment through
 * onDayNightApplied, updateTabSpecificData and updateUserLibraryBooks, and all three need the view
 * and adapters built in onCreateView.
 */
class LibraryFragment : Fragment(), OnDayNightStateChanged {

    /**
     * Looked up by name in the raw resources with getIdentifier for the empty-library and
     * empty-liked-cards image; getIdentifier returns 0 when no such resource exists, and 0 is then
     * passed on as the image and placeholder.
     */
    private val LIB_EMPTY_IMAGE_RES_NAME = "library_empty"
    /**
     * Raw resource name for the empty-state image of the LISTS tab, resolved the same way as the
     * library image above.
     */
    private val LIST_EMPTY_IMAGE_RES_NAME = "empty_list_image"

    /**
     * Assigned in onCreateView; every listener and observer reads views and the context through
     * it, so touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentView: View
    lateinit var bookViewModel: BookViewModel
    /**
     * Source of the INSTAREADS tab: a non-empty list selects the sectioned rows and an empty one
     * selects the suggestions empty state. It is replaced with new lists rather than changed in
     * place.
     */
    var libraryBooksList: List<BooksItem> = ArrayList()
    /**
     * Feeds the horizontal suggestions row inside the empty-library layout; it is created with
     * section order -1.
     */
    private lateinit var suggestedLibBooksAdapter: LibraryItemsRecyclerAdapter
    /**
     * Current sections of whichever sectioned tab was last rebuilt; updateUserLibraryBooks fills
     * it from books and updateUserLibraryPlayLists from play lists, and the removal handlers below
     * walk whatever it holds at that moment.
     */
    var libCategoryData: ArrayList<CategoryItem> = ArrayList()

    private lateinit var viewModel: LibraryFragViewModel
    private lateinit var cardViewModel: CardsViewModel

    /**
     * Copied from the stored new-login flag in onCreateView; when true, the library is polled
     * until the countdown clears the flag.
     */
    private var isFirstTimeLogin: Boolean = false

    /**
     * Created on first use, which is the user fetch in updateBookByLibraryBookProgressWorker.
     */
    private val repository: SessionAccountRepository by lazy {
        SessionAccountRepository()
    }

    /**
     * One row adapter per LibraryFilter section, created once in onCreateView and handed to
     * librarySectionedAdapter, so later updates refill these same instances instead of building
     * new ones.
     */
    private lateinit var continuedBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var getStartedBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var downloadedBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var finishedBooksAdapter: LibraryItemsRecyclerAdapter
    private lateinit var someSuggestionsAdapter: LibraryItemsRecyclerAdapter
    /**
     * Backs the liked-cards grid; it is filled from livedatalikedCardsBooksList when that tab is
     * shown or the liked list changes while the tab is selected.
     */
    private lateinit var likedCardsTabBooksAdapter : LikedCardsTabRecyclerAdapter
    /**
     * Renders libCategoryData as section headers with the four book row adapters inside; it is put
     * back on the main list whenever the INSTAREADS tab is shown or rebuilt.
     */
    private lateinit var librarySectionedAdapter: LibrarySectionedAdapter
    /**
     * Tabs shown in the tab bar; positions in this array are what
     * tabsRecyclerAdapter.selectedTabPos indexes, and LISTS is removed from it when the experiment
     * variant is 0.
     */
    private lateinit var libraryTabsList: Array<LibraryTabs>
    /**
     * Holds the selected tab position that the view-all, resume, sync and refresh paths all read
     * to decide what to show.
     */
    private lateinit var tabsRecyclerAdapter: LibraryTabsRecyclerAdapter
    /**
     * Preference file listing downloaded books; the change listener registered on it lets a
     * download removed elsewhere drop out of the library rows.
     */
    private var downlodBooksPreference: SharedPreferences? = null
    /**
     * Latest list emitted by the liked-cards LiveData; it is stored even while the tab is not
     * shown, so switching to LIKED_CARDS can render it immediately.
     */
    private var livedatalikedCardsBooksList: List<BookCardsItem> = ArrayList()


    /**
     * Play-list row adapters, one per PlayListFilter section, plus the sectioned adapter that
     * holds them; they are refilled by updateUserLibraryPlayLists.
     */
    private lateinit var continuedPlayListAdapter : PlayListsRecyclerAdapter
    private lateinit var getStartedPlayListAdapter : PlayListsRecyclerAdapter
    private lateinit var downloadedPlayListAdapter : PlayListsRecyclerAdapter
    private lateinit var finishedPlayListAdapter : PlayListsRecyclerAdapter
    private lateinit var myPlayListAdapter: PlayListsRecyclerAdapter
    private lateinit var playListsSectionedAdapter : PlayListsSectionedAdapter

    /**
     * Created on Dispatchers.IO in onCreateView and used to ask the view model for a reload off
     * the main thread after add and remove results.
     */
    private lateinit var coroutineScope: CoroutineScope

    /**
     * Built lazily with this fragment and shared by every book row adapter and both sectioned
     * adapters.
     */
    private val onBookClickListener: OnBookClickListener by lazy {
        OnBookClickListener(this)
    }


    companion object {
        /**
         * Returns a fragment with an empty argument bundle; nothing in this class reads arguments.
         */
        fun newInstance(): LibraryFragment {
            val args = Bundle()
            val fragment = LibraryFragment()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Shared by the books and play-list sectioned adapters; it chooses the target screen from the
     * selected tab and opens it only when categoryName matches one of that tab's filter values,
     * ignoring case.
     */
    private val viewAllClickListener = object : LibrarySectionViewHolder.LibViewAllClickListener {
        override fun onViewAllClicked(categoryName: String, viewAllClickPosition: Int) {
            // Ends up holding the last filter value whose text equals categoryName, ignoring case;
            // with no match, the check below fails and nothing opens.
            var filter = ""

            // Compares the selected position with enum ordinals, which relies on each tab sitting
            // at the position equal to its ordinal in libraryTabsList.
            if( tabsRecyclerAdapter.selectedTabPos == LibraryTabs.INSTAREADS.ordinal) {
                for(libFilter in LibraryFilter.values()) {
                    if (libFilter.value.equals(categoryName, true))
                        filter = libFilter.value
                }

                if (categoryName.equals(filter, true)) {

                    // The view-all event is logged only for a recognised category, before the
                    // screen is opened.
                    AnalyticsUtils.logCategoryViewAllClickedEvent(
                        fragmentView.context,
                        categoryName,
                        "Library"
                    )
                    // context is null once the fragment is detached, and then no intent is built
                    // or started.
                    val intent =
                        context?.let { Intent(it, SelectedLibSectionActivity::class.java) }
                    intent?.let {
                        // The helper puts the section details on the intent before it is started.
                        viewAllSelectedSectionIntent(categoryName, it)
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context?.startActivity(it)
                    }
                }
            } else if( tabsRecyclerAdapter.selectedTabPos == LibraryTabs.LISTS.ordinal) {
                // Same matching as the books branch, but against PlayListFilter values, and it
                // opens the play-list view-all screen instead.
                for (libFilter in PlayListFilter.values()) {
                    if (libFilter.value.equals(categoryName, true))
                        filter = libFilter.value
                }

                if (categoryName.equals(filter, true)) {

                    AnalyticsUtils.logCategoryViewAllClickedEvent(
                        fragmentView.context,
                        categoryName,
                        "Library"
                    )
                    val intent =
                        context?.let { Intent(it, PlayListViewAllActivity::class.java) }
                    intent?.let {
                        viewAllPlayListIntent(categoryName, it)
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context?.startActivity(it)
                    }
                }
            }
        }
    }

    /**
     * The changed key is treated as a book id. When a book in libraryBooksList with that objectId
     * is no longer in downloads, the list is reloaded from stored prefs and the rows rebuilt; for
     * example, removing downloads of book b1 elsewhere makes its row here refresh.
     */
    private val downloadPrefsChangeListner = SharedPreferences.OnSharedPreferenceChangeListener { _, bookId ->
        val isDownloaded = BookMoreOptionsHelper.getInstance(fragmentView.context).checkBookIsInDownloads(bookId?:"")
        // The loop keeps walking the list it started with even after the field is replaced inside
        // it, and it refreshes once for each matching entry.
        for (book in libraryBooksList) {
            if ((book.objectId == bookId) && (!isDownloaded)) {
                libraryBooksList = UserAccountPrefsHelper.getInstance(fragmentView.context).libraryBooksList
                updateUserLibraryBooks()
            }
        }
    }

    /**
     * Handles per-book actions from every book row adapter; the order argument is the
     * LibraryFilter ordinal the row adapter was created with, or -1 for the suggestions row.
     */
    private val onLibraryItemClickListener: LibraryItemClickListener =
        object : LibraryItemClickListener {
            // Guards run in order: offline shows a toast, no stored account email opens
            // AccountActivity, and only then is the add requested with a result observer attached.
            override fun onBookAddedToLib(position: Int, booksItem: BooksItem, order: Int) {
                // Only an explicit false counts as offline; a null network value lets the action
                // go ahead.
                val networkStatus = SessionManagerHelper.getInstance().networkLiveData.value == false
                if (networkStatus) {
                    Toast.makeText(fragmentView.context,fragmentView.context.resources.getString(R.string.no_internet_taost_message),Toast.LENGTH_SHORT).show()
                    return
                }
                val accountEmail = UserAccountPrefsHelper.getInstance(fragmentView.context).emailFromAccount
                if(accountEmail.isNullOrEmpty()) {
                    fragmentView.context.let {
                        val intent = Intent(it, AccountActivity::class.java)
                        onBookAddedToLibAccountIntent(intent)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(intent)
                    }
                    return
                }
                // A true result matters here only when the library was empty: the added book is
                // put in as the first item so the next refresh leaves the empty state, and a full
                // reload is requested on IO.
                val libAddedObserver = Observer<Boolean> {
                    if (it) {
                        if(libraryBooksList.isEmpty()){
                            libraryBooksList = listOf(booksItem)
                            coroutineScope.launch(Dispatchers.IO) {
                                viewModel.getAllLibraryBooks()
                            }
                        }
                    }
                }
                // Drops observers this view lifecycle added to the shared LiveData on earlier
                // taps, so only the observer for the current book reacts.
                BookMoreOptionsHelper.getInstance(fragmentView.context).libraryMutableLiveData
                    .removeObservers(viewLifecycleOwner)
                BookMoreOptionsHelper.getInstance(fragmentView.context).libraryMutableLiveData
                    .observe(viewLifecycleOwner, libAddedObserver)
                // Called after the observer is attached so that the result of this add reaches it.
                BookMoreOptionsHelper.getInstance(fragmentView.context)
                    .addBookToLibraryBooks(booksItem)

            }

            // Same offline guard as adding, but no account check, because removal applies to books
            // already in the library.
            override fun onBookRemoveFromLib(
                position: Int,
                booksItem: BooksItem,
                order: Int
            ) {
                val networkStatus = SessionManagerHelper.getInstance().networkLiveData.value == false
                if (networkStatus) {
                    Toast.makeText(fragmentView.context,fragmentView.context.resources.getString(R.string.no_internet_taost_message),Toast.LENGTH_SHORT).show()
                    return
                }

                // On a true result, the book is taken out of libraryBooksList and out of every row
                // adapter showing it, empty sections are dropped, and a reload is then requested
                // on IO.
                val libRemovedObserver = Observer<Boolean> {
                    if (it) {
                        // The body runs once per category entry; with one copy of the book, the
                        // minus call removes it on the first pass and does nothing on later ones,
                        // since minus drops only the first equal element.
                        libCategoryData.forEachIndexed { ind, item ->
                            libraryBooksList = libraryBooksList.minus(booksItem)

                            if(downloadedBooksAdapter.currentBooksList.isNotEmpty()) {
                                downloadedBooksAdapter.currentBooksList.forEachIndexed { index, bookItem ->
                                    if(bookItem.bookId == booksItem.bookId) {
                                        item.books?.minus(bookItem)
                                        downloadedBooksAdapter.onItemRemoved(index, bookItem)
                                        // When the last row of a section goes, its header is
                                        // removed through removeEmptySection using that section's
                                        // LibraryFilter ordinal.
                                        if(downloadedBooksAdapter.itemCount == 0) {
                                            removeEmptySection(LibraryFilter.DOWNLOADED.ordinal)
                                        }
                                    }
                                }
                            }

                            if(continuedBooksAdapter.currentBooksList.isNotEmpty()) {
                                continuedBooksAdapter.currentBooksList.forEachIndexed { index, bookItem ->
                                    if(bookItem.bookId == booksItem.bookId) {
                                        item.books?.minus(bookItem)
                                        continuedBooksAdapter.onItemRemoved(index, bookItem)
                                        if(continuedBooksAdapter.itemCount == 0) {
                                            removeEmptySection(LibraryFilter.CONTINUE.ordinal)
                                        }
                                    }
                                }
                            }

                            if(getStartedBooksAdapter.currentBooksList.isNotEmpty()) {
                                getStartedBooksAdapter.currentBooksList.forEachIndexed { index, bookItem ->
                                    if(bookItem.bookId == booksItem.bookId) {
                                        item.books?.minus(bookItem)
                                        getStartedBooksAdapter.onItemRemoved(index, bookItem)
                                        if(getStartedBooksAdapter.itemCount == 0) {
                                            removeEmptySection(LibraryFilter.GET_STARTED.ordinal)
                                        }
                                    }
                                }
                            }

                            if(finishedBooksAdapter.currentBooksList.isNotEmpty()) {
                                finishedBooksAdapter.currentBooksList.forEachIndexed { index, bookItem ->
                                    if(bookItem.bookId == booksItem.bookId) {
                                        item.books?.minus(bookItem)
                                        finishedBooksAdapter.onItemRemoved(index, bookItem)
                                        if(finishedBooksAdapter.itemCount == 0) {
                                            removeEmptySection(LibraryFilter.FINISHED.ordinal)
                                        }
                                    }
                                }
                            }
                        }
                        // The reload replaces the local patching with the stored library once the
                        // view model emits.
                        coroutineScope.launch(Dispatchers.IO) {
                            viewModel.getAllLibraryBooks()
                        }
                    }
                }
                // As with adding, old observers on this lifecycle are cleared before the removal
                // observer is attached and the removal is requested.
                BookMoreOptionsHelper.getInstance(fragmentView.context).libraryMutableLiveData
                    .removeObservers(viewLifecycleOwner)
                BookMoreOptionsHelper.getInstance(fragmentView.context).libraryMutableLiveData
                    .observe(viewLifecycleOwner, libRemovedObserver)

                BookMoreOptionsHelper.getInstance(fragmentView.context)
                    .removeBookFromLib(booksItem)
            }

            // Signed-out users are sent to AccountActivity first. Otherwise the current finished
            // flag is read and passed to updateMarkAsFinished, and the rows are rebuilt afterwards
            // whatever the flag was.
            override fun updateMarkAsFinishedState(position: Int, booksItem: BooksItem) {
                val accountEmail = UserAccountPrefsHelper.getInstance(fragmentView.context).emailFromAccount
                if(accountEmail.isNullOrEmpty()) {
                    fragmentView.context.let {
                        val intent = Intent(it, AccountActivity::class.java)
                        updateMarkAsFinishedAccountIntent(intent)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(intent)
                    }
                    return
                }
                val isMarkedAsFinished = UserAccountPrefsHelper.getInstance(fragmentView.context).isBookMarkedAsFinished(booksItem.objectId)
                BookMoreOptionsHelper.getInstance(fragmentView.context).updateMarkAsFinished(booksItem, isMarkedAsFinished)

                // A book that was not finished leaves the Continue and Get Started rows at once;
                // for example, a book at index 2 of the Continue row is removed there, and that
                // section disappears if it was the only row.
                if(!isMarkedAsFinished) {
                    libCategoryData.forEachIndexed { ind, item ->
                        if(continuedBooksAdapter.currentBooksList.isNotEmpty()) {
                            continuedBooksAdapter.currentBooksList.forEachIndexed { index, bookItem ->
                                if(bookItem.bookId == booksItem.bookId) {
                                    item.books?.minus(bookItem)
                                    continuedBooksAdapter.onItemRemoved(index, bookItem)
                                    if(continuedBooksAdapter.itemCount == 0) {
                                        removeEmptySection(LibraryFilter.CONTINUE.ordinal)
                                    }
                                }
                            }
                        }

                        if(getStartedBooksAdapter.currentBooksList.isNotEmpty()) {
                            getStartedBooksAdapter.currentBooksList.forEachIndexed { index, bookItem ->
                                if(bookItem.bookId == booksItem.bookId) {
                                    item.books?.minus(bookItem)
                                    getStartedBooksAdapter.onItemRemoved(index, bookItem)
                                    if(getStartedBooksAdapter.itemCount == 0) {
                                        removeEmptySection(LibraryFilter.GET_STARTED.ordinal)
                                    }
                                }
                            }
                        }
                    }

                    // Reloaded from prefs so the rebuild below groups the book under its new
                    // state.
                    libraryBooksList = UserAccountPrefsHelper.getInstance(fragmentView.context).libraryBooksList
                }
                updateUserLibraryBooks()
            }

            // viewTag tells download from removal: the download icon drawable id means download,
            // any other tag means removal from downloads.
            override fun addOrRemoveFromDownloads(
                viewTag: Any,
                position: Int,
                booksItem: BooksItem,
                order: Int
            ) {
                val isDownloaded = BookMoreOptionsHelper.getInstance(fragmentView.context).checkBookIsInDownloads(booksItem.objectId)
                val networkStatus = SessionManagerHelper.getInstance().networkLiveData.value == false
                // Offline only blocks starting a download; removing a book already downloaded
                // still works without a network.
                if(networkStatus && !isDownloaded) {
                    Toast.makeText(fragmentView.context,
                        fragmentView.context.resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT).show()
                    return
                }
                val accountEmail = UserAccountPrefsHelper.getInstance(fragmentView.context).emailFromAccount
                if(accountEmail.isNullOrEmpty()) {
                    fragmentView.context.let {
                        val intent = Intent(it, AccountActivity::class.java)
                        addOrRemoveDownloadsAccountIntent(intent)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(intent)
                    }
                    return
                }
                // Downloading a book that is not yet downloaded needs an active subscription;
                // removal skips this check.
                val needsSubs = viewTag == R.drawable.lib_download_icon
                if(needsSubs && !isDownloaded) {
                    if (!IRBillingManager.getInstance(fragmentView.context).isSubscribedUser) {
                        Toast.makeText(fragmentView.context,
                            fragmentView.context.resources.getString(R.string.subscription_expired_toast),
                            Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                // A non-zero value means the book belongs to a downloaded play list, and such a
                // book cannot be removed from downloads on its own.
                val isbooksIsaPartOfaDownloadedList = UserAccountPrefsHelper.getInstance(fragmentView.context).isBookIsInAnyDownloadedPlayList(booksItem.objectId)
                if(!needsSubs && isbooksIsaPartOfaDownloadedList != 0L) {
                    Toast.makeText(fragmentView.context,
                        fragmentView.context.resources.getString(R.string.unable_to_remove_from_downloads),
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // Reacts to the result entry for this book's objectId; the flag set here is true
                // once the download reaches Success or Failure and false while it is Requesting.
                val downloadObserver = Observer<HashMap<String, DownloadBookResult>> {
                    var shouldUpdateAdapter = false
                    val downloadBookResult = it[booksItem.objectId]
                    // Requesting drives the spinner only on the suggestions row, which is shown
                    // only when the library is empty.
                    if (downloadBookResult is DownloadBookResult.Requesting) {
                        if(libraryBooksList.isEmpty()) {
                            suggestedLibBooksAdapter.showProgressForDownload(true, position)
                        }
                    } else if (downloadBookResult is DownloadBookResult.Success<*>) {
                        shouldUpdateAdapter = true
                        viewModel.getAllLibraryBooks()
                    }  else if (downloadBookResult is DownloadBookResult.Failure) {
                        shouldUpdateAdapter = true
                        if(!downloadBookResult.errorMessage.isNullOrEmpty()) {
                            Toast.makeText(fragmentView.context, downloadBookResult.errorMessage, Toast.LENGTH_SHORT).show()
                            BookMoreOptionsHelper.getInstance(fragmentView.context).downloadResponseMap.remove(booksItem.objectId)
                        }
                    }


                    // Finds the section whose order matches the row that was tapped and that
                    // contains the book, then toggles that row's spinner: on while Requesting, off
                    // after Success or Failure. The break ends only the inner loop over books, and
                    // forEach goes on to the next section.
                    libCategoryData.forEach { item ->
                        for (book in item.books ?: emptyList()) {
                            if(item.order == order && booksItem.objectId == book.objectId) {
                                if(item.order == LibraryFilter.CONTINUE.ordinal) {
                                    continuedBooksAdapter.showProgressForDownload(!shouldUpdateAdapter, position)
                                } else if(item.order == LibraryFilter.GET_STARTED.ordinal) {
                                    getStartedBooksAdapter.showProgressForDownload(!shouldUpdateAdapter, position)
                                } else if(item.order == LibraryFilter.FINISHED.ordinal) {
                                    finishedBooksAdapter.showProgressForDownload(!shouldUpdateAdapter, position)
                                } else if(item.order == LibraryFilter.DOWNLOADED.ordinal) {
                                    downloadedBooksAdapter.showProgressForDownload(!shouldUpdateAdapter, position)
                                }
                                break
                            }
                        }
                    }

                    // Only a finished download rebuilds the rows, so the spinner toggled above is
                    // not wiped while the request is still running.
                    if(shouldUpdateAdapter) {
                        updateUserLibraryBooks()
                    }

                }
                // This observer is attached on every tap, and removeObservers in the add and
                // remove paths clears it along with the others.
                BookMoreOptionsHelper.getInstance(fragmentView.context).downloadMutableLiveData
                    .observe(viewLifecycleOwner, downloadObserver)
                // The same tag check as needsSubs decides which helper call runs.
                if (viewTag == R.drawable.lib_download_icon) {
                    BookMoreOptionsHelper.getInstance(fragmentView.context).downloadBook(booksItem)
                } else {
                    BookMoreOptionsHelper.getInstance(fragmentView.context).removeBookFromDownloads(booksItem)
                }
            }

            // Requires the host activity to be a BottomNavigationActivity, since it is cast before
            // sharing.
            override fun shareBook(booksItem: BooksItem) {
                ShareUtils.shareBook(activity as BottomNavigationActivity, booksItem)
            }
        }

    /**
     * Called on tab taps and replayed by updateTabSpecificData. It marks the tab, stores its name
     * for the liked-cards observer and strips liked-card grid decorations before choosing a
     * layout, so decorations never pile up when switching back and forth.
     */
    private val onTabClickListener = object  : LibraryTabsRecyclerAdapter.OnTabClickListener {
        override fun onTabClick(position: Int, tabName: String) {
            tabsRecyclerAdapter.updateSelectedTabItem(position)
            fragmentView.findViewById<RecyclerView>(R.id.libraryTabsRecyclerView).clearFocus()
            tabNameCards = tabName
            removeLikedCardsDecorations(fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView))
            // Books tab: a vertical list of sections without the grid padding, then a rebuild that
            // picks rows or the suggestions empty state from libraryBooksList.
            if(tabName == LibraryTabs.INSTAREADS.value) {
                fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).setPadding(0,0,0,0)
                fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).layoutManager = LinearLayoutManager(fragmentView.context)
                fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).adapter = librarySectionedAdapter
                fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.VISIBLE
                updateUserLibraryBooks()

                coroutineScope.launch(Dispatchers.IO) {
                }

            } else if(tabName == LibraryTabs.LIKED_CARDS.value) {
                // Copied so the adapter gets its own list apart from the LiveData value.
                val likedBooks = ArrayList(livedatalikedCardsBooksList)
                if (likedBooks.isEmpty()) {
                    // Falls back to 0 when the fragment has no context; getIdentifier also returns
                    // 0 for an unknown name.
                    val resourceId: Int =
                        context?.resources?.getIdentifier(
                            LIB_EMPTY_IMAGE_RES_NAME,
                            "raw",
                            context?.packageName
                        ) ?: 0
                    fragmentView.findViewById<IRAppImageView>(R.id.noBooksImage)
                        .loadSvgImage(imageResourceDrawable = resourceId, placeholder = resourceId)
                    fragmentView.findViewById<AppCompatTextView>(R.id.noLibBooksMessage).text =
                        fragmentView.context.resources.getString(R.string.no_librbary_liked_cards_books_text)

                    fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the button's space in the empty layout
                    // while hiding it; only the LISTS empty state shows it.
                    fragmentView.findViewById<AppCompatButton>(R.id.createListBtn).visibility = View.INVISIBLE
                    fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.GONE
                } else {
                    fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility = View.GONE
                    fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.VISIBLE
                    likedCardsTabBooksAdapter.updateDataSet(likedBooks)
                    // Spacing for the grid is added each time this tab is shown; the removal at
                    // the start of every tab click keeps it to one instance.
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).addItemDecoration(LikedCardsGridItemDecoration(fragmentView.context))
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).setPadding(30,0,0,0)
                    // Three columns, scrolling vertically.
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).layoutManager = GridLayoutManager(context, 3,GridLayoutManager.VERTICAL, false)
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).adapter = likedCardsTabBooksAdapter

                }

            } else if(tabName == LibraryTabs.LISTS.value) {
                // Play lists come straight from stored account prefs; an empty set shows the
                // create-list button in the empty layout, otherwise the rows are rebuilt.
                val userPlayLists = UserAccountPrefsHelper.getInstance(fragmentView.context).userPlayLists
                if(ArrayList(userPlayLists).isEmpty()) {
                    val resourceId: Int =
                        context?.resources?.getIdentifier(
                            LIST_EMPTY_IMAGE_RES_NAME,
                            "raw",
                            context?.packageName
                        ) ?: 0
                    fragmentView.findViewById<IRAppImageView>(R.id.noBooksImage)
                        .loadSvgImage(imageResourceDrawable = resourceId, placeholder = resourceId)
                    fragmentView.findViewById<AppCompatButton>(R.id.createListBtn).visibility = View.VISIBLE
                    fragmentView.findViewById<AppCompatTextView>(R.id.noLibBooksMessage).text =
                        fragmentView.context.resources.getString(R.string.no_librbary_playlist_text)

                    fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility = View.VISIBLE
                    fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.GONE
                } else {
                    fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility = View.GONE
                    fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.VISIBLE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).setPadding(0,0,0,0)
                    // The layout manager is set here, and updateUserLibraryPlayLists then installs
                    // the play-list sectioned adapter and its data.
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).layoutManager = LinearLayoutManager(context,RecyclerView.VERTICAL, false)

                    updateUserLibraryPlayLists()
                }
            }
        }
    }

    /**
     * Name of the tab last chosen through onTabClick; it stays empty until the first click, so the
     * liked-cards observer leaves the views alone until then.
     */
    private var tabNameCards : String = ""

    /**
     * Always keeps the latest liked list, but touches views only while the fragment is visible and
     * the liked-cards tab is selected, showing the grid for a non-empty list and the empty state
     * otherwise.
     */
    private val livedataLikedCardObserver = Observer<List<BookCardsItem>> { likedbooks ->
        livedatalikedCardsBooksList =  likedbooks

        if (isVisible) {
            if(tabNameCards == LibraryTabs.LIKED_CARDS.value) {
                if(livedatalikedCardsBooksList.isNotEmpty()) {
                    likedCardsTabBooksAdapter.updateDataSet(livedatalikedCardsBooksList as ArrayList<BookCardsItem>)
                    fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility =
                        View.GONE
                    fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility =
                        View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility =
                        View.VISIBLE
                }
                else {
                    val resourceId: Int =
                        context?.resources?.getIdentifier(
                            LIB_EMPTY_IMAGE_RES_NAME,
                            "raw",
                            context?.packageName
                        ) ?: 0
                    fragmentView.findViewById<IRAppImageView>(R.id.noBooksImage)
                        .loadSvgImage(imageResourceDrawable = resourceId, placeholder = resourceId)
                    fragmentView.findViewById<AppCompatTextView>(R.id.noLibBooksMessage).text =
                        fragmentView.context.resources.getString(R.string.no_librbary_liked_cards_books_text)

                    fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility =
                        View.VISIBLE
                    fragmentView.findViewById<AppCompatButton>(R.id.createListBtn).visibility =
                        View.INVISIBLE
                    fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility =
                        View.GONE
                    fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility =
                        View.GONE
                }
            }
        }

    }


    /**
     * Opens play lists and creates new ones from the rows, the empty-state button and the
     * sectioned adapter.
     */
    private val onListClickListener = object : OnListsClickListener {
        override fun onListSelected(playListInfoItem: PlayListInfoItem) {
            val intent = Intent(fragmentView.context, PlayListOverviewActivity::class.java)
            // The helper puts the selected play list's details on the intent before it starts.
            onListSelectedIntent(playListInfoItem, intent)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            fragmentView.context.startActivity(intent)
        }

        // Uses the same guard order as adding a book: offline shows a toast, no account email
        // opens AccountActivity, and only then is CreateListActivity opened.
        override fun createListSelected() {

            val networkStatus = SessionManagerHelper.getInstance().networkLiveData.value == false
            if (networkStatus) {
                Toast.makeText(
                    fragmentView.context,
                    fragmentView.context.resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            val accountEmail = UserAccountPrefsHelper.getInstance(fragmentView.context).emailFromAccount
            if (accountEmail.isNullOrEmpty()) {
                fragmentView.context.let {
                    val intent = Intent(it, AccountActivity::class.java)
                    createListAccountIntent(intent)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(intent)
                }
                return
            }

            fragmentView.context.let {
                val intent = Intent(it, CreateListActivity::class.java)
                createListIntent(intent)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.startActivity(intent)
            }
        }

        // Shown when a play-list search finds nothing.
        override fun showNoResultsMsg() {
            Toast.makeText(
                fragmentView.context,
                resources.getString(R.string.no_results_for_search_text),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Opens the liked-cards pager for a tapped book; nothing starts while the fragment has no
     * context.
     */
    private val likeCardBookClickListener =
     object : OnLikedCardsBookClickListener {
            override fun onBookSelected(booksCardItem: BookCardsItem) {
                val intent = context?.let { Intent(it, LikedCardsViewPagerActivity::class.java) }
                intent?.let {
                    likedCardsBookIntent(booksCardItem,it)
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context?.startActivity(it)
                }
            }
        }


    /**
     * Every emission rebuilds the books tab: a non-empty list is copied into a new ArrayList, and
     * an empty one leads to the suggestions empty state.
     */
    private val liveDataLibraryBooksItems = Observer<List<BooksItem>> { booksItems ->
        if (booksItems.isNotEmpty()) {
            libraryBooksList = ArrayList<BooksItem>(booksItems)
            updateUserLibraryBooks()
        } else {
            libraryBooksList = ArrayList()
            updateUserLibraryBooks()
        }
    }


    /**
     * A true value starts the progress and user sync; false is ignored here and again inside the
     * sync.
     */
    private val updateLibraryLists = Observer<Boolean> {
        if (it) {
            updateBookByLibraryBookProgressWorker(it)
        }
    }

    /**
     * A true value, raised after the library has been written to the database, triggers a reload
     * so the tab shows what was stored.
     */
    private val dataBaseLibraryInsertion = Observer<Boolean> {
        if (it) {
            viewModel.getAllLibraryBooks()
        }
    }

    /**
     * Reloads once progress has been updated after a login.
     */
    private val isProgressUpdatedAfterLoginFromLogin = Observer<Boolean> {
        if (it) {
            viewModel.getAllLibraryBooks()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance keeps its fields across configuration changes while the view, and so
        // every lateinit view and adapter, is rebuilt in onCreateView.
        retainInstance = true
    }

    @SuppressLint("FragmentLiveDataObserve")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.library_fragment_view, container, false)
        fragmentView.findViewById<AppCompatTextView>(R.id.libFragmentTitleView).text = resources.getString(R.string.bottom_nav_library_text)

        this.cardViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        this.viewModel = ViewModelProvider(this).get(LibraryFragViewModel::class.java)
        this.bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        // A new IO scope is created for each view creation.
        coroutineScope = CoroutineScope(Dispatchers.IO)

        fragmentView.findViewById<RecyclerView>(R.id.libraryTabsRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false)
        libraryTabsList = LibraryTabs.values()
        // Variant 0 hides the LISTS tab; onHiddenChanged repeats this filter each time the
        // fragment is shown again.
        if(ExperimentUtils.getExperimentVariantForLists() == 0)
            libraryTabsList = libraryTabsList.filter { it.value != LibraryTabs.LISTS.value }.toTypedArray()
        tabsRecyclerAdapter = LibraryTabsRecyclerAdapter(libraryTabsList, onTabClickListener)
        fragmentView.findViewById<RecyclerView>(R.id.libraryTabsRecyclerView).adapter = tabsRecyclerAdapter

        downlodBooksPreference = PreferenceHelper.customPrefs(
            fragmentView.context,
            UserAccountPrefsHelper.getInstance(fragmentView.context).DOWNLOADED_BOOKS_PREF_NAME
        )

        // The listener object is kept in a field because SharedPreferences holds registered
        // listeners only weakly.
        downlodBooksPreference?.registerOnSharedPreferenceChangeListener(downloadPrefsChangeListner)

        viewModel.booksItemsDataRepositoryLiveData.observe(viewLifecycleOwner, liveDataLibraryBooksItems)
        // First load; its result comes through liveDataLibraryBooksItems once the view has
        // started.
        viewModel.getAllLibraryBooks()
        SessionManagerHelper.getInstance().updateLibraryLists.observe(
            viewLifecycleOwner,
            updateLibraryLists
        )

        SessionManagerHelper.getInstance()
            .dataBaseLibraryInsertion.observe(viewLifecycleOwner, dataBaseLibraryInsertion)

        SessionManagerHelper.getInstance().isProgressUpdatedAfterLoginFromLoginMutable.observe(viewLifecycleOwner, isProgressUpdatedAfterLoginFromLogin)

        // Built from whatever libraryBooksList holds now, which is empty on a first creation and
        // the earlier list on a retained instance.
        libCategoryData = LibraryDataHelper.generateCategoriesWithLibraryFilters(fragmentView.context, libraryBooksList)
        isFirstTimeLogin =  UserAccountPrefsHelper.getInstance(fragmentView.context).getIsNewLogin()
        // The first tick runs as soon as the timer starts, so a new login gets about forty
        // reloads; onFinish clears the stored flag so later view creations do not poll again.
        if(isFirstTimeLogin) {
            // Poll the library every 2 seconds for 80 seconds after a new login
            object: CountDownTimer(80000L, 2000L) {
                override fun onTick(millisUntilFinished: Long) {
                    viewModel.getAllLibraryBooks()
                }

                override fun onFinish() {
                    UserAccountPrefsHelper.getInstance(fragmentView.context).updateIsNewLogin(false)
                }

            }.start()
        }


        cardViewModel.getCardsFromLocal().observe(viewLifecycleOwner, livedataLikedCardObserver)
        // Each row adapter gets its LibraryFilter ordinal, which comes back as the order argument
        // of the item listener and selects the section in the download observer.
        continuedBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilter.CONTINUE.ordinal, onLibraryItemClickListener, onBookClickListener, false)
        getStartedBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilter.GET_STARTED.ordinal, onLibraryItemClickListener, onBookClickListener, false)
        downloadedBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilter.DOWNLOADED.ordinal, onLibraryItemClickListener, onBookClickListener, false)
        finishedBooksAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilter.FINISHED.ordinal, onLibraryItemClickListener, onBookClickListener, false)
        someSuggestionsAdapter = LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.SOME_SUGGESTION.ordinal, onLibraryItemClickListener, onBookClickListener, false)
        // Starts from a copy of whatever liked list is already held, which matters on a retained
        // instance.
        likedCardsTabBooksAdapter = LikedCardsTabRecyclerAdapter(ArrayList(livedatalikedCardsBooksList), likeCardBookClickListener)

        UserAccountPrefsHelper.getInstance(fragmentView.context).likedCardsBooksList

        // The sectioned adapter holds the same row adapter instances that later updates refill.
        librarySectionedAdapter = LibrarySectionedAdapter(
            fragmentView.context,
            libCategoryData,
            continuedBooksAdapter,
            getStartedBooksAdapter,
            downloadedBooksAdapter,
            finishedBooksAdapter,
            someSuggestionsAdapter,
            viewAllClickListener,
            onBookClickListener,
            onLibraryItemClickListener,
            false
        )


        librarySectionedAdapter.updateTotalDataSet(libCategoryData)
        fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).adapter = librarySectionedAdapter
        // Section spacing is added once per view; the liked-card decorations are the only ones
        // removed on tab switches.
        fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).addItemDecoration(LibrarySectionItemDecoration(fragmentView.context))

        // Order -1 matches no section, so in the download observer the suggestions spinner is
        // driven only by the Requesting branch.
        suggestedLibBooksAdapter =
            LibraryItemsRecyclerAdapter(emptyList(), -1, onLibraryItemClickListener, onBookClickListener,  false)

        myPlayListAdapter = PlayListsRecyclerAdapter(emptyList(), PlayListFilter.MY_LISTS.ordinal ,  onListClickListener)
        continuedPlayListAdapter = PlayListsRecyclerAdapter(emptyList(), PlayListFilter.CONTINUE.ordinal, onListClickListener)
        getStartedPlayListAdapter = PlayListsRecyclerAdapter(emptyList(), PlayListFilter.GET_STARTED.ordinal, onListClickListener)
        downloadedPlayListAdapter = PlayListsRecyclerAdapter(emptyList(), PlayListFilter.DOWNLOADED.ordinal ,onListClickListener)
        finishedPlayListAdapter = PlayListsRecyclerAdapter(emptyList(), PlayListFilter.FINISHED.ordinal, onListClickListener)
        // Starts with no sections; updateUserLibraryPlayLists supplies them when the LISTS tab is
        // shown.
        playListsSectionedAdapter = PlayListsSectionedAdapter(fragmentView.context, emptyList() ,  myPlayListAdapter, continuedPlayListAdapter, getStartedPlayListAdapter, downloadedPlayListAdapter, finishedPlayListAdapter, viewAllClickListener, onListClickListener)

        fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).findViewById<AppCompatButton>(R.id.libFilterClear).callOnClick()

        // Each tap toggles the filter panel and sets up its buttons again.
        fragmentView.findViewById<IRAppImageView>(R.id.libFilterBtn).setOnClickListener {
            this.showLibraryFilter()
        }

        fragmentView.findViewById<AppCompatButton>(R.id.createListBtn).setOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 138L)
            onListClickListener.createListSelected()
        }

        return fragmentView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Shows the filter panel when hidden and hides it when shown, then sets up the buttons: Done
     * closes the panel, Clear unchecks six status and sort buttons, and All copies its checked
     * state to the four status buttons beneath it.
     */
    @SuppressLint("FragmentLiveDataObserve")
    private fun showLibraryFilter() {
        val selectedFilter = fragmentView.findViewById<RadioGroup>(R.id.sortBy).findViewById<AppCompatRadioButton>(fragmentView.findViewById<RadioGroup>(R.id.sortBy).checkedRadioButtonId)
        if(fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).visibility == View.VISIBLE) {
            fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).visibility = View.GONE
        }else {
            fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).visibility = View.VISIBLE
        }

        fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).findViewById<AppCompatButton>(R.id.libFilterDone).setOnClickListener {
            fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).visibility = View.GONE
        }

        fragmentView.findViewById<LinearLayout>(R.id.libraryFilterLayout).findViewById<AppCompatButton>(R.id.libFilterClear).setOnClickListener {
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusAll).isChecked = false
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusCompleted).isChecked = false
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusContinue).isChecked = false
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusNotStarted).isChecked = false
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libSortDate).isChecked = false
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libSortProgress).isChecked = false
        }

        fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusAll).setOnCheckedChangeListener { buttonView, isChecked ->
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusCompleted).isChecked = isChecked
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusContinue).isChecked = isChecked
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusNotStarted).isChecked = isChecked
            fragmentView.findViewById<AppCompatRadioButton>(R.id.libStatusDownloaded).isChecked = isChecked
        }
    }

    /**
     * Each time the fragment is shown again, the tab list is recomputed from the experiment
     * variant and both analytics events are logged; any exception in this block is caught and
     * ignored.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden) {
            try {
                libraryTabsList = LibraryTabs.values()
                if(ExperimentUtils.getExperimentVariantForLists() == 0)
                    libraryTabsList = libraryTabsList.filter { it.value != LibraryTabs.LISTS.value }.toTypedArray()

                tabsRecyclerAdapter.updateData(libraryTabsList)
                // With LISTS removed there are two tabs, so a stored position of 2 is moved to 1;
                // for example, a user who left on position 2 comes back on position 1.
                if( (libraryTabsList.size == 2) && (tabsRecyclerAdapter.selectedTabPos == 2) )
                    tabsRecyclerAdapter.selectedTabPos = 1

                AnalyticsUtils.logScreenViewEvent(
                    fragmentView.context,
                    "Library Screen Opened"
                )

                fragmentView.context.let {
                    val event = AnalyticsEvent().apply {
                        eventName = AnalyticsDispatcher.SCREEN_VIEW
                        addEventProperty(
                            AnalyticsDispatcher.SCREEN_NAME,
                            "Library Fragment"

                        )
                        addEventProperty(
                            AnalyticsDispatcher.SCREEN_CLASS,
                            this@LibraryFragment.javaClass.simpleName
                        )
                    }


                    AnalyticsUtils.logFragmentEvents(
                        fragmentView.context,
                        event
                    )
                }
            } catch (e: Exception) {
                e.message
            }
        }
    }

    /**
     * Starts the fetch of the user's play lists as work and watches its WorkInfo; when the work
     * finishes, whether it succeeded, failed or was cancelled, the tab is redrawn if LISTS is
     * still selected.
     */
    private fun syncPlayListData() {

        WorkManager.getInstance(fragmentView.context)
                .getWorkInfoByIdLiveData(viewModel.getListsForUser().id)
                .observe(this) {
                    it.state.name
                    if (it.state.isFinished) {
                        if(tabsRecyclerAdapter.selectedTabPos == LibraryTabs.LISTS.ordinal)
                            updateTabSpecificData()
                    }
                }
    }

    /**
     * When the network is explicitly online and LISTS is selected, a new play-list fetch starts
     * and the tab is redrawn when that work finishes.
     */
    override fun onResume() {
        super.onResume()

        if(SessionManagerHelper.getInstance().networkLiveData.value == true) {
            if(tabsRecyclerAdapter.selectedTabPos == LibraryTabs.LISTS.ordinal) {
                WorkManager.getInstance(fragmentView.context)
                        .getWorkInfoByIdLiveData(viewModel.getListsForUser().id)
                        .observe(this) {
                            it.state.name
                            if (it.state.isFinished) {
                                updateTabSpecificData()
                            }
                        }
            }
        }
    }


    //region suggested lib books action
    @SuppressLint("SetTextI18n")
    private fun showSuggestedBooks() {
        // Fills the empty-library layout with the empty image, message and a horizontal row of
        // suggested books, whose view-all link opens the suggestions screen.
        val resourceId: Int =
            context?.resources?.getIdentifier(
                LIB_EMPTY_IMAGE_RES_NAME,
                "raw",
                context?.packageName
            ) ?: 0
        fragmentView.findViewById<IRAppImageView>(R.id.noBooksImage).loadSvgImage(imageResourceDrawable = resourceId, placeholder = resourceId)
        fragmentView.findViewById<AppCompatTextView>(R.id.noLibBooksMessage).text =
            fragmentView.context.resources.getString(R.string.no_librbary_books_text)
        fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).findViewById<AppCompatTextView>(R.id.categoryTitleView).text =
            fragmentView.context.resources.getString(R.string.library_suggestion_books_title)
        fragmentView.findViewById<LinearLayout>(R.id.categoryItemLayout).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatButton>(R.id.createListBtn).visibility = View.INVISIBLE
        fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter = suggestedLibBooksAdapter
        // Suggested books are taken from the session helper as they are at this moment; the row
        // does not follow later changes.
        suggestedLibBooksAdapter.updateDataSet(SessionManagerHelper.getInstance().suggestedBooks)
        fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).findViewById<RecyclerView>(R.id.categoryRecyclerView).layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL,
            false
        )

        fragmentView.findViewById<AppCompatTextView>(R.id.viewAllTitleView).setOnClickListener {
            onCLickSuggestedBooks()
        }
    }

    /**
     * Opens the section screen for suggestions; the helper puts the details on the intent first.
     */
    private fun onCLickSuggestedBooks() {
        context?.let {
            val intent = Intent(it, SelectedLibSectionActivity::class.java)
            showSuggestedBooksClick(intent)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent)
        }
    }
    //endregion suggested lib books action

    private fun updateBookByLibraryBookProgressWorker(it: Boolean) {
        // Only signed-in users get the sync. The progress work is started and the user is fetched
        // on IO; when that succeeds, its library replaces the stored one, whose insertion reloads
        // the tab. Another reload follows when the work finishes, if INSTAREADS is still selected.
        if (!it) return

        // Only a non-empty stored account email starts any sync.
        val accountEmail = UserAccountPrefsHelper.getInstance(fragmentView.context).emailFromAccount
        if (accountEmail.length > 0) {
            val libraryBooksProgress = viewModel.getLibraryBooksProgress()

            // The user is fetched on IO and the result is handled on the main thread, where a
            // successful response's library is written to the database.
            CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                val result = repository.getUser()
                withContext(Dispatchers.Main) {
                    if (result is IRNetworkResult.Success) {
                        (result.response.body() as? UserAccount)?.library?.let { bookViewModel.updateLibraryDataInDB(it) }
                    }
                }
            }
            // Reloads books when the progress work finishes, but only if INSTAREADS is still
            // selected.
            WorkManager.getInstance(fragmentView.context).getWorkInfoByIdLiveData(libraryBooksProgress.id)
                .observe(this) {
                    it.state.name
                    if (it.state.isFinished) {
                        if(tabsRecyclerAdapter.selectedTabPos == LibraryTabs.INSTAREADS.ordinal) {
                            viewModel.getAllLibraryBooks()
                        }
                    }
                }

            // Play lists are synced only when the LISTS tab is present.
            if(libraryTabsList.contains(LibraryTabs.LISTS)) {
                syncPlayListData()
            }

        }
    }





    /**
     * Removes the header of the first section with the given order; when no section has that
     * order, indexOfFirst returns -1 and nothing happens.
     */
    private fun removeEmptySection(order: Int) {
        val sectionInd = libCategoryData.indexOfFirst { it.order == order }
        if (sectionInd >= 0) {
            librarySectionedAdapter.onItemRemoved(libCategoryData[sectionInd], sectionInd)
        }
    }

    /**
     * Walks from the last index down to 0 so removing an item does not shift ones not yet visited;
     * with grid decorations at 1 and 2, index 2 goes first, then 1.
     */
    private fun removeLikedCardsDecorations(recyclerView: RecyclerView) {
        for (i in recyclerView.itemDecorationCount - 1 downTo 0) {
            if (recyclerView.getItemDecorationAt(i) is LikedCardsGridItemDecoration) {
                recyclerView.removeItemDecorationAt(i)
            }
        }
    }

    /**
     * Replays a click on the selected tab to redraw its content; a position outside
     * libraryTabsList throws inside the try and is ignored.
     */
    fun updateTabSpecificData() {
        try{
            onTabClickListener.onTabClick(tabsRecyclerAdapter.selectedTabPos, libraryTabsList[tabsRecyclerAdapter.selectedTabPos].value)
        }
        catch (e : Exception){
            e.message
        }
    }

    /**
     * libraryBooksList decides between the sectioned view and the empty state, and the sections
     * are built from it.
     */
    fun updateUserLibraryBooks() {

        // Sections are rebuilt from scratch on every call, so patches made earlier to the row
        // adapters are replaced here.
        if (libraryBooksList.isNotEmpty()) {
            libCategoryData = LibraryDataHelper.generateCategoriesWithLibraryFilters(fragmentView.context, libraryBooksList)
            fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility = View.GONE
            fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.VISIBLE

            // Sorted by order so sections show in LibraryFilter order whatever order the helper
            // returned.
            libCategoryData.sortBy { it.order }
            // Sections other than these four keep the data their adapters already have.
            libCategoryData.forEach { categoryItem ->
                when (categoryItem.order) {
                    LibraryFilter.CONTINUE.ordinal -> {
                        continuedBooksAdapter.updateDataSet(categoryItem.books ?: emptyList())
                    }
                    LibraryFilter.DOWNLOADED.ordinal -> {
                        downloadedBooksAdapter.updateDataSet(categoryItem.books ?: emptyList())
                    }
                    LibraryFilter.GET_STARTED.ordinal -> {
                        getStartedBooksAdapter.updateDataSet(categoryItem.books ?: emptyList())
                    }
                    LibraryFilter.FINISHED.ordinal -> {
                        finishedBooksAdapter.updateDataSet(categoryItem.books ?: emptyList())
                    }
                }
            }
            librarySectionedAdapter.updateTotalDataSet(libCategoryData)
            // The sectioned adapter is put back in case another tab left a different adapter on
            // the list.
            fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).adapter = librarySectionedAdapter
        } else {
            // An empty library hides the rows and shows the suggestions empty state.
            fragmentView.findViewById<LinearLayout>(R.id.noLibBooksLayout).visibility = View.VISIBLE
            fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).visibility = View.GONE
            showSuggestedBooks()
        }
    }

    /**
     * Regroups the stored play lists into sections, replacing libCategoryData, and fills each
     * PlayListFilter row adapter from its category; sections other than these five keep their
     * data.
     */
    private fun updateUserLibraryPlayLists() {

        val playLists = UserAccountPrefsHelper.getInstance(fragmentView.context).userPlayLists
        libCategoryData = LibraryDataHelper.generateCategoriesWithPlayListFilters(fragmentView.context,  playLists)
        libCategoryData.sortBy { it.order }

        libCategoryData.forEach { categoryItem ->
            when (categoryItem.order) {
                PlayListFilter.MY_LISTS.ordinal -> {
                    myPlayListAdapter.updateDataSet(categoryItem.playLists ?: emptyList())
                }
                PlayListFilter.CONTINUE.ordinal -> {
                    continuedPlayListAdapter.updateDataSet(categoryItem.playLists ?: emptyList())
                }
                PlayListFilter.GET_STARTED.ordinal -> {
                    getStartedPlayListAdapter.updateDataSet(categoryItem.playLists ?: emptyList())
                }
                PlayListFilter.DOWNLOADED.ordinal -> {
                    downloadedPlayListAdapter.updateDataSet( categoryItem.playLists ?: emptyList())
                }

                PlayListFilter.FINISHED.ordinal -> {
                        finishedPlayListAdapter.updateDataSet(categoryItem.playLists ?: emptyList())
                    }
            }
        }
        // Installs the play-list adapter before giving it the new sections.
        fragmentView.findViewById<RecyclerView>(R.id.libraryBooksRecyclerView).adapter = playListsSectionedAdapter
        playListsSectionedAdapter.updateTotalDataSet(libCategoryData)
    }


    /**
     * Mode 1 gives white backgrounds with a black title, and any other mode gives black
     * backgrounds with a white title; the library is then reloaded and all rows are redrawn so
     * they pick up the colours.
     */
    override fun onDayNightApplied(mode: Int) {
        if (mode == 1) {
            fragmentView.findViewById<LinearLayout>(R.id.libfragcontainer).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            fragmentView.findViewById<LinearLayout>(R.id.lib_frag_container_2).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
            fragmentView.findViewById<AppCompatTextView>(R.id.libFragmentTitleView).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.bg_color_black))
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.libfragcontainer).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            fragmentView.findViewById<LinearLayout>(R.id.lib_frag_container_2).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            fragmentView.findViewById<AppCompatTextView>(R.id.libFragmentTitleView).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite))
        }
        viewModel.getAllLibraryBooks()
        librarySectionedAdapter.notifyDataSetChanged()


    }
}
