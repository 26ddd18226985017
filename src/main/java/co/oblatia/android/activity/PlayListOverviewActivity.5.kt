package co.oblatia.android.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.PlayListBooksInfoResponse
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import com.google.android.exoplayer2.PlaybackParameters
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    private lateinit var userPrefsHelper : UserAccountPrefsHelper
    private var isConnectedToNetwork: Boolean = false
    private lateinit var audioPlayerHelper : AudioPlayerHelper

    private val ACTION_LISTEN : Int = 0
    private var selectedBookObj : BooksItem? = null
    private var bookActionSource = 0

    lateinit var currentPlayListInfoItem : PlayListInfoItem
    var hasNextSetOfData : Boolean = false
    private var isFromPlayAllAudio : Boolean = false
    private var isFromPlayAllResume : Boolean = false
    var offsetLimit : Int = 0
    private var offsetLimitForRequest : Int = 0
    private lateinit var playListOverviewViewModel : PlayListOverviewViewModel
    private lateinit var titleItemRecyclerAdapter : PlaylistTitleItemRecyclerAdapter
    private var selectedSortOption : Int = 0

    private fun processBookObjectResponse(selectedBookObj: BooksItem?) {
        if (selectedBookObj == null) {
            Toast.makeText(this,resources.getString(R.string.oops_error_text),Toast.LENGTH_SHORT).show()
            return
        }
        val isBookDownloaded = userPrefsHelper.isBookInDownloads(selectedBookObj.objectId)
        // Offline, a book can be opened only if it is already downloaded.
        if(!isConnectedToNetwork && !isBookDownloaded){
            Toast.makeText(this,resources.getString(R.string.no_internet_taost_message),Toast.LENGTH_SHORT).show()
            return
        }
        this.selectedBookObj = selectedBookObj
        // Any source other than ACTION_LISTEN (0) takes the read path.
        if(bookActionSource == ACTION_LISTEN){
            if(AppUtils.canAccessListen(this,selectedBookObj)){
                // Playing or reading a title likes the playlist, but only for a logged-in user who
                // has not liked it yet.
                if(!currentPlayListInfoItem.likeStatus && isLoggedInUser()){
                    playListOverviewViewModel.updateListLikeUnlikeStatus(currentPlayListInfoItem,true,currentPlayListInfoItem.listId)
                }
                if (!selectedBookObj.audio.isNullOrEmpty()){
                    AnalyticsUtils.logAudioScreenEvent(this,selectedBookObj,false,"PlayList")
                    // The book is queued only when a playlist is attached to the helper. Otherwise
                    // the safe calls skip the put.
                    audioPlayerHelper.currentPlayListInfo?.audioBooksQueueMap?.put(selectedBookObj.objectId,selectedBookObj)
                    audioPlayerHelper.selectedBookItem = selectedBookObj
                    audioPlayerHelper.updateMediaSources(selectedBookObj,selectedBookObj.audio, isFromPlayAllAudio)

                    // Defaults to the first audio item. Index 0 exists because the list was
                    // checked as non-empty above.
                    var audioContentId = selectedBookObj.audio[0].objectId
                    var audioContentPlayingDuration: Long = 0
                    val bookProgressItem = userPrefsHelper.getProgressForLibBook(selectedBookObj.objectId)

                    if (bookProgressItem != null){
                        if (bookProgressItem.bookLastListenContentId.isNotEmpty()){
                            audioContentId = bookProgressItem.bookLastListenContentId
                            audioContentPlayingDuration = bookProgressItem.lastDuration
                        }else{
                            // With no saved content id, the item is derived from the rounded
                            // listen progress and stored with zero duration. Playback then starts
                            // at the beginning of that item.
                            audioContentId = AppUtils.getListenContentId(selectedBookObj,bookProgressItem.listenProgress.roundToInt())
                            UserAccountPrefsHelper.getInstance(this).updateProgressForBook(selectedBookObj.objectId,0f,bookProgressItem.listenProgress, "Listened",null,audioContentId,0,0,null)
                        }
                    }

                    val playbackParameters = PlaybackParameters(BookTheme.getInstance(this).audioSpeed)
                    audioPlayerHelper.exoPlayer?.playbackParameters = playbackParameters
                    var audioItemIndex = 0
                    // Seeking only happens for a single-book start or a play-all resume. A fresh
                    // play-all start keeps the player at its default position.
                    if(!isFromPlayAllAudio || isFromPlayAllResume){
                        selectedBookObj.audio.forEachIndexed { index, audioItem ->
                            if (audioContentId == audioItem.objectId) {
                                audioItemIndex = index
                                // Resume only when the saved position lies within this item
                                val playingDuration = if (audioItem.duration > audioContentPlayingDuration) audioContentPlayingDuration else 0L
                                // The saved duration is in seconds and the player expects
                                // milliseconds. For example, 90 becomes 90000.
                                val playerPosition = TimeUnit.SECONDS.toMillis(playingDuration)
                                audioPlayerHelper.exoPlayer?.seekTo(audioItemIndex, playerPosition)
                            }
                        }
                    }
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
    private fun showMainNagSubscriptionLayout() {
        if (SessionManagerHelper.getInstance().networkLiveData.value == true) {
            // While billing is not connected, a Play Store login dialog is shown instead of the
            // subscription screen. The row icons are then reset to the playing book, or to none.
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
                // A negative request code delivers no result back to this activity.
                startActivityForResult(intent, -1, null)
            }
        } else {
            Toast.makeText(this,resources.getString(R.string.no_internet_taost_message),Toast.LENGTH_SHORT).show()
        }
    }

    private val listOfBooksObserver = Observer<IRNetworkResult<*>> { result ->
        if (!isConnectedToNetwork) {
            findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
            return@Observer
        }
        when (result) {
            is IRNetworkResult.Requesting -> {
                // The full-screen loader appears only for the first page (offset 0). Later pages
                // keep the current list visible.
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
                // A null error message is passed on as an empty string.
                showErrorMessage(result.errorMessage ?: "")
            }
        }
    }

    private val globalAudioPlayerObserver = Observer<SessionManagerHelper.GlobalAudioPlayer> { player ->
        val playingBookId = audioPlayerHelper.currentAudioBookItem?.bookId ?: 0L
        when (player) {
            SessionManagerHelper.GlobalAudioPlayer.CLOSED -> titleItemRecyclerAdapter.updatePlayPauseIconState(0L)
            SessionManagerHelper.GlobalAudioPlayer.PAUSE -> titleItemRecyclerAdapter.updatePlayPauseIconState(playingBookId)
            SessionManagerHelper.GlobalAudioPlayer.PLAY -> titleItemRecyclerAdapter.updatePlayPauseIconState(playingBookId)
            // Keep the current icon state while buffering
            SessionManagerHelper.GlobalAudioPlayer.BUFFERING -> {}
            else -> titleItemRecyclerAdapter.updatePlayPauseIconState(0L)
        }
    }

    private fun processPlaylistTitlesResponse(success: IRNetworkResult.Success<*>) {
        // The body may be null, for example on an error response. The null checks below handle
        // that.
        val response = success.response.body() as PlayListBooksInfoResponse?
        if (success.response.isSuccessful) {
            // Skips a response whose offset is exactly 20 below offsetLimit while the sort option
            // is -1. For example, offset 40 with offsetLimit 60 returns early. The return also
            // skips the visibility updates at the end of this method.
            if (selectedSortOption == -1 && offsetLimit == (response?.offset ?: 0) + 20) {
                return
            }
            val listTitleInfo = response?.listTitleInfo
            if (response != null && listTitleInfo != null && listTitleInfo.isNotEmpty()) {
                setDataToAdapter(listTitleInfo, response.offset)
            } else if (!hasNextSetOfData) {
                showSuggestedBooksUI()
            }
        }
        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
        findViewById<View>(R.id.playListLoadingView).visibility = View.GONE
    }

}
