package co.oblatia.android.activity

import android.app.AlertDialog
import android.content.Intent
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.replace
import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.NetworkConstants

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {
    private var isConnectedToNetwork = false

    private var loadingDialog: AlertDialog? = null

    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var currentPlayListInfoItem: PlayListInfoItem
    private lateinit var privateListAlertDialogView: View
    private var currentPlayListBooks: List<ListTitleInfo>? = null
    private var currentListId: Long = 0

    /**
     * The offline check runs before the result is inspected, so while offline every result, even a
     * success, only shows the no-network layout.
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
            is IRNetworkResult.Success<*> ->
                if (networkResult.response.isSuccessful) {
                    findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
                    findViewById<View>(R.id.playListLoadingView).visibility = View.GONE
                    val responseModel: ListResponseModel? = networkResult.response.body() as? ListResponseModel
                    if (responseModel != null && !responseModel.playListInfo.isNullOrEmpty()) {
                        for (playListInfoItemitem in responseModel.playListInfo) {
                            // Only the entry whose listId equals currentListId is used. If none
                            // matches, nothing is stored and only the icons are updated.
                            if (playListInfoItemitem.listId == currentListId) {
                                currentPlayListInfoItem = playListInfoItemitem
                                // An empty list returns early, which also skips updating the
                                // player and the stored lists.
                                if (playListInfoItemitem.bookCount == 0) {
                                    showSuggestedBooksUI()
                                    updateIconStates()
                                    return@Observer
                                }
                                run {
                                    // The player's copy is replaced only when it is playing this
                                    // same list.
                                    if (audioPlayerHelper.currentPlayListInfo != null) {
                                        if (audioPlayerHelper.currentPlayListInfo?.currentListId == currentPlayListInfoItem.listId) {
                                            audioPlayerHelper.currentPlayListInfo
                                                ?.playListInfoItem = currentPlayListInfoItem
                                        }
                                    }
                                    // The stored entry with the same listId is replaced by the
                                    // fresh one.
                                    userPrefsHelper.updateUserPlayLists(
                                        userPrefsHelper.getUserPlayLists()
                                            .replace(playListInfoItemitem) { it.listId == currentListId }
                                    )
                                    if (userPrefsHelper.isListIsInDownloads(currentListId)) {
                                        val playListInfoItem = userPrefsHelper
                                            .getPlayListFromDownloads(currentListId)
                                        // The downloaded copy counts as current only when both
                                        // updatedAt and bookCount match. A missing downloaded
                                        // entry counts as out of date and shows the sync icon.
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
                                            // Downloads are refreshed only when the book list is
                                            // already loaded. Otherwise only the sync icon is
                                            // shown.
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
                    findViewById<AppCompatButton>(R.id.addTitlesBtnView).isClickable = false
                }
            is IRNetworkResult.Failure -> {

            }
        }
    }

    private fun checkForPrivateListAlertPref() {
        val isPrivateListPrefExists = UserAccountPrefsHelper.getInstance(this)
            .getPrivateListAlertPref(currentListId)
        // The alert shows only for private lists, compared without regard to case, when no
        // preference has yet been stored for this list.
        if (isPrivateListPrefExists.isNullOrEmpty() && (currentPlayListInfoItem
                .listTypeStatus.equals("private", ignoreCase = true))
        ) {
            // An open dialog is never stacked over.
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
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // With a request code of -1, no result is delivered back.
                        startActivityForResult(intent, -1, null)
                    }
                })
            val privateListAlertMsg = resources
                .getString(R.string.private_list_alert_msg)
            val privateListAlertMessage = SpannableString(privateListAlertMsg)
            privateListAlertDialogView.findViewById<AppCompatTextView>(R.id.dialogMsgView)
                .text = privateListAlertMessage
            BetterLinkMovementMethod
                .linkify(Linkify.ALL, privateListAlertDialogView.findViewById<AppCompatTextView>(R.id.dialogMsgView))
            privateListAlertDialogView.findViewById<AppCompatButton>(R.id.okBtn)
                .setOnClickListener {
                    // Storing the preference keeps the alert from showing again for this list.
                    UserAccountPrefsHelper.getInstance(this).updatePrivateListAlertPref(
                        currentListId,
                        currentPlayListInfoItem.listTypeStatus,
                        false
                    )
                    loadingDialog?.dismiss()
                }

            // The alert view is reused across dialogs, and Android throws IllegalStateException
            // when a view that still has a parent is added again, so it is detached first.
            if (privateListAlertDialogView.parent != null) {
                (privateListAlertDialogView.parent as ViewGroup)
                    .removeView(privateListAlertDialogView)
            }
            // Because the dialog cannot be cancelled, only the OK button closes it.
            loadingDialog = AlertDialog.Builder(this)
                .setView(privateListAlertDialogView)
                .setCancelable(false)
                .show()
        }
    }


    private fun showErrorDialog(error: String) {
        // If another dialog is already showing, this error is dropped rather than queued.
        if (loadingDialog?.isShowing == true) {
            return
        }
        loadingDialog = AlertDialog.Builder(this).setMessage(error)
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok) { dialog, which ->
                if (UserAccountPrefsHelper.getInstance(this)
                        .isListIsInDownloads(currentListId)
                ) {
                    // A list that cannot be found is removed from downloads before the screen
                    // closes.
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
     * This syncs the downloaded copy with the server list by object id. For example, if the
     * downloaded copy has A and B and the server has B and C, A is removed from downloads and only
     * C is queued for download.
     */
    private fun updateDownloadedPlaylist() {
        val playListInfoItem =
            userPrefsHelper.getPlayListFromDownloads(currentListId)
        val objectIdWithBookIds: MutableMap<String, Long?> = HashMap()
        findViewById<AppCompatImageView>(R.id.playListSync).visibility = View.GONE

        if (playListInfoItem != null && playListInfoItem.listOfTitlesInfo != null) {
            for (titleInfo in playListInfoItem.listOfTitlesInfo!!) {
                objectIdWithBookIds[titleInfo.objectId] = titleInfo.bookId
            }
        }
        if (playListInfoItem?.listOfTitlesInfo != null) {
            for (titleInfo in playListInfoItem.listOfTitlesInfo!!) {
                // Titles that are no longer on the server list are dropped from downloads and from
                // the map, so the loop below treats only truly new ids as missing.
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

        for (objectId in currentPlayListInfoItem.bookObjectIds) {
            if (!objectIdWithBookIds.containsKey(objectId)) {
                newBooksForDownloadingList.add(objectId)
            }
        }
        // The download helper is called only when at least one title is new.
        if (newBooksForDownloadingList.size > 0) {
            BookMoreOptionsHelper.getInstance(this@PlayListOverviewActivity).downloadPlayList(
                currentListId,
                currentPlayListInfoItem,
                newBooksForDownloadingList
            )
        }
    }
}
