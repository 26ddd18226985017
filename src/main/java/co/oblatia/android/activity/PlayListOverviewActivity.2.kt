/*
 * Holds the LiveData observers behind a play list overview screen. Each one turns a network or
 * preference result into UI changes: status values show or hide loaders, and results fill
 * currentPlayListInfoItem and currentPlayListBooks before bindDataWithUI, insertTitlesForPlayList
 * or setDataToAdapter redraw the views. Fields such as currentListId, offsetLimit,
 * bookActionSource and selectedTitleForMoreOptions are read when a result arrives, so they must be
 * set before the request whose result they qualify. Removing a title also rewrites the stored play
 * list progress before the list is fetched again, and the list-removal and like/unlike observers
 * close the screen.
 */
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

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {
    private val ADD_TITLES_REQ_CODE = 10
    private val BOOK_OVERVIEW_REQ_CODE = 11
    /**
     * Read by the download and remove-title observers, so it must be assigned before either of
     * them fires, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var currentPlayListInfoItem: PlayListInfoItem
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    private lateinit var playListMoreOptionsRecyclerAdapter: PlayListMoreOptionsRecyclerAdapter
    private lateinit var moreOptionsView: View
    /**
     * ACTION_READ and ACTION_LISTEN are the values compared against bookActionSource in
     * bookObjectObserver.
     */
    private var ACTION_READ = 0
    private val ACTION_LISTEN = 1
    private var SORT_DURATION = 0
    private val SORT_LAST_ADDED = 1
    private val SORT_PROGRESS = 2
    private var currentPlayListBooks: List<ListTitleInfo> = ArrayList()
    private var currentListId: Long = 0L
    /**
     * Starts at -1, which is outside the SORT_ values 0 to 2.
     */
    private var selectedSortOption = -1
    /**
     * Starts at -1, which matches neither action, so bookObjectObserver treats it like a read: it
     * shows the loader and toasts on failure.
     */
    private var bookActionSource = -1
    /**
     * Zero makes listOfBooksObserver hand the whole list to insertTitlesForPlayList. Any other
     * value goes to setDataToAdapter together with this offset.
     */
    private var offsetLimit: Int = 0
    private var isConnectedToNetwork: Boolean = false
    private var selectedBookObj: BooksItem? = null
    private var isFromPlayAllAudio: Boolean = false
    private val BOTTOM_PANEL_FOR_USER_LIST = 1
    private val BOTTOM_PANEL_FOR_TITLE = 2
    private var selectedTitleForMoreOptions: BooksItem? = null
    private var selectedTitleMoreOptPos: Int = 0
    private var loadingDialog: AlertDialog? = null

    /**
     * Hides the bottom sheet on every emission, loading included. A null result has no status and
     * leaves the transparent loader as it is.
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
     * Listen requests get no loader and no toast, and they return on loading and success, so only
     * a failed listen reaches the data handling below. Read requests on loading or success fall
     * through to it as well.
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
        // A cast to BooksItem?; any other non-null data type throws ClassCastException, which this
        // observer does not catch.
        val data = result?.data as BooksItem?
        if (data != null && data.objectId?.isNotEmpty() == true) {
            // Kept so that later steps can reuse the last book that arrived with a non-empty
            // objectId.
            selectedBookObj = data
            processBookObjectResponse(data)
        }
    }
    private val loadSkuLiveData = Observer<Boolean> { }
    /**
     * The map is keyed by list id. For example, a map holding key 42 while currentListId is 42
     * sets the view model flag to true and switches the options to the download-in-progress set.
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
     * Data of any type other than PlayListInfoItem is ignored, so the current item and UI stay
     * unchanged.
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
        // Any exception here, including a failed cast, is printed and the adapter update is
        // skipped.
        try {
            if (result?.status == IRNetworkStatus.IR_SUCCESS) {
                // The generic cast is unchecked: only the List itself is verified at runtime, not
                // its element type.
                var listOfBooks =
                    result.data as List<ListTitleInfo>
                // Only the story title entry can be dropped, and only while the user preference
                // says it should be hidden.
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

    /**
     * Both branches pass the same flag, so play() receives true while playing and false otherwise.
     * A null player counts as not playing.
     */
    private val globalAudioPlayerObserver = Observer { globalAudioPlayer: SessionManagerHelper.GlobalAudioPlayer? ->
        val isGlobalPlayerPlaying = globalAudioPlayer?.isPlaying ?: false
        // The progress bar is hidden on every update, whatever the playing state.
        icProgressBar.visibility = View.GONE
        if (isGlobalPlayerPlaying) {
            wavePlayPauseView.play(isGlobalPlayerPlaying)
        } else {
            wavePlayPauseView.play(isGlobalPlayerPlaying)
        }
    }

    /**
     * A null value counts as disconnected.
     */
    private val networkObserver = Observer { isNetworkAvailable: Boolean? ->
        isConnectedToNetwork = isNetworkAvailable == true
    }

    private val removeTitleObserver = Observer { result: Boolean? ->
        if (result == true) {
            var playListProgress =
                userPrefsHelper.getProgressForPlayList(currentListId)
            // Stored progress is adjusted only when the list already has progress above zero.
            if ((playListProgress?.playListProgress
                    ?: 0.0f) > 0.0f
            ) {

                // Drops the removed title's entry from audioProgress and yields the same progress
                // object. It is null when no title is selected or the title has no objectId.
                val bookAudioProgress =
                    selectedTitleForMoreOptions?.objectId?.let {
                        playListProgress?.audioProgress?.remove(it)
                        playListProgress
                    }

                // If bookAudioProgress is null, both sides are null and compare equal. The list
                // progress is then reset and saved with zeros, because the loop below has nothing
                // to visit.
                if (bookAudioProgress?.audioIndexPlaying == bookAudioProgress?.audioProgressMap?.size) {
                    playListProgress?.playListProgress = 0.0f
                    var maxAudioPercent: Float = 0.0f;
                    var maxTotalAudioPercent: Float = 0.0f;
                    var maxSummaryPercent: Float = 0.0f;
                    // Takes each field's maximum over the remaining entries. For example,
                    // audioProgressPercent values 30 and 70 leave 70.
                    bookAudioProgress?.audioProgressMap?.forEach {
                        if (maxAudioPercent < it.value.audioProgressPercent)
                            maxAudioPercent = it.value.audioProgressPercent;
                        if (maxTotalAudioPercent < it.value.totalAudioDuration)
                            maxTotalAudioPercent = it.value.totalAudioDuration;
                        if (maxSummaryPercent < it.value.summaryProgressPercent)
                            maxSummaryPercent = it.value.summaryProgressPercent;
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
            // The count is decremented locally with no floor at zero, before the fresh data
            // requested below arrives.
            currentPlayListInfoItem.bookCount = currentPlayListInfoItem.bookCount - 1
            val selectedTitle = selectedTitleForMoreOptions?.objectId ?: ""
            currentPlayListBooks = currentPlayListBooks.filter { listTitleInfo: ListTitleInfo ->
                listTitleInfo.objectId != selectedTitle
            }
            // Requests fresh list data while the adapter is redrawn at once, from offset 0, with
            // the locally filtered list.
            playListOverviewViewModel.fetchPlayListData(listId = currentListId)
            setDataToAdapter(currentPlayListBooks, 0)
            bindDataWithUI()
        }
        // Runs on every result, including false or null.
        hideBottomSheetPanel()
    }

    /**
     * Only an explicit true closes the screen.
     */
    private val removeListObserver = Observer { result: Boolean? ->
        if (result == true) {
            finish()
        }
    }

    /**
     * Any emitted value, true or false, closes the screen.
     */
    private val likeUnlikeObserver: Observer<Boolean> = Observer {
        finish()
    }
}
