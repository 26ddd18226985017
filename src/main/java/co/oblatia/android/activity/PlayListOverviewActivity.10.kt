package co.oblatia.android.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CurrentPlayListInfo
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import kotlin.math.roundToInt

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    private val ADD_TITLES_REQ_CODE = 0x01
    private var BOTTOM_PANEL_FOR_LIST = 20
    private val BOTTOM_PANEL_FOR_USER_LIST = 30
    private val ACTION_LISTEN = 1012

    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    private var currentListId = 0L
    internal lateinit var currentPlayListInfoItem: PlayListInfoItem
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    private lateinit var audioPlayerHelper: AudioPlayerHelper

    private var currentPlayListBooks: MutableList<ListTitleInfo>? = null
    private lateinit var listProgressAlertDialogView: View
    private lateinit var moreOptionsView: View
    internal var offsetLimit = 0
    private var isFromPlayAllAudio = false
    private var isFromPlayAllResume = false
    private var isConnectedToNetwork = false
    private var bookActionSource = 0

    private fun onFetchBooksClick(activity: PlayListOverviewActivity, view: View) {
        // The subscription check runs first, so expired users see that message even when offline.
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
        // The loaded titles are cleared before refetching page one, which is 20 items from offset
        // 0.
        activity.currentPlayListBooks = mutableListOf()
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

    private fun onBottomPanelClick(activity: PlayListOverviewActivity, view: View) {
        // List owners get the user-list panel. Everyone else gets the read-only list panel.
        if (activity.isOwnerOfTheList()) {
            activity.showBottomPanelView(activity.BOTTOM_PANEL_FOR_USER_LIST)
        } else {
            activity.showBottomPanelView(activity.BOTTOM_PANEL_FOR_LIST)
        }
    }

    private fun onMoreOptionsClick(activity: PlayListOverviewActivity, view: View) {
        // This shows the top-level options header and hides any sub-options left open before.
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

    private fun onPlayAllClick(activity: PlayListOverviewActivity, view: View) {
        HapticFeedbackUtil.vibrate(activity, 112L)
        // Downloaded lists can play offline, so the network check applies only to lists not in
        // downloads.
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
        // The button's text picks the mode: play all when it matches the play-all string,
        // otherwise open add titles.
        if (playAllButtonText == activity.resources.getString(R.string.play_all_titles_text_view)) {
            // Returning here on a null or empty list is what keeps the [0] access further down
            // from throwing.
            if (activity.currentPlayListBooks.isNullOrEmpty()) return
            val booksMap = linkedMapOf<String, BooksItem?>()
            // Insertion order follows the list order, and titles with the same objectId collapse
            // to one entry. Values stay null until each book is fetched.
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
            // Stored progress is recomputed only when some progress exists and its total duration
            // differs from the list's current total audio time. A change in that total means
            // titles were added or removed since it was saved.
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
            val playListProgress =
                ((updatedProgressData?.playListProgress ?: 0F) * 100).roundToInt()
            // Rounding makes both ends restart from the first title. For example, progress 0.004
            // gives 0 and 0.996 gives 100, so neither shows the dialog. Only 1..99 offers the
            // resume choice.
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
                val firstObjectId = activity.currentPlayListBooks!![0].objectId
                // The first title is marked as requested before its data is fetched.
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

    private fun onResumeClick(activity: PlayListOverviewActivity, view: View) {
        activity.showPlaylistProgressAlertDialog(false)
        activity.isFromPlayAllResume = false
        // This needs currentPlayListBooks to be non-null and non-empty. It throws otherwise.
        activity.audioPlayerHelper.currentPlayListInfo?.makingReqForBookItems
            ?.set(activity.currentPlayListBooks!![0].objectId, true)
        // Stored progress is reset, so this starts the list over from its first title.
        activity.userPrefsHelper.updatePlayListProgress(
            activity.currentListId,
            PlayListProgress(activity.currentListId),
            true
        )
        activity.playListOverviewViewModel.getBookData(activity.currentPlayListBooks!![0].objectId)
    }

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
                // A title is dropped only if it was already listened to and is not the last one
                // played, so playback resumes on that title. Removal goes through the iterator so
                // the loop does not break while the map changes.
                if (progressData?.bookListenedStateMap?.containsKey(objId) == true && progressData.lastPlayedBookObjId != objId) {
                    it.remove()
                }
            }
        }
        // This flag is set before the fetch so the fetched book is handled as a resume.
        // onResumeClick clears it.
        activity.isFromPlayAllResume = true
        // When no title was played before, resume starts from the list's first title.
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
}
