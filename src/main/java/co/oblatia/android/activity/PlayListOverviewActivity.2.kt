package co.oblatia.android.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.adapter.PlayListMoreOptionsRecyclerAdapter
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CurrentPlayListInfo
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.network.DownloadList
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.IRNetworkStatus
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import java.util.HashMap

/**
 * Shows one playlist and its titles. A bottom panel of options drives actions on the list or on a
 * single title, and observers apply view model results to the UI and stored progress.
 */
class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {
    private val ADD_TITLES_REQ_CODE = 10
    private val BOOK_OVERVIEW_REQ_CODE = 11
    private lateinit var currentPlayListInfoItem: PlayListInfoItem
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    private lateinit var playListMoreOptionsRecyclerAdapter: PlayListMoreOptionsRecyclerAdapter
    private lateinit var moreOptionsView: View
    private var ACTION_READ = 0
    private val ACTION_LISTEN = 1
    private var SORT_DURATION = 0
    private val SORT_LAST_ADDED = 1
    private val SORT_PROGRESS = 2
    /**
     * Holds the titles loaded so far, which may be fewer than bookCount. The sort options compare
     * the two to decide whether to fetch the full list.
     */
    private var currentPlayListBooks: List<ListTitleInfo> = ArrayList()
    private var currentListId: Long = 0L
    /**
     * -1 means no sort option has been chosen yet.
     */
    private var selectedSortOption = -1
    /**
     * -1 until a title action runs. It decides how bookObjectObserver treats the fetched book.
     */
    private var bookActionSource = -1
    private var offsetLimit: Int = 0
    private var isConnectedToNetwork: Boolean = false
    private var selectedBookObj: BooksItem? = null
    private var isFromPlayAllAudio: Boolean = false
    private val BOTTOM_PANEL_FOR_USER_LIST = 1
    private val BOTTOM_PANEL_FOR_TITLE = 2
    private var selectedTitleForMoreOptions: BooksItem? = null
    private var selectedTitleMoreOptPos: Int = 0
    private var loadingDialog: AlertDialog? = null

