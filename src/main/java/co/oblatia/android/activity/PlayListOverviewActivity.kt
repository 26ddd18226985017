/*
 * Shows one playlist: its titles load in pages of 20 through the view model, are sorted and
 * listed, and can be played, read, downloaded, liked, shared or edited from a bottom panel.
 * initGUI wires the screen: it inflates the panel and dialog views, registers the LiveData
 * observers, then shows the downloaded copy of the list or requests the first page. Replies arrive
 * in the observers, which update currentPlayListBooks, offsetLimit and currentPlayListInfoItem and
 * redraw the header icons. Playback and reading both go through getBookData: bookObjectObserver
 * receives the BooksItem and processBookObjectResponse starts audio or opens the reader. Which of
 * the two it does depends on bookActionSource, so that field, isFromPlayAllResume and
 * selectedTitleForMoreOptions must be set before the request whose reply reads them.
 */
package co.oblatia.android.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import co.oblatia.android.R
import co.oblatia.android.adapter.PlayListMoreOptionsRecyclerAdapter
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CurrentPlayListInfo
import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListBooksInfoResponse
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.network.DownloadList
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.MiniConstants
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListCoverImageLayout
import co.oblatia.android.view.IRPlayListTitleCoverLayout
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import com.google.android.exoplayer2.PlaybackParameters
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import timber.log.Timber