    private val onTitleClickListener = object : PlaylistTitleItemRecyclerAdapter.OnTitleClickListener {
        override fun onAudioClicked(title: ListTitleInfo, isPlayAll: Boolean) {
            isFromPlayAllAudio = true
            bookActionSource = ACTION_LISTEN
            // With no loaded titles nothing is played, though the listen source is already set.
            if (currentPlayListBooks.isEmpty()) {
                return
            }
            run {
                // LinkedHashMap keeps insertion order, so entries follow the list's title order.
                // Values start as null.
                val audioUrlMap: LinkedHashMap<String, BooksItem?> =
                    LinkedHashMap()
                for (currentPlayListBook in currentPlayListBooks) {
                    audioUrlMap[currentPlayListBook.objectId] = null
                }
                // Every play tap replaces the player's playlist info with a fresh one built from
                // the titles loaded so far.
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
            // A missing progress record counts as 0, so only a stored positive progress is
            // checked.
            if ((playListProgress?.playListProgress
                    ?: 0.0f) > 0.0f
            ) {
                var isProgressItemAvailable = false
                if (playListProgress != null) {
                    // The stored progress belongs to this list only while its totalAudioDuration
                    // equals the list's current totalTitlesAudioTime. If titles were added or
                    // removed since (for example 600 stored against 900 now), the earlier books'
                    // share is recomputed and saved with the flag false.
                    isProgressItemAvailable =
                        playListProgress.totalAudioDuration == currentPlayListInfoItem.totalTitlesAudioTime
                }
                if (!isProgressItemAvailable) {
                    val previousBooksProgress =
                        audioPlayerHelper.getPreviousBooksProgress(
                            playListProgress,
                            currentPlayListInfoItem.totalTitlesAudioTime
                        )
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
            // A fresh progress record for the list is then saved with the flag true, whichever
            // branch ran above.
            userPrefsHelper.updatePlayListProgress(
                currentListId,
                PlayListProgress(currentListId),
                true
            )
            val bookObjectId = title.objectId
            // The tapped title is marked as requested only if the player's info has a
            // makingReqForBookItems map. The fetched book then reaches bookObjectObserver, which
            // stops early for ACTION_LISTEN.
            audioPlayerHelper.currentPlayListInfo?.let { playListInfo ->
                playListInfo.makingReqForBookItems?.let {
                    it.put(bookObjectId, true)
                }
            }
            playListOverviewViewModel.getBookData(bookObjectId)
        }

        override fun onReadClicked(title: ListTitleInfo) {
            bookActionSource = ACTION_READ
            // Reuses the cached book when the same title is read again, avoiding another request.
            if (selectedBookObj?.objectId == title.objectId) {
                processBookObjectResponse(selectedBookObj)
            } else {
                playListOverviewViewModel.getBookData(title.objectId)
            }
        }

        override fun onTitleClicked(listTitleInfo: ListTitleInfo) {
            val titleObjectId = listTitleInfo.objectId
            val titleBookId = listTitleInfo.bookId
            val titleName = listTitleInfo.title
            val titlePhotoUrl = listTitleInfo.thumbnailUrl
            val titleHeaderText = listTitleInfo.authorName
            val titleSummaryType = listTitleInfo.summaryType
            // Only the row's fields are copied. The book goes to BookOverViewActivity through the
            // session singleton rather than as an intent extra.
            val titleBookInfo: BooksItem = BooksItem(
                authorName = titleHeaderText,
                summaryType = titleSummaryType,
                title = titleName,
                objectId = titleObjectId,
                bookId = titleBookId,
                thumbnailUrl = titlePhotoUrl
            )
            SessionManagerHelper.getInstance().intentExtraBookObj = titleBookInfo
            val intent = Intent(this@PlayListOverviewActivity, BookOverViewActivity::class.java)
            intent.putExtra("extra_source", "Suggested Titles")
            intent.putExtraJson<Any>("list_name", currentPlayListInfoItem)
            // Unlike the suggested-title flow, this entry also flags the overview as opened from a
            // playlist.
            intent.putExtra("Play list", true)
            intent.putExtra("is_owner_of_list", isOwnerOfTheList())
            startActivityForResult(intent, BOOK_OVERVIEW_REQ_CODE)
        }

        override fun onTitleMoreOptionsClicked(listTitleInfo: ListTitleInfo, position: Int) {
            val titleObjectId = listTitleInfo.objectId
            val titleBookId = listTitleInfo.bookId
            val titleName = listTitleInfo.title
            val titlePhotoUrl = listTitleInfo.thumbnailUrl
            val titleHeaderText = listTitleInfo.authorName
            val titleSummaryType = listTitleInfo.summaryType
            // Kept for the option handlers that act on one title (share, remove from list) and for
            // removeTitleObserver.
            selectedTitleForMoreOptions = BooksItem(
                authorName = titleHeaderText,
                summaryType = titleSummaryType,
                title = titleName,
                objectId = titleObjectId,
                bookId = titleBookId,
                thumbnailUrl = titlePhotoUrl
            )
            selectedTitleMoreOptPos = position
            showBottomPanelView(BOTTOM_PANEL_FOR_TITLE, listTitleInfo)
        }
    }

    private val onMoreOptionClickListener =
        object : PlayListMoreOptionsRecyclerAdapter.OnMoreOptionItemClickListener {
            // Options are matched by their displayed resource text, so each option string must
            // stay distinct and equal to its entry in the option arrays.
            override fun onOptionSelected(title: String) {
                // The panel closes after handling unless the sort submenu replaced the main menu.
                // Early returns below also skip the close.
                var isMainMenuFlow = true
                // Offline blocks every option. The early return also leaves the panel open.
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
                    titleIntent.putExtraJson<Any>("list_name", currentPlayListInfoItem)
                    startActivityForResult(titleIntent, ADD_TITLES_REQ_CODE)
                } else {
                    if (title == resources.getString(R.string.delete_list_text)) {
                        // A list cannot be deleted while the player is playing it.
                        if (audioPlayerHelper.isPlaying && currentListId == audioPlayerHelper.currentPlayListInfo?.currentListId) {
                            Toast.makeText(
                                this@PlayListOverviewActivity,
                                "Current playing list cannot be deleted",
                                Toast.LENGTH_SHORT
                            ).show()
                            return
                        }
                        playListOverviewViewModel.removePlayList(
                            listId = currentListId,
                            listInfo = currentPlayListInfoItem
                        )
                    } else {
                        if (title == resources.getString(R.string.add_to_another_list_text_view)) {
                            moveAddToListActivity()
                        } else if (title == resources.getString(R.string.add_to_list_text_view)) {
                            moveAddToListActivity()
                        } else if (title == resources.getString(R.string.share_title_text)) {
                            if (selectedTitleForMoreOptions != null) {
                                ShareUtils.shareBook(
                                    this@PlayListOverviewActivity,
                                    selectedTitleForMoreOptions!!
                                )
                            }
                        } else if (title == resources.getString(R.string.delete_from_the_list_text)) {
                            playListOverviewViewModel.removeBookFromPlayList(
                                selectedTitleForMoreOptions?.bookId ?: 0,
                                selectedTitleForMoreOptions?.objectId ?: "",
                                currentListId
                            )
                        } else if (title == resources.getString(R.string.delete_from_user_list_text)) {
                            if (audioPlayerHelper.isPlaying && currentListId == audioPlayerHelper.currentPlayListInfo?.currentListId) {
                                Toast.makeText(
                                    this@PlayListOverviewActivity,
                                    "Current playing list cannot be deleted",
                                    Toast.LENGTH_SHORT
                                ).show()
                                return
                            }
                            // Passing false removes the list from the user's lists.
                            // likeUnlikeObserver then finishes the activity on any result.
                            playListOverviewViewModel.updateListLikeUnlikeStatus(
                                currentPlayListInfoItem,
                                false,
                                currentPlayListInfoItem.listId
                            )
                        } else if (title == resources.getString(R.string.search_in_the_list_text)) {
                            updateSearchViewForPlaylistTitles(true)
                        } else {
                            if (title == resources.getString(R.string.sort_the_list_text)) {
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
                                // Only partial progress (strictly between 0 and 1, e.g. 0.4)
                                // triggers the clear-progress prompt; 0 or 1.0 goes straight to
                                // the sort submenu. Either way the submenu is not shown after the
                                // prompt, so the user has to pick the sort option again.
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
                                // The panel switches in place to the sort submenu. The header
                                // shows the chosen option text, and the rows become the sort
                                // options with no title info.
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
                                isMainMenuFlow = false
                            } else {
                                if (title == resources.getString(R.string.mark_as_finished_state_text)) {
                                    // An empty account email means no signed-in user. Starting the
                                    // account screen with a negative request code delivers no
                                    // result back here.
                                    if (UserAccountPrefsHelper.getInstance(this@PlayListOverviewActivity).emailFromAccount.isEmpty()) {
                                        val loginIntent = Intent(
                                            this@PlayListOverviewActivity,
                                            AccountActivity::class.java
                                        )
                                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        startActivityForResult(loginIntent, -1, null)
                                    } else {
                                        // The list's currently stored finished state is passed
                                        // along with the list.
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
                                    selectedSortOption = SORT_DURATION
                                    // If fewer titles are loaded than bookCount, all of them are
                                    // requested (limit bookCount, offset 0) and rebinding waits
                                    // for listOfBooksObserver. Otherwise the loaded titles are
                                    // rebound from offset 0. The same rule applies to each sort
                                    // option below.
                                    if (currentPlayListInfoItem.bookCount != currentPlayListBooks.size) {
                                        playListOverviewViewModel.fetchBooksForList(
                                            currentListId,
                                            currentPlayListInfoItem.bookCount,
                                            0
                                        )
                                    } else {
                                        setDataToAdapter(currentPlayListBooks, 0)
                                    }
                                } else if (title == resources.getString(R.string.sort_by_updated)) {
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
                playListOverviewViewModel.addBookToPlayList(
                    booksItem.bookId,
                    booksItem.objectId,
                    booksItem.title,
                    booksItem.authorName,
                    currentPlayListInfoItem.listName,
                    currentPlayListInfoItem.listOwnerName,
                    currentPlayListInfoItem.listId
                )
                // Adding a title from search closes the search view.
                if (findViewById<RelativeLayout>(R.id.searchInListLayout).visibility == View.VISIBLE) {
                    updateSearchViewForPlaylistTitles(false)
                }
            }

            override fun onSuggestedTitleViewed(booksItem: BooksItem, position: Int) {
                SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
                val intent = Intent(this@PlayListOverviewActivity, BookOverViewActivity::class.java)
                intent.putExtra("extra_source", "Suggested Titles")
                intent.putExtraJson<Any>("list_name", currentPlayListInfoItem)
                intent.putExtra("is_owner_of_list", isOwnerOfTheList())
                startActivityForResult(intent, BOOK_OVERVIEW_REQ_CODE)
            }
        }

    /**
     * Every status hides the loader, and the panel closes even on a null result.
     */
    private val addToListObserver = Observer { result: IRNetworkResult? ->
        hideBottomSheetPanel()
        when (result?.status) {
            IRNetworkStatus.IR_FAILED,
            IRNetworkStatus.IR_LOADING,
            IRNetworkStatus.IR_SUCCESS -> hideTransparentLoader()
        }
    }
    /**
     * How a fetched book is handled depends on bookActionSource. In the listen flow the loader is
     * never shown and a success stops here. In the read flow, loading shows the loader and failure
     * shows a toast and stops.
     */
    private val bookObjectObserver = Observer { result: IRNetworkResult? ->
        when (result?.status) {
            IRNetworkStatus.IR_LOADING -> {
                if (bookActionSource == ACTION_LISTEN) {
                    return@Observer
                }
                showTransparentLoader(this@PlayListOverviewActivity)
            }
            IRNetworkStatus.IR_FAILED -> {
                hideTransparentLoader()
                if (bookActionSource != ACTION_LISTEN) {
                    Toast.makeText(
                        this@PlayListOverviewActivity,
                        resources.getString(R.string.something_went_wrong),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@Observer
                }
            }
            IRNetworkStatus.IR_SUCCESS -> {
                hideTransparentLoader()
                if (bookActionSource == ACTION_LISTEN) {
                    return@Observer
                }
            }
        }
        val data = result?.data as BooksItem?
        if (data != null && data.objectId?.isNotEmpty() == true) {
            selectedBookObj = data
            processBookObjectResponse(data)
        }
    }
    private val loadSkuLiveData = Observer<Boolean> { }
    /**
     * The option set shows download-in-progress options only while this list has an entry in the
     * download map.
     */
    private val downloadListObserver = Observer { downloadList: HashMap<Long, DownloadList>? ->
        downloadList?.let {
            playListOverviewViewModel.setIsDownloadDataAvailable(it.containsKey(currentListId))
            if (it.containsKey(currentListId)) {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    dataSet = resources.getStringArray(R.array.download_in_progress_list_options),
                    titleInfo = currentPlayListInfoItem
                )
            } else {
                playListMoreOptionsRecyclerAdapter.updateDataSet(
                    dataSet = resources.getStringArray(R.array.list_options),
                    titleInfo = currentPlayListInfoItem
                )
            }
        }
    }
    /**
     * Every status hides the loader. Only a PlayListInfoItem payload replaces the current list and
     * rebinds the UI.
     */
    private val listResponseObserver = Observer { result: IRNetworkResult? ->
        when (result?.status) {
            IRNetworkStatus.IR_FAILED,
            IRNetworkStatus.IR_LOADING,
            IRNetworkStatus.IR_SUCCESS -> hideTransparentLoader()
        }

        result?.data?.let { playListInfoItem ->
            if (playListInfoItem is PlayListInfoItem) {
                this@PlayListOverviewActivity.currentPlayListInfoItem = playListInfoItem
                bindDataWithUI()
            }
        }
    }

    private val listOfBooksObserver = Observer { result: IRNetworkResult? ->
        result?.let {
            when (it.status) {
                IRNetworkStatus.IR_FAILED -> hideContentLoader()
                IRNetworkStatus.IR_LOADING -> showContentLoader()
                IRNetworkStatus.IR_SUCCESS -> hideContentLoader()
            }
        }
        // The cast is unchecked. A payload of another shape throws inside this block and is only
        // printed, leaving currentPlayListBooks unchanged.
        try {
            if (result?.status == IRNetworkStatus.IR_SUCCESS) {
                var listOfBooks =
                    result.data as List<ListTitleInfo>
                listOfBooks = listOfBooks.filter { listTitleInfo: ListTitleInfo ->
                    if (listTitleInfo.objectId == Constants.STORY_TITLE_OBJECT_ID) {
                        if (!UserAccountPrefsHelper.getInstance(this@PlayListOverviewActivity).shouldShowStoryTitle) {
                            return@filter false
                        }
                    }
                    true
                }
                // updating adapter with whole list data.
                if (offsetLimit == 0) {
                    currentPlayListBooks = listOfBooks
                    insertTitlesForPlayList(currentPlayListBooks)
                    return@Observer
                }
                currentPlayListBooks = listOfBooks;
                setDataToAdapter(listOfBooks, offsetLimit)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private val globalAudioPlayerObserver = Observer { globalAudioPlayer: SessionManagerHelper.GlobalAudioPlayer? ->
        val isGlobalPlayerPlaying = globalAudioPlayer?.isPlaying ?: false
        // Any update hides the progress bar. A null player state counts as not playing.
        icProgressBar.visibility = View.GONE
        if (isGlobalPlayerPlaying) {
            wavePlayPauseView.play(isGlobalPlayerPlaying)
        } else {
            wavePlayPauseView.play(isGlobalPlayerPlaying)
        }
    }

    private val networkObserver = Observer { isNetworkAvailable: Boolean? ->
        isConnectedToNetwork = isNetworkAvailable == true
    }

    private val removeTitleObserver = Observer { result: Boolean? ->
        if (result == true) {
            var playListProgress =
                userPrefsHelper.getProgressForPlayList(currentListId)
            if ((playListProgress?.playListProgress
                    ?: 0.0f) > 0.0f
            ) {

                val bookAudioProgress =
                    selectedTitleForMoreOptions?.objectId?.let {
                        // Drops the removed title's entry from the stored record itself, so the
                        // later save persists the removal.
                        playListProgress?.audioProgress?.remove(it)
                        playListProgress
                    }

                // Runs when audioIndexPlaying equals the number of remaining audioProgressMap
                // entries. If no title was selected, both sides are null and compare equal, so the
                // branch still runs with nothing to iterate. The list progress is reset to 0, the
                // summary fields are rebuilt from the remaining entries, and the record is saved
                // with the flag false.
                if (bookAudioProgress?.audioIndexPlaying == bookAudioProgress?.audioProgressMap?.size) {
                    playListProgress?.playListProgress = 0.0f
                    var maxAudioPercent: Float = 0.0f;
                    var maxTotalAudioPercent: Float = 0.0f;
                    var maxSummaryPercent: Float = 0.0f;
                    bookAudioProgress?.audioProgressMap?.forEach {
                        if (maxAudioPercent < it.value.audioProgressPercent)
                            maxAudioPercent = it.value.audioProgressPercent;
                        if (maxTotalAudioPercent < it.value.totalAudioDuration)
                            maxTotalAudioPercent = it.value.audioProgressPercent;
                        if (maxSummaryPercent < it.value.summaryProgressPercent)
                            maxSummaryPercent = it.value.audioProgressPercent;
                    }
                    playListProgress?.audioProgressPercent = maxAudioPercent
                    playListProgress?.totalAudioDuration = maxTotalAudioPercent
                    playListProgress?.summaryProgress = maxSummaryPercent
                    userPrefsHelper.updatePlayListProgress(
                        currentListId,
                        playListProgress,
                        false
                    )
                }
            }
            // The count is lowered locally so the bookCount-versus-size checks in the sort options
            // agree before the refetch arrives.
            currentPlayListInfoItem.bookCount = currentPlayListInfoItem.bookCount - 1
            val selectedTitle = selectedTitleForMoreOptions?.objectId ?: ""
            currentPlayListBooks = currentPlayListBooks.filter { listTitleInfo: ListTitleInfo ->
                listTitleInfo.objectId != selectedTitle
            }
            // The list data is refetched while the local copy is rebound from offset 0 at once.
            playListOverviewViewModel.fetchPlayListData(listId = currentListId)
            setDataToAdapter(currentPlayListBooks, 0)
            bindDataWithUI()
        }
        // The panel closes whether or not the removal succeeded.
        hideBottomSheetPanel()
    }

    private val removeListObserver = Observer { result: Boolean? ->
        if (result == true) {
            finish()
        }
    }

    private val likeUnlikeObserver: Observer<Boolean> = Observer {
        // Any emitted value, true or false, closes the screen.
        finish()
    }
}