// Declares the activity's state fields: list identifiers, sort and panel settings,
// the views and dialogs it shows, the adapters, and the observers and listeners
// that drive the screen.
class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    // View Models
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    /**
     * Request code for AddTitlesActivity. When that screen returns RESULT_OK, onActivityResult
     * clears the loaded titles and fetches the first page again.
     */
    private val ADD_TITLES_REQ_CODE = 1000
    /**
     * Request code for BookOverViewActivity, opened from a title row or a suggested title.
     * RESULT_OK triggers the same reload as ADD_TITLES_REQ_CODE.
     */
    private val BOOK_OVERVIEW_REQ_CODE = 1
    /**
     * Offset of the next page to load. setDataToAdapter sets it to offset + 20 after each page.
     * Reloads and showSuggestedBooksUI put it back to 0, and it is passed into CurrentPlayListInfo
     * when a play queue is built.
     */
    var offsetLimit = 0
    /**
     * Offset of the last page request sent through loadTitles. It blocks a second request for the
     * same offset, and a value of 0 tells listOfBooksObserver to show the full-screen loader.
     */
    private var offsetLimitForRequest = 0
    /**
     * True when the last page held exactly 20 titles, so a further page may exist. For example, 20
     * titles give true and 7 give false. An empty page shows the suggested titles only while this
     * is false.
     */
    var hasNextSetOfData = false
    /**
     * ACTION_READ and ACTION_LISTEN are the two values of bookActionSource. They decide which path
     * processBookObjectResponse takes.
     */
    private var ACTION_READ = 1
    private val ACTION_LISTEN = 2
    /**
     * Set in initGUI, either from the "list_name" JSON extra or from the share extras. Every
     * method that reads it needs one of those paths to have run first, because reading a lateinit
     * property before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var currentPlayListInfoItem: PlayListInfoItem
    /**
     * The last BooksItem that passed processBookObjectResponse's checks. onReadClicked reuses it
     * when the same title is tapped again, so no second request is sent.
     */
    private var selectedBookObj: BooksItem? = null
    /**
     * Sort option values. selectedSortOption holds one of them, or -1 once setDataToAdapter has
     * applied a sort.
     */
    private var SORT_DURATION = 1
    private val SORT_LAST_ADDED = 2
    private val SORT_PROGRESS = 3
    /**
     * The titles loaded so far, in display order. It is always replaced with a new list, never
     * changed in place, so any reference taken earlier keeps its old contents.
     */
    private var currentPlayListBooks: List<ListTitleInfo> = ArrayList()
    /**
     * Starts as SORT_LAST_ADDED, so the first page is ordered by update time. setDataToAdapter
     * sets it to -1 afterwards, so later pages are appended in server order until a sort option is
     * chosen again.
     */
    private var selectedSortOption = SORT_LAST_ADDED
    /**
     * Set by the click handlers before getBookData is called. processBookObjectResponse reads it
     * when the reply arrives, which is why it must be assigned first.
     */
    private var bookActionSource: Int = ACTION_READ
    /**
     * The id of the list shown. It stays 0 until initGUI reads it from the intent, and it keys
     * every preference, download and progress lookup here.
     */
    private var currentListId = 0L
    /**
     * Panel kinds passed to showBottomPanelView. BOTTOM_PANEL_FOR_LIST is declared further down
     * with value 0.
     */
    private val BOTTOM_PANEL_FOR_USER_LIST = 1
    private val BOTTOM_PANEL_FOR_TITLE = 2
    private lateinit var titleItemRecyclerAdapter: PlaylistTitleItemRecyclerAdapter
    private lateinit var suggestedBooksAdapter: SuggestedBooksForListAdapter
    private lateinit var playListMoreOptionsRecyclerAdapter: PlayListMoreOptionsRecyclerAdapter
    /**
     * One panel view, inflated once and added to listScreenBottomPanelVew in initGUI.
     * showBottomPanelView and the sort submenu only change its header and option rows.
     */
    private lateinit var moreOptionsView: View
    /**
     * The start-again / resume dialog body, reused every time. showPlaylistProgressAlertDialog
     * detaches it from its previous dialog before handing it to a new one.
     */
    private lateinit var listProgressAlertDialogView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Adapter position of the title whose options panel was opened. removeTitleObserver uses it to
     * remove that row. It is -1 until a title's options are opened.
     */
    private var selectedTitleMoreOptPos = -1
    /**
     * One reference shared by the loading spinner, the error dialog, the private-list alert, the
     * progress dialog and the clear-progress prompt. Each new dialog overwrites it, so
     * showLoadingDialog(false) dismisses whichever of these is current.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * The title chosen in the options panel, rebuilt from its ListTitleInfo. Share, remove,
     * add-to-list and removeTitleObserver all read it.
     */
    private var selectedTitleForMoreOptions: BooksItem? = null

    private lateinit var playStoreDialogView: View
    /**
     * Created by showLoginPlayStoreDialog. The skip button and loadSkuLiveDataObserver only hide
     * it.
     */
    private var playStoreLoginDialog: AlertDialog? = null
    private lateinit var privateListAlertDialogView: View
    private lateinit var genericLoadingView: View
    /**
     * Cleared by the start-again button and set by the resume button. processBookObjectResponse
     * seeks to the saved position only when !isFromPlayAllAudio || isFromPlayAllResume.
     */
    private var isFromPlayAllResume = true
    /**
     * Passed to updateMediaSources and used in the seek condition in processBookObjectResponse.
     * The play-all and audio-click paths set it to true.
     */
    private var isFromPlayAllAudio = true
    /**
     * Cached network state. initGUI seeds it from networkLiveData and networkObserver keeps it
     * current. Most actions check it before making a request.
     */
    private var isConnectedToNetwork = true
    /**
     * Panel kind for a list the user does not own.
     */
    private var BOTTOM_PANEL_FOR_LIST=0

    // Observers
    private val addToListObserver = Observer<IRNetworkResult> { addToListObserver(it) }
    /**
     * Each observer is kept in a field so that the same instance is passed to observe. The
     * companion-object helpers receive the activity as an explicit parameter.
     */
    private val bookObjectObserver = Observer<IRNetworkResult> { bookObjectObserver(it) }
    /**
     * Registered only when the play store dialog's retry is tapped. loadSkuLiveDataObserver
     * removes it again after a true value.
     */
    private val loadSkuLiveData = Observer<Boolean> { loadSkuLiveDataObserver(it) }
    private val downloadListObserver = Observer<HashMap<Long, DownloadList>> { downloadListObserver(it) }
    private val networkObserver = Observer<Boolean> { networkObserver(this, it) }
    private val removeTitleObserver = Observer<Boolean> { removeTitleObserver(this, it) }
    private val removeListObserver = Observer<Boolean> { removeListObserver(this, it) }
    private val likeUnlikeObserver = Observer<Boolean> { likeUnlikeObserver(this, it) }

    private val onTitleClickListener = object : PlaylistTitleItemRecyclerAdapter.OnTitleClickListener {
        // Builds a play queue of all loaded titles, reconciles and then resets the saved list
        // progress, and requests the tapped title's BooksItem. bookObjectObserver then plays it
        // through the ACTION_LISTEN path.
        override fun onAudioClicked(title: ListTitleInfo, isPlayAll: Boolean) {
            isFromPlayAllAudio = true
            bookActionSource = ACTION_LISTEN
            // With no loaded titles it returns before the player's playlist or the saved progress
            // is touched.
            if (currentPlayListBooks.isEmpty()) {
                return
            }
            run {
                // The LinkedHashMap keeps the display order of the titles. Each value stays null
                // until that title's BooksItem has been fetched.
                val audioUrlMap: LinkedHashMap<String, BooksItem?> =
                    LinkedHashMap()
                for (currentPlayListBook in currentPlayListBooks) {
                    audioUrlMap[currentPlayListBook.objectId] = null
                }
                // Replaces whatever playlist the shared audio player held. The current offsetLimit
                // goes with it.
                audioPlayerHelper.currentPlayListInfo =
                    CurrentPlayListInfo(
                        currentListId,
                        currentPlayListInfoItem,
                        LinkedHashMap(),
                        offsetLimit,
                        audioUrlMap
                    )
            }
            isFromPlayAllAudio = true
            bookActionSource = ACTION_LISTEN
            val playListProgress: PlayListProgress? =
                userPrefsHelper.getProgressForPlayList(
                    currentListId
                )
            // Reconciliation runs only when some progress is saved, meaning playListProgress is
            // above 0.
            if ((playListProgress?.playListProgress
                    ?: 0.0f) > 0.0f
            ) {
                var isProgressItemAvailable = false
                // The saved progress is kept as it is when its totalAudioDuration equals the
                // list's current totalTitlesAudioTime. Otherwise getPreviousBooksProgress
                // recomputes it against the new total.
                if (playListProgress != null) {
                    isProgressItemAvailable =
                        playListProgress.totalAudioDuration == currentPlayListInfoItem.totalTitlesAudioTime
                }
                if (!isProgressItemAvailable) {
                    val previousBooksProgress =
                        audioPlayerHelper.getPreviousBooksProgress(
                            playListProgress,
                            currentPlayListInfoItem.totalTitlesAudioTime
                        )
                    // If no progress object existed, the safe call skips the assignment and a new
                    // PlayListProgress for this list is stored instead.
                    playListProgress?.playListProgress = previousBooksProgress
                    userPrefsHelper.updatePlayListProgress(
                        currentListId,
                        playListProgress ?: PlayListProgress(currentListId),
                        false
                    )
                }
            }
            userPrefsHelper.getProgressForPlayList(
                currentListId
            )
            // Stores a new PlayListProgress after the reconciliation above, passing true where the
            // earlier call passed false. The value written just before it is therefore replaced.
            userPrefsHelper.updatePlayListProgress(
                currentListId,
                PlayListProgress(currentListId),
                true
            )
            val bookObjectId = title.objectId
            // Marks the tapped title as being requested in makingReqForBookItems. Nothing is
            // marked when the player has no playlist or that map is null.
            audioPlayerHelper.currentPlayListInfo?.let { playListInfo ->
                playListInfo.makingReqForBookItems?.let {
                    it.put(bookObjectId, true)
                }
            }
            // The reply goes to bookObjectObserver, which calls processBookObjectResponse.
            playListOverviewViewModel.getBookData(bookObjectId)
        }

        override fun onReadClicked(title: ListTitleInfo) {
            bookActionSource = ACTION_READ
            // A repeat tap on the title already fetched goes straight to
            // processBookObjectResponse. Any other title is requested again.
            if (selectedBookObj?.objectId == title.objectId) {
                processBookObjectResponse(selectedBookObj)
            } else {
                playListOverviewViewModel.getBookData(title.objectId)
            }
        }

        // Rebuilds a BooksItem from the row's fields, using "" for a missing thumbnail, and opens
        // BookOverViewActivity. A RESULT_OK from that screen reloads the list through
        // onActivityResult.
        override fun onTitleClicked(listTitleInfo: ListTitleInfo) {
            val titleObjectId = listTitleInfo.objectId
            val titleBookId = listTitleInfo.bookId
            val titleName = listTitleInfo.title
            val titlePhotoUrl = listTitleInfo.thumbnailUrl
            val titleHeaderText = listTitleInfo.authorName
            val titleSummaryType = listTitleInfo.summaryType
            val titleBookInfo: BooksItem = BooksItem(
                authorName = titleHeaderText,
                summaryType = titleSummaryType,
                title = titleName,
                objectId = titleObjectId,
                bookId = titleBookId,
                thumbnailUrl = titlePhotoUrl ?: ""
            )
            // The book reaches the next screen through the SessionManagerHelper singleton, not as
            // an extra.
            SessionManagerHelper.getInstance().intentExtraBookObj = titleBookInfo
            val intent = Intent(this@PlayListOverviewActivity, BookOverViewActivity::class.java)
            intent.putExtra("extra_source", "Suggested Titles")
            intent.putExtraJson<Any>("list_name", currentPlayListInfoItem)
            intent.putExtra("Play list", true)
            // Ownership is computed at the moment of the click, from the logged-in account and the
            // list's loginId.
            intent.putExtra("is_owner_of_list", isOwnerOfTheList())
            startActivityForResult(intent, BOOK_OVERVIEW_REQ_CODE)
        }

        // Remembers the title and its position for the panel actions and for removeTitleObserver,
        // then opens the panel with the title option set.
        override fun onTitleMoreOptionsClicked(listTitleInfo: ListTitleInfo, position: Int) {
            val titleObjectId = listTitleInfo.objectId
            val titleBookId = listTitleInfo.bookId
            val titleName = listTitleInfo.title
            val titlePhotoUrl = listTitleInfo.thumbnailUrl
            val titleHeaderText = listTitleInfo.authorName
            val titleSummaryType = listTitleInfo.summaryType
            selectedTitleForMoreOptions = BooksItem(
                authorName = titleHeaderText,
                summaryType = titleSummaryType,
                title = titleName,
                objectId = titleObjectId,
                bookId = titleBookId,
                thumbnailUrl = titlePhotoUrl ?: ""
            )
            selectedTitleMoreOptPos = position
            showBottomPanelView(BOTTOM_PANEL_FOR_TITLE, listTitleInfo)
        }
    }

    private val onMoreOptionClickListener =
        object : PlayListMoreOptionsRecyclerAdapter.OnMoreOptionItemClickListener {
            // Options are matched by comparing the tapped text with string resources. A label in
            // the option arrays that matches none of them does nothing except close the panel.
            override fun onOptionSelected(title: String) {
                // Every option closes the panel afterwards, except the sort entry, which keeps it
                // open to show the sort submenu.
                var isMainMenuFlow = true
                // When offline, every option is refused, including search and sort, before any
                // label is matched.
                if (!isConnectedToNetwork) {
                    Toast.makeText(
                        this@PlayListOverviewActivity,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                if (title == resources.getString(R.string.add_titles_text_view)) {
                    val titleIntent = Intent(
                        this@PlayListOverviewActivity,
                        AddTitlesActivity::class.java
                    )
                    // The list travels as JSON under "list_name". A RESULT_OK from
                    // AddTitlesActivity reloads the titles.
                    titleIntent.putExtraJson<Any>("list_name", currentPlayListInfoItem)
                    startActivityForResult(titleIntent, ADD_TITLES_REQ_CODE)
                } else {
                    if (title == resources.getString(R.string.delete_list_text)) {
                        // A list cannot be deleted while the player is playing and the player's
                        // playlist id equals this list's id.
                        if (audioPlayerHelper.isPlaying && currentListId == audioPlayerHelper.currentPlayListInfo?.currentListId) {
                            Toast.makeText(
                                this@PlayListOverviewActivity,
                                "Current playing list cannot be deleted",
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        // On success, removeListObserver finishes this activity.
                        playListOverviewViewModel.removePlayList(
                            listId = currentListId,
                            currentPlayListInfoItem = currentPlayListInfoItem
                        )
                    } else {
                        // Both add-to-list labels open the same flow through
                        // moveAddToListActivity.
                        if (title == resources.getString(R.string.add_to_another_list_text_view)) {
                            moveAddToListActivity()
                        } else if (title == resources.getString(R.string.add_to_list_text_view)) {
                            moveAddToListActivity()
                        } else if (title == resources.getString(R.string.share_title_text)) {
                            // Share does nothing when no title has been selected.
                            if (selectedTitleForMoreOptions != null) {
                                ShareUtils.shareBook(
                                    this@PlayListOverviewActivity,
                                    selectedTitleForMoreOptions!!
                                )
                            }
                        } else if (title == resources.getString(R.string.delete_from_the_list_text)) {
                            // With no selected title, bookId 0 and an empty object id are sent.
                            // The result reaches removeTitleObserver.
                            playListOverviewViewModel.removeBookFromPlayList(
                                selectedTitleForMoreOptions?.bookId ?: 0,
                                selectedTitleForMoreOptions?.objectId ?: "",
                                currentListId
                            )
                        } else if (title == resources.getString(R.string.delete_from_user_list_text)) {
                            // Same playing-list guard as delete. Removing a list from the user's
                            // lists is sent as an unlike through
                            // updateListLikeUnlikeStatus(false).
                            if (audioPlayerHelper.isPlaying && currentListId == audioPlayerHelper.currentPlayListInfo?.currentListId) {
                                Toast.makeText(
                                    this@PlayListOverviewActivity,
                                    "Current playing list cannot be deleted",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }
                            playListOverviewViewModel.updateListLikeUnlikeStatus(
                                currentPlayListInfoItem,
                                false,
                                currentPlayListInfoItem.listId
                            )
                        } else if (title == resources.getString(R.string.search_in_the_list_text)) {
                            // Passing true shows the search bar in place of the header.
                            updateSearchViewForPlaylistTitles(true)
                        } else {
                            if (title == resources.getString(R.string.sort_the_list_text)) {
                                // Sorting needs loaded titles and a bookCount above 0.
                                if (currentPlayListBooks.isEmpty() || currentPlayListInfoItem.bookCount <= 0) {
                                    Toast.makeText(
                                        this@PlayListOverviewActivity,
                                        resources.getString(R.string.no_titles_toast_msg),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    return
                                }
                                val playListProgress =
                                    UserAccountPrefsHelper.getInstance(
                                        this@PlayListOverviewActivity
                                    )
                                        .getProgressForPlayList(currentListId)
                                // Progress strictly between 0 and 1 asks to clear the progress
                                // first; OK stores a new PlayListProgress. Either button returns
                                // without showing the sort submenu, so the user taps sort again.
                                // For example, 0.4 shows the prompt, while 0 or 1.0 go straight to
                                // the submenu.
                                if ((playListProgress?.playListProgress
                                        ?: 0.0f) > 0.0f && (playListProgress?.playListProgress
                                        ?: 0.0f) < 1.0f
                                ) {
                                    loadingDialog =
                                        AlertDialog.Builder(this@PlayListOverviewActivity)
                                            .setMessage(resources.getString(R.string.progress_clear_alert_dialog_txt))
                                            .setPositiveButton(
                                                android.R.string.ok
                                            ) { dialog, which ->
                                                UserAccountPrefsHelper.getInstance(
                                                    this@PlayListOverviewActivity
                                                )
                                                    .updatePlayListProgress(
                                                        currentListId,
                                                        PlayListProgress(currentListId),
                                                        true
                                                    )
                                                dialog.dismiss()
                                            }
                                            .setNegativeButton(
                                                android.R.string.cancel
                                            ) { dialog, which -> dialog.dismiss() }
                                            .show()
                                    return
                                }
                                // Switches the same panel to the submenu: the main header is
                                // hidden, the sub header shows the option's label, and the rows
                                // become the sort options with no icons.
                                moreOptionsView.findViewById<LinearLayout>(R.id.moreOptionsHeaderLayout).visibility =
                                    View.GONE
                                moreOptionsView.findViewById<RelativeLayout>(R.id.subOptionsHeaderLayout).visibility =
                                    View.VISIBLE
                                moreOptionsView.findViewById<AppCompatTextView>(R.id.subOptionsHeader).text =
                                    title
                                playListMoreOptionsRecyclerAdapter.updateDataSet(
                                    resources.getStringArray(R.array.sort_list_options),
                                    null
                                )
                                // Keeps the panel open so that a sort option can be picked next.
                                isMainMenuFlow = false
                            } else {
                                if (title == resources.getString(R.string.mark_as_finished_state_text)) {
                                    // A user who is not logged in is sent to AccountActivity.
                                    // Otherwise the current finished flag from preferences is
                                    // passed to the view model with the list.
                                    if (UserAccountPrefsHelper.getInstance(this@PlayListOverviewActivity).emailFromAccount.isEmpty()) {
                                        val loginIntent = Intent(
                                            this@PlayListOverviewActivity,
                                            AccountActivity::class.java
                                        )
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivityForResult(loginIntent, -1, null)
                                    } else {
                                        val finishedState: Boolean =
                                            UserAccountPrefsHelper.getInstance(
                                                this@PlayListOverviewActivity
                                            ).isListMarkedAsFinished(
                                                currentListId
                                            )
                                        playListOverviewViewModel.updateMarkAsFinishedForList(
                                            currentListId,
                                            currentPlayListInfoItem,
                                            finishedState
                                        )
                                    }
                                } else if (title == resources.getString(R.string.sort_by_duration)) {
                                    // Records the chosen sort. When only some titles are loaded,
                                    // all bookCount titles are fetched from offset 0 so that the
                                    // sort covers the whole list. For example, bookCount 45 with
                                    // 20 loaded fetches 45 at offset 0. The reply reaches
                                    // setDataToAdapter through listOfBooksObserver.
                                    selectedSortOption = SORT_DURATION
                                    if (currentPlayListInfoItem.bookCount != currentPlayListBooks.size) {
                                        playListOverviewViewModel.fetchBooksForList(
                                            currentListId,
                                            currentPlayListInfoItem.bookCount,
                                            0
                                        )
                                    } else {
                                        // When every title is already loaded, the current list is
                                        // re-sorted without a request.
                                        setDataToAdapter(currentPlayListBooks, 0)
                                    }
                                } else if (title == resources.getString(R.string.sort_by_updated)) {
                                    // Same flow as duration, sorted by the newest update time.
                                    selectedSortOption = SORT_LAST_ADDED
                                    if (currentPlayListInfoItem.bookCount != currentPlayListBooks.size) {
                                        playListOverviewViewModel.fetchBooksForList(
                                            currentListId,
                                            currentPlayListInfoItem.bookCount,
                                            0
                                        )
                                    } else {
                                        setDataToAdapter(currentPlayListBooks, 0)
                                    }
                                } else if (title == resources.getString(R.string.sort_by_progress)) {
                                    // Same flow, sorted by the larger of read and listen progress.
                                    selectedSortOption = SORT_PROGRESS
                                    if (currentPlayListInfoItem.bookCount != currentPlayListBooks.size) {
                                        playListOverviewViewModel.fetchBooksForList(
                                            currentListId,
                                            currentPlayListInfoItem.bookCount,
                                            0
                                        )
                                    } else {
                                        setDataToAdapter(currentPlayListBooks, 0)
                                    }
                                }
                            }
                        }
                    }
                }
                if (isMainMenuFlow) {
                    hideBottomSheetPanel()
                }
            }
        }

    private val onSuggestedTitleClickListener =
        object :
            SuggestedBooksForListAdapter.OnSuggestedTitleClickListener {
            override fun onTitleAdded(booksItem: BooksItem, position: Int) {
                // The result reaches addToListObserver, which refreshes the list and shows the new
                // title.
                playListOverviewViewModel.addBookToPlayList(
                    booksItem.bookId,
                    booksItem.objectId,
                    booksItem.title,
                    booksItem.authorName,
                    currentPlayListInfoItem.listName,
                    currentPlayListInfoItem.listOwnerName,
                    currentPlayListInfoItem.listId
                )
                // Adding from a search result closes the search bar and clears its query.
                if (findViewById<RelativeLayout>(R.id.searchInListLayout).visibility == View.VISIBLE) {
                    updateSearchViewForPlaylistTitles(false)
                }
            }

            override fun onSuggestedTitleViewed(booksItem: BooksItem, position: Int) {
                // Same hand-off as onTitleClicked, with the suggested BooksItem passed unchanged.
                SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
                val intent = Intent(this@PlayListOverviewActivity, BookOverViewActivity::class.java)
                intent.putExtra("extra_source", "Suggested Titles")
                intent.putExtraJson<Any>("list_name", currentPlayListInfoItem)
                intent.putExtra("is_owner_of_list", isOwnerOfTheList())
                startActivityForResult(intent, BOOK_OVERVIEW_REQ_CODE)
            }
        }

    /**
     * A user who is not logged in goes to AccountActivity. Otherwise AddToPlayListActivity opens
     * with the selected title, both in the SessionManagerHelper singleton and as extras. A null
     * selection sends null extras.
     */
    private fun moveAddToListActivity() {
        val userEmail = UserAccountPrefsHelper.getInstance(this).emailFromAccount
        if (userEmail.isEmpty()) {
            val accountActivityIntentSetup: Intent.() -> Unit = {}
            val intent = Intent(this, AccountActivity::class.java).apply(accountActivityIntentSetup)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A negative request code means no result is delivered back to onActivityResult.
            startActivityForResult(intent, -1, null)
        }else {
            val addIntentSetup: Intent.() -> Unit = {
                SessionManagerHelper.getInstance().intentExtraBookObj = selectedTitleForMoreOptions

                putExtra("extra_book_id", selectedTitleForMoreOptions?.bookId)
                putExtra("object_id", selectedTitleForMoreOptions?.objectId)
                putExtra("title", selectedTitleForMoreOptions?.title)
                putExtra("author", selectedTitleForMoreOptions?.authorName)

            }
            val addIntent = Intent(this, AddToPlayListActivity::class.java).apply(addIntentSetup)
            addIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(addIntent, -1, null)
        }

    }

    /**
     * True shows the search bar in place of the header. False clears the query and brings the
     * header back.
     */
    private fun updateSearchViewForPlaylistTitles(isTitlesLoadedSuccessfully: Boolean = false) {
        if(isTitlesLoadedSuccessfully) {
            findViewById<RelativeLayout>(R.id.searchInListLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.searchReplacableHeaderLayout).visibility = View.GONE
        } else {
            //close the search view if open
            findViewById<SearchView>(R.id.searchInPlayList).setQuery("", true)
            findViewById<RelativeLayout>(R.id.searchInListLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.searchReplacableHeaderLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Opens the reader for the given book. The book is handed over through
     * audioPlayerHelper.anotherAudioBookItem, which is set inside the apply block before the
     * activity starts.
     */
    private fun launchBookPagesActivity(item: BooksItem) {
        val bookPageIntentSetup: Intent.() -> Unit = {

            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            audioPlayerHelper.anotherAudioBookItem = item
            putExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION, false)
            putExtra("is_from_gap", false)
            putExtra("extra_source", "Suggested Titles")
            putExtra(
                "fragment_id",
                0
            )

        }

        val bookPagesIntent = Intent(this, BookPagesActivity::class.java).apply(
            bookPageIntentSetup
        )

        bookPagesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(bookPagesIntent, -1, null)


    }

    /**
     * RESULT_OK from AddTitlesActivity or BookOverViewActivity clears the loaded titles and
     * fetches the first 20 again. Offset 0 makes setDataToAdapter start a fresh list and
     * listOfBooksObserver show the full-screen loader.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if((requestCode == ADD_TITLES_REQ_CODE || requestCode == BOOK_OVERVIEW_REQ_CODE) && resultCode == Activity.RESULT_OK) {
            //reset the offset limit and fetch the list again
            offsetLimit = 0
            offsetLimitForRequest = 0
            currentPlayListBooks = ArrayList()
            playListOverviewViewModel.fetchBooksForList(currentListId, 20, offsetLimit)
        }

        super.onActivityResult(requestCode, resultCode, data)

    }

    private fun addToListObserver(result: IRNetworkResult) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                // do nothing
            }
            is IRNetworkResult.Success -> {
                if (result.response.isSuccessful) {
                    // A successful add refreshes the list metadata, which arrives in
                    // listResponseObserver, and passes the same reply to
                    // processPlaylistTitlesResponse.
                    playListOverviewViewModel.getUpdatedDataForList(currentListId)
                    processPlaylistTitlesResponse(result)
                } else {
                    // Only a conflict code shows the server's message, and only when that message
                    // is not empty. Other error codes are silent.
                    if (result.response.code() == NetworkConstants.CONFLICT_ERROR_CODE) {
                        val errorMsg = AppUtils.getErrorMessageFromResponse(result.response)
                        if(errorMsg.isNotEmpty()) {
                            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            is IRNetworkResult.Failure -> {
                Toast.makeText(
                    this, this.resources.getString(R.string.oops_error_text),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun bookObjectObserver(result: IRNetworkResult) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {

                // Any reply dismisses the loading dialog. Only a 200 processes the body.
                showLoadingDialog(false)
                if (result.response.code() == 200) {
                    // The safe cast turns a body of any other type into null, which
                    // processBookObjectResponse reports with an error toast.
                    val selectedBookObj = result.response.body() as? BooksItem?
                    processBookObjectResponse(selectedBookObj)

                }
            }
            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
                Toast.makeText(
                    this, this.resources.getString(R.string.oops_error_text),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * With a true value the play store dialog is hidden whatever the billing connection state. All
     * of this activity's observers on loadSkuLiveData are then removed, so each retry reacts to
     * only one result.
     */
    private fun loadSkuLiveDataObserver(isBillingConnectionLoaded: Boolean) {
        if(isBillingConnectionLoaded) {
            if (SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                playStoreLoginDialog?.hide()
            } else {
                playStoreLoginDialog?.hide()
            }
            SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this)
        }
    }

    /**
     * The spinner shows only when progress is requested and BookMoreOptionsHelper has a download
     * job for this list. When progress is off, the icon and its tint follow whether the list is in
     * downloads.
     */
    private fun showProgressImageDrawable(isProgressVisible: Boolean) {

        val downloadListJobRunning = BookMoreOptionsHelper.getInstance(this).downloadListMap.containsKey(currentListId)
        if(isProgressVisible && downloadListJobRunning) {
            findViewById<ProgressBar>(R.id.listDownloadProgress).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).visibility = View.GONE
        } else {

            findViewById<ProgressBar>(R.id.listDownloadProgress).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).visibility = View.VISIBLE
        }

        val isListDownloaded = userPrefsHelper.isListIsInDownloads(currentListId)
        if (!isProgressVisible) {

            val resDrawable = if(isListDownloaded) R.drawable.book_downloaded else R.drawable.book_download
            if(isListDownloaded) {
                findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.login_btn_bg
                    )
                )
            } else {
                findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.header_text_color
                    )
                )
            }
            // The tag holds the drawable resource id now shown, matching what updateIconStates
            // stores.
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).tag = resDrawable
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setImageResource(resDrawable)
        }
    }

    /**
     * Called for every change in the shared download map, so only this list's entry counts. A map
     * without this id shows the idle icon. A null map skips that check and reaches the null
     * branch, which changes nothing.
     */
    private fun downloadListObserver(downloadListMap: HashMap<Long, DownloadList>?) {
        val downloadListState = downloadListMap?.get(currentListId)
        if(downloadListMap?.containsKey(currentListId) == false) {
            showProgressImageDrawable(false)
            return
        }
        when(downloadListState) {
            is DownloadList.Requesting -> {
                showProgressImageDrawable(true)
            }
            is DownloadList.Success<*> -> {
                showProgressImageDrawable(false)
            }
            is DownloadList.Failure -> {
                showProgressImageDrawable(false)
                // Online, a failed download shows the server's message when there is one. Offline,
                // the no-internet toast is shown instead.
                if(isConnectedToNetwork) {
                    downloadListState.errorMessage?.let {
                        if (it.isNotEmpty()) {
                            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                if(!isConnectedToNetwork) {
                    Toast.makeText(
                        this,
                        this.resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
            null -> {}
        }

    }

    /**
     * Receives list metadata. When offline it shows the no-network layout and ignores the reply.
     */
    private val listResponseObserver = Observer<IRNetworkResult> { networkResult ->
        if (!isConnectedToNetwork) {
            findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
            findViewById<View>(R.id.playListLoadingView).visibility = View.GONE
            return@Observer
        }
        when (networkResult) {
            is IRNetworkResult.Requesting -> {

            }
            is IRNetworkResult.Success ->
                if (networkResult.response.isSuccessful) {
                    findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
                    findViewById<View>(R.id.playListLoadingView).visibility = View.GONE
                    // A body of another type, or a reply without list entries, leads to the
                    // suggested-titles view.
                    val responseModel: ListResponseModel? = networkResult.response.body() as? ListResponseModel
                    if (responseModel != null && !responseModel.playListInfo.isNullOrEmpty()) {
                        for (playListInfoItemitem in responseModel.playListInfo) {
                            // Only the entry whose listId equals currentListId replaces
                            // currentPlayListInfoItem.
                            if (playListInfoItemitem.listId == currentListId) {
                                currentPlayListInfoItem = playListInfoItemitem
                                // A list with no titles shows suggestions and updates the icons
                                // here, then returns from the whole observer.
                                if (playListInfoItemitem.bookCount == 0) {
                                    showSuggestedBooksUI()
                                    updateIconStates()
                                    return@Observer
                                }
                                run {
                                    // When the player is playing this list, its copy of the list
                                    // info is replaced too, so both hold the same object.
                                    if (audioPlayerHelper.currentPlayListInfo != null) {
                                        if (audioPlayerHelper.currentPlayListInfo?.currentListId == currentPlayListInfoItem.listId) {
                                            audioPlayerHelper.currentPlayListInfo
                                                ?.playListInfoItem = currentPlayListInfoItem
                                        }
                                    }
                                    // Replaces this list in the saved user lists with the fresh
                                    // copy. Entries with other ids are left unchanged.
                                    userPrefsHelper.updateUserPlayLists(
                                        userPrefsHelper.getUserPlayLists()
                                            .map { if (it.listId == currentListId) playListInfoItemitem else it }
                                    )
                                    // For a downloaded list, an equal updatedAt and bookCount
                                    // means the download is current and the sync icon stays
                                    // hidden. A difference shows the icon and, when titles are
                                    // loaded, updates the download at once;
                                    // updateDownloadedPlaylist then hides the icon again.
                                    if (userPrefsHelper.isListIsInDownloads(currentListId)) {
                                        val playListInfoItem = userPrefsHelper
                                            .getPlayListFromDownloads(currentListId)
                                        if (playListInfoItemitem.updatedAt == playListInfoItem?.updatedAt &&
                                            playListInfoItemitem.bookCount == playListInfoItem.bookCount
                                        ) {
                                            /*When downloaded playlist is having recent data*/
                                            findViewById<AppCompatImageView>(R.id.playListSync)
                                                .visibility = View.GONE
                                        } else {
                                            /*When list is downloaded and having old data then user can refresh it. */
                                            findViewById<AppCompatImageView>(R.id.playListSync)
                                                .visibility = View.VISIBLE
                                            if (currentPlayListBooks != null && !currentPlayListBooks.isNullOrEmpty()) {
                                                currentPlayListInfoItem.listOfTitlesInfo = currentPlayListBooks
                                                updateDownloadedPlaylist()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        showSuggestedBooksUI()
                    }
                    updateIconStates()
                } else if (networkResult.response.code() == NetworkConstants.NOT_FOUND_ERROR_CODE) {
                    var error = AppUtils.getErrorMessageFromResponse(networkResult.response)
                    // An empty server message falls back to a fixed text.
                    if (error.length <= 0) error = "List not found"
                    showErrorDialog(error)
                    findViewById<AppCompatTextView>(R.id.listHeaderTitle).visibility =
                        View.GONE
                    // The title header is hidden and the main button stops responding to clicks,
                    // while the dialog's OK leaves the screen.
                    findViewById<AppCompatButton>(R.id.addTitlesBtnView).isClickable = false
                }
            is IRNetworkResult.Failure -> {

            }
        }
    }

    /**
     * Shows the private-list alert once per list: only when no preference is stored for this list
     * and its listTypeStatus equals "private", ignoring case. The OK button stores the preference,
     * so the alert is not shown again.
     */
    private fun checkForPrivateListAlertPref() {
        val isPrivateListPrefExists = UserAccountPrefsHelper.getInstance(this)
            .getPrivateListAlertPref(currentListId)
        if (isPrivateListPrefExists.isNullOrEmpty() && (currentPlayListInfoItem
                .listTypeStatus.equals("private", ignoreCase = true))
        ) {
            // If another dialog held in loadingDialog is showing, the alert is skipped, not
            // queued.
            if (loadingDialog?.isShowing == true) {
                return
            }
            val guideLinesTxtMsg = resources.getString(R.string.community_guide_lines_text_msg)
            AppUtils.makeLinkSpan(
                guideLinesTxtMsg,
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        val intent =
                            Intent(this@PlayListOverviewActivity, IRWebViewActivity::class.java)
                        GuideLinesFaqIntent(intent)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivityForResult(intent, -1, null)
                    }
                })
            val privateListAlertMsg = resources
                .getString(R.string.private_list_alert_msg)
            val privateListAlertMessage = SpannableString(privateListAlertMsg)
            privateListAlertDialogView.findViewById<AppCompatTextView>(R.id.dialogMsgView)
                .text = privateListAlertMessage
            // Makes any links in the message text clickable through BetterLinkMovementMethod.
            BetterLinkMovementMethod
                .linkify(Linkify.ALL, privateListAlertDialogView.findViewById<AppCompatTextView>(R.id.dialogMsgView))
            privateListAlertDialogView.findViewById<AppCompatButton>(R.id.okBtn)
                .setOnClickListener {
                    UserAccountPrefsHelper.getInstance(this).updatePrivateListAlertPref(
                        currentListId,
                        currentPlayListInfoItem.listTypeStatus,
                        false
                    )
                    loadingDialog?.dismiss()
                }

            // The reused view is detached first. Adding a view that already has a parent throws
            // IllegalStateException.
            if (privateListAlertDialogView.parent != null) {
                (privateListAlertDialogView.parent as ViewGroup)
                    .removeView(privateListAlertDialogView)
            }
            // Not cancelable, so only the OK button closes the alert.
            loadingDialog = AlertDialog.Builder(this)
                .setView(privateListAlertDialogView)
                .setCancelable(false)
                .show()
        }
    }


    /**
     * Skipped while another dialog in loadingDialog is showing. OK removes this list from
     * downloads if it is there, then runs onBackPressed.
     */
    private fun showErrorDialog(error: String) {
        if (loadingDialog?.isShowing == true) {
            return
        }
        loadingDialog = AlertDialog.Builder(this).setMessage(error)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                if (UserAccountPrefsHelper.getInstance(this)
                        .isListIsInDownloads(currentListId)
                ) {
                    UserAccountPrefsHelper.getInstance(this).removePlayListFromDownloads(
                        currentListId,
                        ArrayList()
                    )
                }
                onBackPressed()
                dialog.dismiss()
            }.show()
    }

    /**
     * Brings the downloaded copy in line with the list's current bookObjectIds. For example, a
     * download of {A,B,C} and a list of {B,C,D} removes A from the download and starts downloading
     * D.
     */
    private fun updateDownloadedPlaylist() {
        val playListInfoItem =
            userPrefsHelper.getPlayListFromDownloads(currentListId)
        // Maps each downloaded title's object id to its bookId. Ids removed below are left out of
        // the comparison that follows.
        val objectIdWithBookIds: MutableMap<String, Long?> = HashMap()
        findViewById<AppCompatImageView>(R.id.playListSync).visibility = View.GONE

        if (playListInfoItem != null && playListInfoItem.listOfTitlesInfo != null) {
            for (titleInfo in playListInfoItem.listOfTitlesInfo!!) {
                objectIdWithBookIds[titleInfo.objectId] = titleInfo.bookId
            }
        }
        if (playListInfoItem?.listOfTitlesInfo != null) {
            for (titleInfo in playListInfoItem.listOfTitlesInfo!!) {
                if (!currentPlayListInfoItem.bookObjectIds.contains(titleInfo.objectId)) {
                    UserAccountPrefsHelper.getInstance(this)
                        .removeTitleFromDownloadedList(
                            currentListId,
                            titleInfo.bookId,
                            currentPlayListInfoItem
                        )
                    objectIdWithBookIds.remove(titleInfo.objectId)
                }
            }
        }
        //it contains missing items  from already having items.
        val newBooksForDownloadingList: MutableList<String> = ArrayList()

        // Collects ids in the list that the download does not have yet. Nothing is started when
        // none are found.
        for (objectId in currentPlayListInfoItem.bookObjectIds) {
            if (!objectIdWithBookIds.containsKey(objectId)) {
                newBooksForDownloadingList.add(objectId)
            }
        }
        if (newBooksForDownloadingList.size > 0) {
            BookMoreOptionsHelper.getInstance(this@PlayListOverviewActivity).downloadPlayList(
                currentListId,
                currentPlayListInfoItem,
                newBooksForDownloadingList
            )
        }
    }

    /**
     * Guards first: a null book gives an error toast, and a book that is offline and not
     * downloaded gives the no-internet toast. It then caches the book and takes the listen or read
     * path.
     */
    private fun processBookObjectResponse(selectedBookObj: BooksItem?) {
        if (selectedBookObj == null) {
            Toast.makeText(this,resources.getString(R.string.oops_error_text),Toast.LENGTH_SHORT).show()
            return
        }
        val isBookDownloaded = userPrefsHelper.isBookInDownloads(selectedBookObj.objectId)
        if(!isConnectedToNetwork && !isBookDownloaded){
            Toast.makeText(this,resources.getString(R.string.no_internet_taost_message),Toast.LENGTH_SHORT).show()
            return
        }
        this.selectedBookObj = selectedBookObj
        // Any source other than ACTION_LISTEN takes the read path.
        if(bookActionSource == ACTION_LISTEN){
            if(AppUtils.canAccessListen(this,selectedBookObj)){
                // Playing or reading a title from a list the user has not liked likes it, but only
                // for a logged-in user.
                if(!currentPlayListInfoItem.likeStatus && isLoggedInUser()){
                    playListOverviewViewModel.updateListLikeUnlikeStatus(currentPlayListInfoItem,true,currentPlayListInfoItem.listId)
                }
                // A book with no audio items shows a "Loading Content.." snackbar and does not
                // start playing.
                if (!selectedBookObj.audio.isNullOrEmpty()){
                    AnalyticsUtils.logAudioScreenEvent(this,selectedBookObj,false,"PlayList")
                    audioPlayerHelper.currentPlayListInfo?.audioBooksQueueMap?.put(selectedBookObj.objectId,selectedBookObj)
                    audioPlayerHelper.currentAudioBookItem = selectedBookObj
                    audioPlayerHelper.updateMediaSources(selectedBookObj,selectedBookObj.audio, isFromPlayAllAudio)

                    // Defaults to the first audio item at position 0. Saved progress may change
                    // both values below.
                    var audioContentId = selectedBookObj.audio[0].objectId
                    var audioContentPlayingDuration: Long = 0
                    val bookProgressItem = userPrefsHelper.getProgressForLibBook(selectedBookObj.objectId)

                    // With a saved last content id, playback resumes there at lastDuration.
                    // Without one, the content id is derived from the rounded listenProgress and
                    // stored with duration 0.
                    if (bookProgressItem != null){
                        if (bookProgressItem.bookLastListenContentId.isNotEmpty()){
                            audioContentId = bookProgressItem.bookLastListenContentId
                            audioContentPlayingDuration = bookProgressItem.lastDuration
                        }else{
                            audioContentId = AppUtils.getListenContentId(selectedBookObj,bookProgressItem.listenProgress.roundToInt())
                            UserAccountPrefsHelper.getInstance(this).updateProgressForBook(selectedBookObj.objectId,0f,bookProgressItem.listenProgress, "Listened","",audioContentId,0,0,hashMapOf())
                        }
                    }

                    // Applies the reader's saved audio speed to the player before any seek.
                    val playbackParameters = PlaybackParameters(BookTheme.getInstance(this).audioSpeed)
                    audioPlayerHelper.getExoPlayer()?.playbackParameters = playbackParameters
                    var audioItemIndex = 0
                    // Finds the audio item whose id matches the content id and seeks to its index.
                    if(!isFromPlayAllAudio || isFromPlayAllResume){
                        selectedBookObj.audio.forEachIndexed { index, audioItem ->
                            if (audioContentId == audioItem.objectId) {
                                audioItemIndex = index
                                // Resume only when the saved position lies within this item
                                val playingDuration = if (audioItem.duration > audioContentPlayingDuration) audioContentPlayingDuration else 0L
                                // Seconds are converted to milliseconds. For example, a saved 90 s
                                // inside a 300 s item seeks to 90000 ms, while a saved 400 s seeks
                                // to 0.
                                val playerPosition = TimeUnit.SECONDS.toMillis(playingDuration)
                                audioPlayerHelper.getExoPlayer()?.seekTo(audioItemIndex, playerPosition)
                            }
                        }
                    }
                    // Posting PLAY updates the row icons through globalAudioPlayerObserver.
                    SessionManagerHelper.getInstance().audioPlayingLiveData.value = SessionManagerHelper.GlobalAudioPlayer.PLAY
                    // The notification service starts only when the selected book differs from the
                    // one already playing.
                    if(!audioPlayerHelper.isSelectedBookIsSameAsPlayingBook(selectedBookObj)){
                        audioPlayerHelper.startPlayerNotificationService()
                    }
                }else{
                    AppUtils.getSnackBar(findViewById<LinearLayout>(R.id.listScreenParentLayout),"Loading Content..").show()
                }
            }else{
                showMainNagSubscriptionLayout()
            }
        }else{
            // The read path mirrors the listen path. A book with no text shows the same snackbar.
            if(AppUtils.canAccessRead(this,selectedBookObj)){
                if(!currentPlayListInfoItem.likeStatus && isLoggedInUser()){
                    playListOverviewViewModel.updateListLikeUnlikeStatus(currentPlayListInfoItem,true,currentPlayListInfoItem.listId)
                }
                if (!selectedBookObj.text.isNullOrEmpty()) {
                    AnalyticsUtils.logEBookButtonClickEvent(this,selectedBookObj,"PlayList")
                    launchBookPagesActivity(selectedBookObj)
                }else{
                    AppUtils.getSnackBar(findViewById<LinearLayout>(R.id.listScreenParentLayout),"Loading Content..").show()
                }
            }else{
                showMainNagSubscriptionLayout()
            }
        }

    }
    /**
     * Reads networkLiveData directly, not the cached flag. Online without a billing connection, it
     * shows the play store login dialog and restores the row play icons to the player's state.
     * Online with a connection, it opens IRMainNagActivity. Offline, it shows a toast.
     */
    private fun showMainNagSubscriptionLayout() {
        if (SessionManagerHelper.getInstance().networkLiveData.value == true) {
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                showLoginPlayStoreDialog()
                playStoreIconClickable()
                if (audioPlayerHelper.isPlaying) {
                    titleItemRecyclerAdapter.updatePlayPauseIconState(audioPlayerHelper.currentAudioBookItem?.bookId ?: 0)
                } else {
                    titleItemRecyclerAdapter.updatePlayPauseIconState(0)
                }
            } else {
                val intent = Intent(this@PlayListOverviewActivity, IRMainNagActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(intent, -1, null)
            }
        } else {
            Toast.makeText(this,resources.getString(R.string.no_internet_taost_message),Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Receives pages of titles. When offline it shows the no-network layout and ignores the reply.
     */
    private val listOfBooksObserver = Observer<IRNetworkResult> { result ->
        if (!isConnectedToNetwork) {
            findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
            return@Observer
        }
        when (result) {
            is IRNetworkResult.Requesting -> {
                // The full-screen loader appears only for a first-page request. Later pages load
                // while the list stays visible.
                if (offsetLimitForRequest == 0) {
                    findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
                    val loadingView = findViewById<View>(R.id.playListLoadingView)
                    loadingView.visibility = View.VISIBLE
                    AppUtils.updateLoaderImage(this, loadingView.findViewById<IRAppImageView>(R.id.loaderImage))
                    loadingView.findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.VISIBLE
                }
            }
            is IRNetworkResult.Success -> {
                processPlaylistTitlesResponse(result)
            }
            is IRNetworkResult.Failure -> {
                // A failed page shows the suggested titles and the error snackbar through
                // showErrorMessage.
                showErrorMessage(result.errorMessage ?: "")
            }
        }
    }

    private val globalAudioPlayerObserver = Observer<SessionManagerHelper.GlobalAudioPlayer> { player ->
        val playingBookId = audioPlayerHelper.currentAudioBookItem?.bookId ?: 0L
        when (player) {
            // CLOSED and unknown states clear every row's play icon by passing id 0. PAUSE and
            // PLAY highlight the current book.
            SessionManagerHelper.GlobalAudioPlayer.CLOSED -> titleItemRecyclerAdapter.updatePlayPauseIconState(0L)
            SessionManagerHelper.GlobalAudioPlayer.PAUSE -> titleItemRecyclerAdapter.updatePlayPauseIconState(playingBookId)
            SessionManagerHelper.GlobalAudioPlayer.PLAY -> titleItemRecyclerAdapter.updatePlayPauseIconState(playingBookId)
            // Keep the current icon state while buffering
            SessionManagerHelper.GlobalAudioPlayer.BUFFERING -> {}
            else -> titleItemRecyclerAdapter.updatePlayPauseIconState(0L)
        }
    }

    /**
     * Applies a titles reply. A reply is ignored when no sort is pending and offsetLimit already
     * equals its offset + 20, meaning that page was applied. For example, after the page at 20 was
     * applied, offsetLimit is 40, so the same page arriving again is dropped.
     */
    private fun processPlaylistTitlesResponse(success: IRNetworkResult.Success) {
        val response = success.response.body() as PlayListBooksInfoResponse?
        if (success.response.isSuccessful) {
            if (selectedSortOption == -1 && offsetLimit == (response?.offset ?: 0) + 20) {
                return
            }
            val listTitleInfo = response?.listTitleInfo
            // A non-empty page is appended. An empty page shows suggestions only when no further
            // page was expected. An empty page while hasNextSetOfData is true, such as offset 20
            // of a 20-title list, changes nothing.
            if (response != null && listTitleInfo != null && listTitleInfo.isNotEmpty()) {
                setDataToAdapter(listTitleInfo, response.offset)
            } else if (!hasNextSetOfData) {
                showSuggestedBooksUI()
            }
        }
        // Runs for every reply, successful or not, so the loader never stays on screen.
        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
        findViewById<View>(R.id.playListLoadingView).visibility = View.GONE
    }

    private fun setDataToAdapter(booksList: List<ListTitleInfo>, offset: Int) {
        // A first page, or a list with nothing loaded, starts fresh. Any other page is appended to
        // what is loaded.
        if (currentPlayListBooks.isEmpty() || offset == 0) {
            currentPlayListBooks = ArrayList()
        }
        currentPlayListBooks = currentPlayListBooks.plus(booksList)

        // For example, a page at offset 40 sets the next offset to 60.
        offsetLimit = offset + 20

        // For example, a page of 20 titles sets this to true, and a page of 7 sets it to false.
        hasNextSetOfData = booksList.size == 20

        if (selectedSortOption == SORT_PROGRESS) {
            currentPlayListBooks.forEach { listTitleInfo: ListTitleInfo ->
                val titleProgress = userPrefsHelper.getProgressForLibBook(listTitleInfo.objectId)
                // Uses the larger of read and listen progress, with 0 when the title has no saved
                // progress.
                listTitleInfo.bookProgress = if (titleProgress?.readProgress ?: 0F > titleProgress?.listenProgress ?: 0F)
                    titleProgress?.readProgress ?: 0F else titleProgress?.listenProgress ?: 0F
            }

            // The whole loaded list is sorted in descending order and passed as a first page, so
            // the adapter replaces all rows.
            currentPlayListBooks = ArrayList(currentPlayListBooks.sortedWith(compareByDescending { it.bookProgress }))
            titleItemRecyclerAdapter.updateDataSet(true, currentPlayListBooks as ArrayList<ListTitleInfo>)
        } else if (selectedSortOption == SORT_LAST_ADDED) {
            // updatedAt is parsed from ISO-8601 with milliseconds so that it can be sorted by
            // number, newest first.
            currentPlayListBooks.forEach { listTitleInfo: ListTitleInfo ->
                listTitleInfo.updateAtInMilliSec = AppUtils.convertIso8601ToMilliSeconds(
                    listTitleInfo.updatedAt,
                    AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                )
            }

            currentPlayListBooks = ArrayList(currentPlayListBooks.sortedWith(compareByDescending { it.updateAtInMilliSec }))
            titleItemRecyclerAdapter.updateDataSet(true, currentPlayListBooks as ArrayList<ListTitleInfo>)
        } else if(selectedSortOption == SORT_DURATION) {
            // Longest audio first.
            currentPlayListBooks = ArrayList(currentPlayListBooks.sortedWith(compareByDescending { it.bookAudioDuration }))
            titleItemRecyclerAdapter.updateDataSet(true, currentPlayListBooks as ArrayList<ListTitleInfo>)
        } else {
            // With no sort pending, the adapter gets only this page: it replaces the rows at
            // offset 0 and is appended otherwise.
            titleItemRecyclerAdapter.updateDataSet(offset == 0, ArrayList(booksList))
        }

        // Any sort applies only to the data delivered right after it was chosen, or to the first
        // page. Later pages are appended unsorted.
        selectedSortOption = -1

        // Re-marks the playing book, since the row views were just rebuilt.
        if (audioPlayerHelper.isPlaying) {
            titleItemRecyclerAdapter.updatePlayPauseIconState(audioPlayerHelper.currentAudioBookItem?.bookId ?: 0)
        }

        updateIconStates()
        findViewById<AppCompatTextView>(R.id.listHeaderTitle).text = resources.getString(R.string.list_category_title_txt)
        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text = resources.getString(R.string.play_all_titles_text_view)
        findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.listTotalDuration).visibility = View.VISIBLE

        // The first page puts the titles adapter back in place of the suggestions adapter.
        if (offset == 0) {
            findViewById<View>(R.id.listDivider).visibility = View.GONE
            findViewById<RecyclerView>(R.id.titlesRecyclerview).adapter = titleItemRecyclerAdapter
        }

        val existingPlaylistProgress = userPrefsHelper.getProgressForPlayList(currentListId)
        val isPlaylistProgressSaved = (existingPlaylistProgress?.playListProgress ?: 0F) > 0F
        // Recompute the saved progress when the list's total audio time no longer matches it
        if (isPlaylistProgressSaved &&
            existingPlaylistProgress?.totalAudioDuration != currentPlayListInfoItem.totalTitlesAudioTime) {
            // The saved progress is recomputed against the new total and stored with the false
            // flag.
            val playListProgress = audioPlayerHelper.getPreviousBooksProgress(existingPlaylistProgress, currentPlayListInfoItem.totalTitlesAudioTime)

            existingPlaylistProgress?.playListProgress = playListProgress

            userPrefsHelper.updatePlayListProgress(
                currentListId,
                existingPlaylistProgress ?: PlayListProgress(currentListId),
                false
            )

            AppUtils.getAlertDialog(this, "Playlist updated successfully!")
        }
    }

    /**
     * Shows the list area with suggestions in it, logs the error, and shows the message in a
     * snackbar, which is empty when the message is null.
     */
    private fun showErrorMessage(errorMessage: String?) {
        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
        findViewById<View>(R.id.playListLoadingView).visibility = View.GONE

        showSuggestedBooksUI()

        Timber.e("Something went wrong...%s", errorMessage)

        AppUtils.getSnackBar(findViewById<LinearLayout>(R.id.listScreenParentLayout), errorMessage.orEmpty()).show()
    }

    /**
     * Switches the list area to suggested titles held in SessionManagerHelper. Clearing the loaded
     * titles also makes updateIconStates mark the like, share and download icons as not clickable.
     */
    private fun showSuggestedBooksUI() {
        val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks

        findViewById<AppCompatTextView>(R.id.listHeaderTitle).text = resources.getString(R.string.suggested_playlist_titles_text)
        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text = resources.getString(R.string.add_titles_text_view)
        findViewById<View>(R.id.listDivider).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.listTotalDuration).visibility = View.GONE
        offsetLimit = 0
        currentPlayListBooks = ArrayList()
        findViewById<RecyclerView>(R.id.titlesRecyclerview).adapter = suggestedBooksAdapter
        suggestedBooksAdapter.updateDataSet(suggestedBooks)
    }

    // Refreshes the likes count once the like/unlike work has finished.
    private fun onLikeUnlikeWorkInfoChanged(info: WorkInfo) {
        if (info.state.isFinished) {
            updateLikesCountText()
        }
    }

    override fun initGUI() {
        // The network observer is registered first, and the cached flag is seeded from the current
        // value, where null counts as offline.
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)
        isConnectedToNetwork = SessionManagerHelper.getInstance().networkLiveData.value ?: false
        // The panel and dialog views are inflated without a parent, then attached to their
        // containers or dialogs when they are used.
        moreOptionsView = layoutInflater.inflate(R.layout.play_list_more_options_view, null)
        listProgressAlertDialogView = layoutInflater.inflate(R.layout.list_progress_completed_alert_dialog, null, false)
        privateListAlertDialogView = layoutInflater.inflate(R.layout.private_list_alert_dialog_view, null, false)
        genericLoadingView = layoutInflater.inflate(R.layout.loading_dialog_layout, null, false)
        playStoreDialogView =
            layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        playListOverviewViewModel = ViewModelProvider(this).get(PlayListOverviewViewModel::class.java)
        audioPlayerHelper = AudioPlayerHelper.getInstance(this)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)

        registerForLiveDataObservers()
        // Clearing first leaves moreOptionsView as the only child, which the touch listener below
        // reads with getChildAt(0).
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).removeAllViews()
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).addView(moreOptionsView)
        moreOptionsView.findViewById<RecyclerView>(R.id.moreOptionsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@PlayListOverviewActivity)
        }
        playListMoreOptionsRecyclerAdapter =
            PlayListMoreOptionsRecyclerAdapter(
                emptyList(), onMoreOptionClickListener
            )
        moreOptionsView.findViewById<RecyclerView>(R.id.moreOptionsRecyclerView).adapter =
            playListMoreOptionsRecyclerAdapter
        offsetLimit = 0

        suggestedBooksAdapter = SuggestedBooksForListAdapter(emptyList(), emptyList(), onSuggestedTitleClickListener)
        titleItemRecyclerAdapter = PlaylistTitleItemRecyclerAdapter(arrayListOf(), onTitleClickListener)

        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
        findViewById<View>(R.id.playListLoadingView).visibility = View.VISIBLE
        // A touch anywhere outside the visible area of the panel content hides the panel.
        // Returning true consumes every touch on the container, so the views underneath do not
        // receive it.
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).setOnTouchListener { _, event ->
            val moreOptionsRect = Rect()
            if (findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).getChildAt(0) != null) {
                findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).getChildAt(0)
                    .getGlobalVisibleRect(moreOptionsRect)
                if (!moreOptionsRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideBottomSheetPanel()
                }
            }
            true
        }

        // Two entry paths exist: a full list passed as JSON in "list_name", or a share link that
        // carries "list_id" and "List name".
        if (intent.extras != null) {
            val currentListObj =
                intent.getJsonExtra("list_name", PlayListInfoItem::class.java)
            val titleOfList = intent.getStringExtra("title") ?: ""
            if (currentListObj != null) {

                currentListId = currentListObj.listId
                currentPlayListInfoItem = currentListObj
                findViewById<AppCompatTextView>(R.id.listTitleView).text = currentListObj.listName
                val isListAvailableInDownloads =
                    userPrefsHelper.isListIsInDownloads(currentListId)

                val downloadedList = userPrefsHelper.getPlayListFromDownloads(currentListId)
                val isContainsKey =
                    BookMoreOptionsHelper.getInstance(this).downloadListMap.containsKey(currentListId)
                // A downloaded list with no active download job is shown from the download, with
                // no request. Its updatedAt and bookCount are compared with the passed item to
                // decide whether to show the sync icon and the update alert. Any other case
                // fetches the first 20 titles.
                if (isListAvailableInDownloads && !isContainsKey) {
                    if (isContainsKey.not()) {
                        if (currentPlayListInfoItem.updatedAt == downloadedList?.updatedAt) {
                            if (currentPlayListInfoItem.bookCount == downloadedList?.bookCount) {
                                findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                                    View.GONE
                            } else {
                                findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                                    View.VISIBLE
                                AppUtils.getAlertDialog(
                                    this,
                                    "Update is available for the list.. Please tap on sync icon"
                                ).show()
                            }
                        } else {
                            findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                                View.VISIBLE
                            AppUtils.getAlertDialog(
                                this,
                                "Update is available for the list.. Please tap on sync icon"
                            ).show()
                        }
                    } else {
                        findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                            View.GONE
                    }
                    // Titles stored with the download fill the list directly. updateDataSet is
                    // called with isFirstPage true, so the adapter starts from these rows.
                    val list = userPrefsHelper.getPlayListFromDownloads(currentListId)
                    if (list != null && list.listOfTitlesInfo.isNotEmpty()) {
                        currentPlayListBooks = mutableListOf<ListTitleInfo>() + list.listOfTitlesInfo
                        titleItemRecyclerAdapter.updateDataSet(
                            isFirstPage = true,
                            list.listOfTitlesInfo.toMutableList()
                        )
                        findViewById<View>(R.id.listDivider).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.titlesRecyclerview).adapter =
                            titleItemRecyclerAdapter
                        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.playListLoadingView).visibility =
                            View.GONE
                        findViewById<AppCompatTextView>(R.id.listHeaderTitle).text =
                            resources.getString(R.string.list_category_title_txt)
                        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text =
                            resources.getString(R.string.play_all_titles_text_view)
                        findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility =
                            View.INVISIBLE
                        findViewById<AppCompatTextView>(R.id.listTotalDuration).visibility =
                            View.VISIBLE
                    }

                } else {
                    playListOverviewViewModel.fetchBooksForList(currentListId, 20, 0)
                }
            } else {
                // A shared link builds a PlayListInfoItem holding only the id and the name, then
                // fetches the first page.
                if (titleOfList == GAConstants.Property.FROM_SHARE_SOURCE) {
                    val listId = intent.getLongExtra("list_id", 0L)
                    val listName = intent.getStringExtra("List name")
                    currentPlayListInfoItem = PlayListInfoItem(
                        listId = listId,
                        listName = listName ?: ""
                    )
                    findViewById<TextView>(R.id.listTitleView).text =
                        currentPlayListInfoItem.listName
                    currentListId = listId
                    playListOverviewViewModel.fetchBooksForList(listId, 20, 0)
                }
            }
        }

        playListMoreOptionsRecyclerAdapter.updateCurrentListId(currentListId)

        // Runs after currentPlayListInfoItem is set, because the alert check reads its
        // listTypeStatus.
        checkForPrivateListAlertPref()
        updateIconStates()
        // Hidden after updateIconStates has just made it visible. Later calls to updateIconStates
        // show it again.
        findViewById<AppCompatTextView>(R.id.listHeaderTitle).visibility = View.GONE

        addClickListeners()
        AnalyticsUtils.logListEvent(this, "List Preview", currentPlayListInfoItem)

    }

    private fun registerForLiveDataObservers() {
        // Each observer is bound to this activity's lifecycle. The download map comes from the
        // BookMoreOptionsHelper singleton, and downloadListObserver keeps only this list's entry.
        playListOverviewViewModel.listSpecificBooksResponse.observe(this, listOfBooksObserver)
        playListOverviewViewModel.listResponse.observe(this, listResponseObserver)
        SessionManagerHelper.getInstance().audioPlayingLiveData.observe(this, globalAudioPlayerObserver)
        playListOverviewViewModel.addTitleToListResponse.observe(this, addToListObserver)
        playListOverviewViewModel.removeTitleResponse.observe(this, removeTitleObserver)
        playListOverviewViewModel.removeListResponse.observe(this, removeListObserver)
        playListOverviewViewModel.likeUnlikeObserver.observe(this, likeUnlikeObserver)
        playListOverviewViewModel.bookObjResponse.observe(this, bookObjectObserver)
        BookMoreOptionsHelper.getInstance(this).downloadListMutableLiveData.observe(this, downloadListObserver)
    }

    private fun hideBottomSheetPanel() {
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).visibility = View.GONE
    }

    /**
     * Always resets the panel to its main header. The title kind shows the book cover and the
     * owner or viewer title options. The two list kinds show up to three cover images, or the
     * admin cover for admin-created lists, with their own option sets.
     */
    private fun showBottomPanelView(type: Int, listTitleInfo: ListTitleInfo? = null) {
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).visibility = View.VISIBLE
        moreOptionsView.findViewById<LinearLayout>(R.id.moreOptionsHeaderLayout).visibility =
            View.VISIBLE
        moreOptionsView.findViewById<RelativeLayout>(R.id.subOptionsHeaderLayout).visibility =
            View.GONE
        if (type == BOTTOM_PANEL_FOR_TITLE) {
            moreOptionsView.findViewById<LinearLayout>(R.id.listCoverParentLayout).visibility =
                View.GONE
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout).visibility =
                View.VISIBLE
            val thumbnailUrl = listTitleInfo?.thumbnailUrl ?: ""
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .viewWidth = (AppUtils.screenWidth / 9.4F).toInt()
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
                    thumbnailUrl,
                    R.drawable.book_cover_placeholder,
                    resources.getDimension(R.dimen.small_books_titles_rounded_corners).toInt()
                )
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<AppCompatTextView>(R.id.bookTitleView).text =
                listTitleInfo?.title ?: ""
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<AppCompatTextView>(R.id.bookCategoryName).text =
                listTitleInfo?.summaryType ?: ""
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout)
                .findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
                .findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            if (isOwnerOfTheList()) {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_title_owner),
                    resources.obtainTypedArray(R.array.more_options_for_title_icons_owner)
                )
            } else {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_title),
                    resources.obtainTypedArray(R.array.more_options_for_title_icons)
                )
            }
        } else if (type == BOTTOM_PANEL_FOR_LIST) {
            moreOptionsView.findViewById<LinearLayout>(R.id.listCoverParentLayout).visibility =
                View.VISIBLE
            // Uses at most the first three cover URLs.
            val list = ArrayList(currentPlayListInfoItem.coverImageUrls.take(3))
            if (currentPlayListInfoItem.isAdminCreated) {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadAdminCoverImage(currentPlayListInfoItem.listCoverImage)
            } else {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadBookCoverImages(
                        list,
                        IRPlayListCoverImageLayout.PLAY_LIST_HEADER
                    )
            }
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout).visibility =
                View.GONE
            moreOptionsView.findViewById<AppCompatTextView>(R.id.playListTitleView).text =
                currentPlayListInfoItem.listName
            // The liked-list option set is used for the owner or for a list already liked. Every
            // other user gets the general list options.
            if (isOwnerOfTheList() || currentPlayListInfoItem.likeStatus) {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_liked_list),
                    resources.obtainTypedArray(R.array.more_options_for_liked_list_icons)
                )
            } else {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    resources.getStringArray(R.array.more_options_for_list),
                    resources.obtainTypedArray(R.array.more_options_for_list_icons)
                )
            }

        } else if (type == BOTTOM_PANEL_FOR_USER_LIST) {
            moreOptionsView.findViewById<LinearLayout>(R.id.listCoverParentLayout).visibility =
                View.VISIBLE
            moreOptionsView.findViewById<RelativeLayout>(R.id.titleBookCoverLayout).visibility =
                View.GONE
            moreOptionsView.findViewById<AppCompatTextView>(R.id.playListTitleView).text =
                currentPlayListInfoItem.listName
            val list = ArrayList(currentPlayListInfoItem.coverImageUrls.take(3))
            if (currentPlayListInfoItem.isAdminCreated) {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadAdminCoverImage(currentPlayListInfoItem.listCoverImage)
            } else {
                moreOptionsView.findViewById<IRPlayListCoverImageLayout>(R.id.listCoverImageLayout)
                    .loadBookCoverImages(
                        list,
                        IRPlayListCoverImageLayout.PLAY_LIST_HEADER
                    )
            }
            playListMoreOptionsRecyclerAdapter.updateDataSet(
                resources.getStringArray(R.array.more_options_for_user_created_list),
                resources.obtainTypedArray(R.array.more_options_for_user_created_list_icons)
            )
        }
    }



    /**
     * While audio plays, the root layout gets a bottom margin equal to the action bar height.
     * Otherwise the margin is 0.
     */
    override fun onGlobalPlayerState(isPlaying: Boolean) {
        if (isPlaying) {
            findViewById<FrameLayout>(R.id.parentLayoutOfPlayList).setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            findViewById<FrameLayout>(R.id.parentLayoutOfPlayList).setMargins(0, 0, 0, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        // Records this list as the current "List" share entry, then syncs the row play icons with
        // the player.
        SessionManagerHelper.getInstance().updateShareIntentMap("List", currentListId.toString())
        if (audioPlayerHelper.isPlaying) {
            titleItemRecyclerAdapter.updatePlayPauseIconState(audioPlayerHelper.currentAudioBookItem?.bookId ?: 0L)
        } else {
            titleItemRecyclerAdapter.updatePlayPauseIconState(0L)
        }
    }

    /**
     * True only for a logged-in user whose account id equals the list's loginId.
     */
    private fun isOwnerOfTheList(): Boolean =
        userPrefsHelper.emailFromAccount.isNotEmpty() && (currentPlayListInfoItem.loginId == userPrefsHelper.userAccount?.id)
    private fun isLoggedInUser(): Boolean =
        userPrefsHelper.emailFromAccount.isNotEmpty()

    /**
     * Redraws the header from currentPlayListInfoItem and the loaded titles: cover, like icon,
     * download icon, duration text, button label and header title. Whether the list has zero
     * titles decides between the suggested layout and the list layout.
     */
    private fun updateIconStates() {
        val selectedCoverImageUrls = ArrayList(currentPlayListInfoItem.coverImageUrls.take(3))
        // Update cover image
        if (currentPlayListInfoItem.isAdminCreated) {
            findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout)
                .loadAdminCoverImage(imageUrl = currentPlayListInfoItem.listCoverImage)
        } else {
            findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).loadBookCoverImages(
                coverImages = selectedCoverImageUrls,
                listType = IRPlayListCoverImageLayout.PLAY_LIST_HEADER
            )
        }

        // The like, share and download icons are clickable only while titles are loaded.
        val isClickable = currentPlayListBooks.isNotEmpty()
        findViewById<AppCompatImageView>(R.id.playListLikeUnlike).isClickable = isClickable
        findViewById<AppCompatImageView>(R.id.playListShare).isClickable = isClickable
        findViewById<AppCompatImageView>(R.id.addRemoveListDownload).isClickable = isClickable

        updateLikesCountText()

        val favoriteIcon =
            if (currentPlayListInfoItem.likeStatus) R.drawable.library_remove_icon else R.drawable.library_add_icon
        findViewById<AppCompatImageView>(R.id.playListLikeUnlike).setImageResource(favoriteIcon)
        if (currentPlayListInfoItem.likeStatus) {
            findViewById<AppCompatImageView>(R.id.playListLikeUnlike)
                .setColorFilter(ContextCompat.getColor(this, R.color.login_btn_bg))
        } else {
            findViewById<AppCompatImageView>(R.id.playListLikeUnlike)
                .setColorFilter(ContextCompat.getColor(this, R.color.header_text_color))
        }

        // The tag stores the drawable id, matching showProgressImageDrawable.
        val isDownloaded = userPrefsHelper.isListIsInDownloads(currentListId)
        val downloadIcon = if (isDownloaded) R.drawable.book_downloaded else R.drawable.book_download
        findViewById<AppCompatImageView>(R.id.addRemoveListDownload).tag = downloadIcon

        if (isDownloaded) {
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload)
                .setColorFilter(ContextCompat.getColor(this, R.color.login_btn_bg))
        } else {
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload)
                .setColorFilter(ContextCompat.getColor(this, R.color.header_text_color))
        }
        findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setImageResource(downloadIcon)

        // Fills the format with the title count and the total audio time formatted as text.
        findViewById<AppCompatTextView>(R.id.listTotalDuration).text = String.format(
            resources.getString(R.string.total_duration_with_books_count_text_format),
            currentPlayListInfoItem.bookCount,
            AppUtils.stringForTimeWithText(currentPlayListInfoItem.totalTitlesAudioTime)
        )
        // Update Play/Pause icon of the current audio book
        titleItemRecyclerAdapter.updatePlayPauseIconState(audioPlayerHelper.currentAudioBookItem?.bookId ?: 0L)

        findViewById<AppCompatTextView>(R.id.listTotalDuration).isVisible = !(currentPlayListInfoItem.bookCount == 0)
        if (currentPlayListInfoItem.bookCount == 0) {
            findViewById<View>(R.id.listDivider).isVisible = true
            findViewById<AppCompatTextView>(R.id.addTitlesSubText).isVisible = true
            findViewById<AppCompatTextView>(R.id.listTotalDuration).isVisible = false
            findViewById<AppCompatTextView>(R.id.listHeaderTitle).text =
                resources.getString(R.string.suggested_playlist_titles_text)
        } else {
            findViewById<View>(R.id.listDivider).isVisible = false
            findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility = View.INVISIBLE
            findViewById<AppCompatTextView>(R.id.listTotalDuration).isVisible = true
            findViewById<AppCompatTextView>(R.id.listHeaderTitle).text =
                resources.getString(R.string.list_category_title_txt)
        }

        findViewById<AppCompatTextView>(R.id.listHeaderTitle).isVisible = true
        // onPlayAllClick chooses between playing and adding titles by comparing this label, so the
        // two must stay in step.
        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text = if (currentPlayListInfoItem.bookCount > 0) resources.getString(
            R.string.play_all_titles_text_view
        ) else resources.getString(R.string.add_titles_text_view)
    }

    /**
     * A list with status "review" shows "Awaited" and a private list shows "Private", both
     * ignoring case. Every other list shows its count, such as "12 Likes". The text is formatted
     * together with the owner's name.
     */
    private fun updateLikesCountText() {
        val currentPlayListLikesCount = when {
            currentPlayListInfoItem.listTypeStatus.equals("review", ignoreCase = true) -> {
                "Awaited"
            }
            currentPlayListInfoItem.listTypeStatus.equals("private", ignoreCase = true) -> {
                "Private"
            }
            else -> {
                "${currentPlayListInfoItem.listLikesCount} Likes"
            }
        }
        findViewById<AppCompatTextView>(R.id.listTitleAuthorView).text =
            String.format(
                resources.getString(R.string.created_by_user_and_likes_text_format),
                currentPlayListInfoItem.listOwnerNameFirstLast,
                currentPlayListLikesCount
            )
    }

    /**
     * The sync icon's handler. It requires a subscription and a connection, clears the loaded
     * titles, refetches the first page and hides the sync icon. The reply refreshes the list
     * through listOfBooksObserver.
     */
    private fun onFetchBooksClick(activity: PlayListOverviewActivity, view: View) {
        if (!IRBillingManager.getInstance(activity).isSubscribedUser()) {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.subscription_expired_toast),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (!activity.isConnectedToNetwork) {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.no_internet_taost_message),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        activity.currentPlayListBooks = mutableListOf()
        activity.offsetLimitForRequest = 0
        activity.playListOverviewViewModel.fetchBooksForList(
            activity.currentListId,
            20,
            0
        )
        activity.findViewById<AppCompatImageView>(R.id.playListSync).visibility = View.GONE
    }

    private fun onSearchClick(activity: PlayListOverviewActivity, view: View) {
        activity.updateSearchViewForPlaylistTitles(false)
    }

    /**
     * The owner gets the user-list panel and everyone else gets the general list panel.
     */
    private fun onBottomPanelClick(activity: PlayListOverviewActivity, view: View) {
        if (activity.isOwnerOfTheList()) {
            activity.showBottomPanelView(activity.BOTTOM_PANEL_FOR_USER_LIST)
        } else {
            activity.showBottomPanelView(activity.BOTTOM_PANEL_FOR_LIST)
        }
    }

    /**
     * Closing the sort submenu goes back to the main options by rebuilding the list panel.
     */
    private fun onMoreOptionsClick(activity: PlayListOverviewActivity, view: View) {
        activity.moreOptionsView.findViewById<LinearLayout>(R.id.moreOptionsHeaderLayout).visibility =
            View.VISIBLE
        activity.moreOptionsView.findViewById<RelativeLayout>(R.id.subOptionsHeaderLayout).visibility =
            View.GONE
        if (activity.isOwnerOfTheList()) {
            activity.showBottomPanelView(activity.BOTTOM_PANEL_FOR_USER_LIST)
        } else {
            activity.showBottomPanelView(activity.BOTTOM_PANEL_FOR_LIST)
        }
    }

    /**
     * Offline play is allowed only for a downloaded list. The button label picks between play-all
     * and opening AddTitlesActivity.
     */
    private fun onPlayAllClick(activity: PlayListOverviewActivity, view: View) {
        HapticFeedbackUtil.vibrate(activity, 112L)
        if (activity.userPrefsHelper.isListIsInDownloads(activity.currentListId).not()) {
            if (activity.isConnectedToNetwork.not()) {
                Toast.makeText(
                    activity,
                    activity.resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        val playAllButtonText = activity.findViewById<AppCompatButton>(R.id.addTitlesBtnView).text
        if (playAllButtonText == activity.resources.getString(R.string.play_all_titles_text_view)) {
            // Play-all with no loaded titles does nothing. Otherwise it builds a new queue of all
            // loaded titles in display order.
            if (activity.currentPlayListBooks.isNullOrEmpty()) return
            val booksMap = linkedMapOf<String, BooksItem?>()
            activity.currentPlayListBooks?.forEach { item -> booksMap[item.objectId] = null }
            activity.audioPlayerHelper.currentPlayListInfo =
                CurrentPlayListInfo(
                    activity.currentListId,
                    activity.currentPlayListInfoItem,
                    LinkedHashMap(),
                    activity.offsetLimit,
                    booksMap
                )
            activity.isFromPlayAllAudio = true
            activity.bookActionSource = activity.ACTION_LISTEN
            val progressData =
                activity.userPrefsHelper.getProgressForPlayList(activity.currentListId)
            // Same reconciliation as onAudioClicked: saved progress whose total duration differs
            // from the list's is recomputed and stored.
            if ((progressData?.playListProgress ?: 0F) > 0F) {
                val isListCompleted =
                    progressData?.totalAudioDuration == activity.currentPlayListInfoItem.totalTitlesAudioTime
                if (isListCompleted.not()) {
                    progressData?.playListProgress =
                        activity.audioPlayerHelper.getPreviousBooksProgress(
                            progressData, activity.currentPlayListInfoItem.totalTitlesAudioTime
                        )
                    activity.userPrefsHelper.updatePlayListProgress(
                        activity.currentListId,
                        progressData ?: PlayListProgress(activity.currentListId),
                        false
                    )
                }
            }
            val updatedProgressData =
                activity.userPrefsHelper.getProgressForPlayList(activity.currentListId)
            // Progress is turned into a rounded percentage. 1 to 99 shows the start-again / resume
            // dialog; anything else resets progress and plays the first title. For example, 0.456
            // gives 46 and shows the dialog, while 0.004 gives 0 and 0.996 gives 100, and both
            // restart.
            val playListProgress =
                ((updatedProgressData?.playListProgress ?: 0F) * 100).roundToInt()
            if (playListProgress in 1..99) {
                val listTitleInfoMsgView: AppCompatTextView =
                    activity.listProgressAlertDialogView.findViewById<AppCompatTextView>(R.id.dialogMsgView)
                listTitleInfoMsgView.text = String.format(
                    activity.resources.getString(
                        R.string.playlist_progress_with_percentage_dialog_text_format
                    ), playListProgress
                )
                activity.showPlaylistProgressAlertDialog(true)
            } else {
                activity.userPrefsHelper.updatePlayListProgress(
                    activity.currentListId,
                    PlayListProgress(activity.currentListId),
                    true
                )
                // Starts from the first title in display order.
                val firstObjectId = activity.currentPlayListBooks!![0].objectId
                activity.audioPlayerHelper.currentPlayListInfo?.makingReqForBookItems?.set(
                    firstObjectId,
                    true
                )
                activity.playListOverviewViewModel.getBookData(firstObjectId)
            }
        } else {
            val intent = Intent(activity, AddTitlesActivity::class.java)
            intent.putExtraJson("list_name", activity.currentPlayListInfoItem)
            activity.startActivityForResult(intent, activity.ADD_TITLES_REQ_CODE)
        }
    }

    /**
     * Start-again button: closes the dialog, turns off the saved-position seek flag, resets the
     * list progress and requests the first title.
     */
    private fun onResumeClick(activity: PlayListOverviewActivity, view: View) {
        activity.showPlaylistProgressAlertDialog(false)
        activity.isFromPlayAllResume = false
        activity.audioPlayerHelper.currentPlayListInfo?.makingReqForBookItems
            ?.set(activity.currentPlayListBooks!![0].objectId, true)
        activity.userPrefsHelper.updatePlayListProgress(
            activity.currentListId,
            PlayListProgress(activity.currentListId),
            true
        )
        activity.playListOverviewViewModel.getBookData(activity.currentPlayListBooks!![0].objectId)
    }

    /**
     * Resume button: removes already-listened titles from the queue, except the last played one,
     * then requests that last played title. With no saved progress it requests the first title.
     */
    private fun onResumeLastClick(activity: PlayListOverviewActivity, view: View) {
        activity.showPlaylistProgressAlertDialog(false)
        val progressData = activity.userPrefsHelper.getProgressForPlayList(activity.currentListId)
        val it =
            activity.audioPlayerHelper.currentPlayListInfo?.audioBooksQueueMap?.iterator()
        // Drop already listened titles from the queue, keeping the last played one
        while (it?.hasNext() == true) {
            val objId = it.next().key
            if (activity.audioPlayerHelper.currentPlayListInfo?.audioBooksQueueMap?.containsKey(objId) == true
            ) {
                if (progressData?.bookListenedStateMap?.containsKey(objId) == true && progressData.lastPlayedBookObjId != objId) {
                    it.remove()
                }
            }
        }
        activity.isFromPlayAllResume = true
        val lastPlayedBookObjectId = progressData?.lastPlayedBookObjId
            ?: activity.currentPlayListBooks!![0].objectId
        activity.audioPlayerHelper.currentPlayListInfo?.makingReqForBookItems?.set(
            lastPlayedBookObjectId,
            true
        )
        activity.playListOverviewViewModel.getBookData(lastPlayedBookObjectId)
    }

    private fun onBackClick(activity: PlayListOverviewActivity, view: View) {
        activity.finish()
    }

    //Pagination starts
    fun loadTitles(offSet: Int) {
        // Each offset is requested at most once in a row. For example, loadTitles(20) called twice
        // sends one request. Reloads set offsetLimitForRequest back to 0, so offset 0 counts as
        // already asked for.
        if (offsetLimitForRequest == offSet) {
            return
        }
        offsetLimitForRequest = offSet
        playListOverviewViewModel.fetchBooksForList(
            currentPlayListInfoItem.listId,
            TITLE_LOAD_LIMIT,
            offsetLimitForRequest
        )
    }

    //Pagination ends

    /*loading dialog*/
    private fun showLoadingDialog(show: Boolean) {
        // The reused loading view is detached from its previous dialog before it goes into a new,
        // non-cancelable one. Passing false dismisses whatever dialog loadingDialog holds now.
        if (show) {
            if (genericLoadingView.parent != null) {
                (genericLoadingView.parent as ViewGroup).removeView(genericLoadingView)
            }
            loadingDialog =
                AlertDialog.Builder(this).setView(genericLoadingView).setCancelable(false).show()
        } else if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    //Playlist progress alertDialog view
    private fun showPlaylistProgressAlertDialog(show: Boolean) {
        // Same reuse pattern as the loading view. This dialog can be cancelled with back or an
        // outside tap.
        if (show) {
            if (listProgressAlertDialogView?.parent != null) {
                (listProgressAlertDialogView?.parent as ViewGroup).removeView(
                    listProgressAlertDialogView
                )
            }
            loadingDialog = AlertDialog.Builder(this).setView(listProgressAlertDialogView)
                .setCancelable(true).show()
        } else if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    /**
     * When this screen is the root of a task opened from a shared link, back opens
     * BottomNavigationActivity and finishes. Otherwise back closes the panel, then the search bar,
     * and only after both are closed leaves the screen.
     */
    override fun onBackPressed() {
        val source = intent?.getStringExtra("title") ?: ""
        if (isTaskRoot && source.isNotEmpty() && (source == GAConstants.Property.FROM_SHARE_SOURCE)) {
            val homeIntent = Intent(this, BottomNavigationActivity::class.java)
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(homeIntent, -1, null)
            finish()
        } else if (findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).visibility == View.VISIBLE) {
            hideBottomSheetPanel()
        } else if (findViewById<RelativeLayout>(R.id.searchInListLayout).visibility == View.VISIBLE) {
            updateSearchViewForPlaylistTitles(false)
        } else {
            super.onBackPressed()
        }
    }

    // Show login Dialog for Play Store Users.
    private fun showLoginPlayStoreDialog() {
        // An attached view is detached so that it can be reused. A view with no parent is replaced
        // by a fresh inflation, so playStoreIconClickable must bind its buttons after this call,
        // as showMainNagSubscriptionLayout does.
        val dialog = AlertDialog.Builder(this)
        if (playStoreDialogView.parent != null) {
            (playStoreDialogView.parent as ViewGroup).removeView(playStoreDialogView)
        } else {
            playStoreDialogView =
                layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        }
        dialog.setView(playStoreDialogView)
        playStoreLoginDialog = dialog.create()
        showDefaultLayoutInputs()

        playStoreLoginDialog?.show()
    }


    private fun addClickListeners() {
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.titlesRecyclerview).layoutManager = linearLayoutManager
        // The scroll listener receives this activity, for loading further pages as the list
        // scrolls.
        findViewById<RecyclerView>(R.id.titlesRecyclerview).addOnScrollListener(PlayListScrollListener(linearLayoutManager, this))
        findViewById<View>(R.id.playListSync).setOnClickListener { onFetchBooksClick(this, it) }
        findViewById<View>(R.id.searchCloseIcon).setOnClickListener { onSearchClick(this, it) }
        findViewById<View>(R.id.playListMoreOptions).setOnClickListener { onBottomPanelClick(this, it) }
        moreOptionsView.findViewById<View>(R.id.subOptionsHeaderClose).setOnClickListener { onMoreOptionsClick(this, it) }
        findViewById<View>(R.id.addTitlesBtnView).setOnClickListener { onPlayAllClick(this, it) }
        listProgressAlertDialogView.findViewById<View>(R.id.startAgainBtn).setOnClickListener { onResumeClick(this, it) }
        listProgressAlertDialogView.findViewById<View>(R.id.resumeBtn).setOnClickListener { onResumeLastClick(this, it) }
        findViewById<View>(R.id.playListCloseIcon).setOnClickListener { onBackClick(this, it) }
        // The like toggle needs a login and a connection. It sends the opposite of likeStatus and
        // changes the icon and tint at once. likeUnlikeObserver later stores the status the view
        // model reports.
        findViewById<AppCompatImageView>(R.id.playListLikeUnlike).setOnClickListener { v ->
            if (userPrefsHelper.getEmailFromAccount().isEmpty()) {
                val configureSignInParams: Intent.() -> Unit = {
                    putExtra(MiniConstants.FROM_SCREEN, GAConstants.AccountScreen.PLAY_LIST_SCREEN)
                }
                val intent = Intent(this, AccountActivity::class.java)
                intent.configureSignInParams()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(intent, -1, null)
                return@setOnClickListener
            }
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            var drawable =
                if (currentPlayListInfoItem.likeStatus) R.drawable.library_remove_icon else R.drawable.library_add_icon
            if (drawable == R.drawable.library_remove_icon) {
                playListOverviewViewModel.updateListLikeUnlikeStatus(
                    currentPlayListInfoItem,
                    false,
                    currentPlayListInfoItem.listId
                )
                drawable = R.drawable.library_add_icon
            } else {
                playListOverviewViewModel.updateListLikeUnlikeStatus(
                    currentPlayListInfoItem,
                    true,
                    currentPlayListInfoItem.listId
                )
                drawable = R.drawable.library_remove_icon
            }
            if (drawable == R.drawable.library_remove_icon) {
                findViewById<AppCompatImageView>(R.id.playListLikeUnlike).setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.login_btn_bg
                    )
                )
            } else {
                findViewById<AppCompatImageView>(R.id.playListLikeUnlike).setColorFilter(
                    ContextCompat.getColor(
                        this,
                        R.color.header_text_color
                    )
                )
            }
            findViewById<AppCompatImageView>(R.id.playListLikeUnlike).setImageResource(drawable)
        }
        findViewById<AppCompatImageView>(R.id.playListShare).setOnClickListener { v ->
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            ShareUtils.shareList(this, currentPlayListInfoItem)
        }

        // Downloads need a connection and a login. A subscription is needed only to start a new
        // download, and the list must have titles. A running job for this list calls
        // downloadPlayList with the extra true flag; a downloaded list is removed; otherwise a
        // download starts.
        findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setOnClickListener { v ->
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            if (userPrefsHelper.getEmailFromAccount().isEmpty()) {
                val configureSignInParams: Intent.() -> Unit = {
                    putExtra(MiniConstants.FROM_SCREEN, GAConstants.AccountScreen.PLAY_LIST_SCREEN)
                }
                val intent = Intent(this, AccountActivity::class.java)
                intent.configureSignInParams()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(intent, -1, null)
                return@setOnClickListener
            }
            val isCurrentListDownloadedAlready = userPrefsHelper.isListIsInDownloads(currentPlayListInfoItem.listId)
            if (!isCurrentListDownloadedAlready && !IRBillingManager.getInstance(this).isSubscribedUser()) {
                Toast.makeText(this, resources.getString(R.string.subscription_expired_toast), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (currentPlayListInfoItem.bookCount <= 0) {
                Toast.makeText(this, resources.getString(R.string.no_titles_to_download_toast_msg), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (BookMoreOptionsHelper.getInstance(this)
                    .downloadListMap.containsKey(this.currentListId)
            ) {
                BookMoreOptionsHelper.getInstance(this).downloadPlayList(
                    currentPlayListInfoItem.listId,
                    currentPlayListInfoItem,
                    currentPlayListInfoItem.bookObjectIds,
                    true
                )
            } else {
                if (isCurrentListDownloadedAlready) {
                    BookMoreOptionsHelper.getInstance(this).removeListFromDownloads(
                        currentPlayListInfoItem.listId,
                        currentPlayListInfoItem.bookObjectIds,
                        true
                    )
                } else {
                    // Attaches the loaded titles before the download starts; this may be empty if
                    // no titles have been loaded.
                    currentPlayListInfoItem.listOfTitlesInfo = currentPlayListBooks
                    //downloading list and also marking list as like
                    BookMoreOptionsHelper.getInstance(this).downloadPlayList(
                        currentPlayListInfoItem.listId,
                        currentPlayListInfoItem,
                        currentPlayListInfoItem.bookObjectIds
                    )
                    // Starting a download also likes the list for a logged-in user who has not
                    // liked it yet.
                    if (!currentPlayListInfoItem.likeStatus && isLoggedInUser()) {
                        playListOverviewViewModel.updateListLikeUnlikeStatus(
                            currentPlayListInfoItem,
                            true,
                            currentPlayListInfoItem.listId
                        )
                    }
                }
            }
        }
        // Forwards the click to the download button.
        findViewById<View>(R.id.addRemoveListDownloadText).setOnClickListener { v ->
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).callOnClick()
        }
    }

    override fun getLayoutId(): Int = R.layout.playlist_overview_activity


    private fun playStoreIconClickable() {
        // Launches the app registered under that package name through the package manager. When it
        // has no launch intent, a toast is shown.
        playStoreDialogView.findViewById<Button>(R.id.login_play_store).setSingleOnClickListener {
            packageManager.getLaunchIntentForPackage("com.android.vending")?.also {
                startActivity(it)
            } ?: run {
                Toast.makeText(this, "There is no play store app available", Toast.LENGTH_LONG).show()
            }
        }
        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore).setSingleOnClickListener {
            // Skip only hides the dialog; it does not dismiss it.
            playStoreLoginDialog?.hide()
        }

        // Re-observe the SKU load result, then reset the billing manager and force a new connection.
        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
            .setSingleOnClickListener {
                SessionManagerHelper.getInstance().loadSkuLiveData.observe(this, loadSkuLiveData)
                IRBillingManager.getInstance(this).clear()
                IRBillingManager.getInstance(
                    this,
                    true
                )
            }
    }

    /**
     * Sets the retry text to the already-signed-in message, a tab, and a clickable retry span.
     */
    fun showDefaultLayoutInputs() {
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).apply {
            text = this@PlayListOverviewActivity.resources?.getString(R.string.already_signed_in).plus("\t")
            append(getSignInSpannableString(this@PlayListOverviewActivity.resources.getString(R.string.retry)))
        }

    }

    /**
     * The span draws no underline, and a tap on it runs the retry view's click handler. The colour
     * span covers the whole text, from 0 to its length.
     */
    private fun getSignInSpannableString(signInText: CharSequence): SpannableString {
        val clickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
            override fun onClick(widget: View) {
                playStoreDialogView.findViewById<TextView>(R.id.retry_login).callOnClick()
            }
        }
        val spannableString = AppUtils.makeLinkSpan(signInText, clickableSpan)
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.login_text_color)),
            0,
            signInText.length,
            0
        )
        return spannableString
    }


    companion object {
        /**
         * The page size used by loadTitles. The other fetch calls here pass 20 directly.
         */
        private const val TITLE_LOAD_LIMIT = 20

        /**
         * Updates the cached flag. When offline, it shows a toast and the idle download icon. A
         * downloaded list, held in the variable named playListProgress, keeps its layout either
         * way. Otherwise online shows the list and offline shows the no-network layout.
         */
        private fun networkObserver(playListOverviewActivity: PlayListOverviewActivity, networkStatus: Boolean) {
            val wasConnected = playListOverviewActivity.isConnectedToNetwork
            playListOverviewActivity.isConnectedToNetwork = networkStatus
            val playListProgress = playListOverviewActivity.userPrefsHelper.isListIsInDownloads(playListOverviewActivity.currentListId)
            val message = playListOverviewActivity.resources.getString(R.string.no_internet_taost_message)

            if (networkStatus != true) {
                Toast.makeText(playListOverviewActivity, message, Toast.LENGTH_SHORT).show()
                playListOverviewActivity.showProgressImageDrawable(false)
            }

            if (playListProgress) {
                return
            }

            if (networkStatus == true) {
                playListOverviewActivity.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
                playListOverviewActivity.findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
                playListOverviewActivity.findViewById<View>(R.id.playListLoadingView).visibility = View.GONE

                // Only an empty list is refetched, and only on reconnect, so titles already loaded
                // or asked for when the screen was made are not fetched twice.
                if (!wasConnected && playListOverviewActivity.currentPlayListBooks.isNullOrEmpty()) {
                    playListOverviewActivity.offsetLimit = 0
                    playListOverviewActivity.playListOverviewViewModel.fetchBooksForList(
                        playListOverviewActivity.currentListId,
                        20,
                        0
                    )
                }
            } else {
                playListOverviewActivity.findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
                playListOverviewActivity.findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
                playListOverviewActivity.findViewById<View>(R.id.playListLoadingView).visibility = View.GONE
            }
        }

        private fun removeTitleObserver(playListOverviewActivity: PlayListOverviewActivity, status: Boolean) {
            if (status) {
                // The list name for analytics comes from the original intent extra, so a list
                // opened from a share link logs an empty name.
                val currentPlayListInfoItem = playListOverviewActivity.intent.getJsonExtra("list_name", PlayListInfoItem::class.java)

                AnalyticsUtils.logTitleAddOrRemoveEvent(
                    playListOverviewActivity,
                    false,
                    playListOverviewActivity.selectedTitleForMoreOptions?.title ?: "",
                    playListOverviewActivity.selectedTitleForMoreOptions?.authorName ?: "",
                    currentPlayListInfoItem?.listName ?: "",
                    currentPlayListInfoItem?.listOwnerName ?: "",
                    UserAccountPrefsHelper.getInstance(playListOverviewActivity).userAccount?.username ?: ""
                )

                // Removes the row at the stored position. The copy of the loaded titles then loses
                // the first entry with the same bookId, and fresh list metadata is requested.
                playListOverviewActivity.titleItemRecyclerAdapter.onItemRemoved(
                    playListOverviewActivity.selectedTitleMoreOptPos,
                    playListOverviewActivity.selectedTitleForMoreOptions?.bookId ?: 0
                )
                val mutableList = ArrayList(playListOverviewActivity.currentPlayListBooks)

                val iterator = mutableList.iterator()
                while (iterator.hasNext()) {
                    val title = iterator.next()
                    if (title.bookId == playListOverviewActivity.selectedTitleForMoreOptions?.bookId) {
                        iterator.remove() // Safe removal
                        break // Exit the loop once removed
                    }
                }

                playListOverviewActivity.currentPlayListBooks = mutableList

                playListOverviewActivity.playListOverviewViewModel.getUpdatedDataForList(playListOverviewActivity.currentListId)
            } else {
                Toast.makeText(playListOverviewActivity, playListOverviewActivity.resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Leaves the screen once the list is deleted. A failure shows an error toast.
         */
        private fun removeListObserver(playListOverviewActivity: PlayListOverviewActivity, status: Boolean) {
            if (status) {
                playListOverviewActivity.finish()
            } else {
                Toast.makeText(playListOverviewActivity, playListOverviewActivity.resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Stores the reported like status and sets its icon. Then it watches the worker whose id
         * getUpdatedListDataFromWorker returns, and refreshes the likes text once that work has
         * finished.
         */
        private fun likeUnlikeObserver(playListOverviewActivity: PlayListOverviewActivity, likeUnlikeStatus: Boolean) {
            playListOverviewActivity.currentPlayListInfoItem.likeStatus = likeUnlikeStatus
            playListOverviewActivity.findViewById<AppCompatImageView>(R.id.playListLikeUnlike)
                .setImageResource(if(likeUnlikeStatus) R.drawable.library_remove_icon else R.drawable.library_add_icon)

            WorkManager.getInstance(playListOverviewActivity)
                .getWorkInfoByIdLiveData(playListOverviewActivity.playListOverviewViewModel.getUpdatedListDataFromWorker().id)
                .observe(playListOverviewActivity) { info: WorkInfo ->
                    playListOverviewActivity.onLikeUnlikeWorkInfoChanged(info)
                }
        }
    }
}
