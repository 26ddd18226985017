package co.oblatia.android.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import co.oblatia.android.R
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.MiniConstants
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.viewmodel.PlayListOverviewViewModel

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var isConnectedToNetwork: Boolean = false
    private var currentListId: Long = 0
    /**
     * Offset of the last title page requested; used to drop duplicate requests.
     */
    private var offsetLimitForRequest: Int = 0
    private var currentPlayListBooks: MutableList<ListTitleInfo>? = null
    lateinit var currentPlayListInfoItem: PlayListInfoItem
    //Dialogs
    private lateinit var genericLoadingView: View

    private var loadingDialog: AlertDialog? = null

    private var playStoreLoginDialog: AlertDialog? = null
    private lateinit var playStoreDialogView: View

    private lateinit var listProgressAlertDialogView: View


    companion object {
        /**
         * Page size for each title request.
         */
        private const val TITLE_LOAD_LIMIT = 20
    }

    //Pagination starts
    fun loadTitles(offSet: Int) {
        // Skips a repeated request for an offset already asked for. Because the field starts at 0,
        // a call with offset 0 never fetches here.
        if (offsetLimitForRequest == offSet) {
            return
        }
        offsetLimitForRequest = offSet
        // Requests at most TITLE_LOAD_LIMIT titles from the given offset; with offset 40 this asks
        // for up to 20 titles starting at position 40.
        playListOverviewViewModel.fetchBooksForList(
            currentPlayListInfoItem.listId,
            TITLE_LOAD_LIMIT,
            offsetLimitForRequest,
            isLoadMore = true
        )
    }

    //Pagination ends

    /*loading dialog*/
    private fun showLoadingDialog(show: Boolean) {
        if (show) {
            // A view can have only one parent, so the shared loading view is detached from any
            // earlier dialog before it is set on a new one; otherwise adding it again throws.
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
        if (show) {
            if (listProgressAlertDialogView?.parent != null) {
                (listProgressAlertDialogView?.parent as ViewGroup).removeView(
                    listProgressAlertDialogView
                )
            }
            // This dialog is kept in the same loadingDialog field, so showLoadingDialog(false)
            // also dismisses it, and the reverse.
            loadingDialog = AlertDialog.Builder(this).setView(listProgressAlertDialogView)
                .setCancelable(true).show()
        } else if (loadingDialog?.isShowing == true) {
            loadingDialog?.dismiss()
        }
    }

    override fun onBackPressed() {
        val source = intent?.getStringExtra("title") ?: ""
        // When a shared link opened this screen as the task root, there is no screen behind it, so
        // the home screen is started in a new task before this one finishes.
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
        val dialog = AlertDialog.Builder(this)
        // Reuses the dialog view if it is still attached to an earlier dialog; otherwise a fresh
        // view is inflated.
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
            // The icon is flipped from the current like state: a liked list is unliked and shows
            // the add icon, and the reverse.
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
            // The remove icon marks a liked list and is tinted with login_btn_bg; the add icon
            // uses header_text_color.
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
            // A list that is already downloaded can still be removed without a subscription; only
            // a new download needs one.
            if (!isCurrentListDownloadedAlready && !IRBillingManager.getInstance(this).isSubscribedUser) {
                Toast.makeText(this, resources.getString(R.string.subscription_expired_toast), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // A list with zero or a negative book count has nothing to download.
            if (currentPlayListInfoItem.bookCount <= 0) {
                Toast.makeText(this, resources.getString(R.string.no_titles_to_download_toast_msg), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The presence of currentListId as a key in downloadListMap selects downloadPlayList
            // with the extra true argument instead of the remove-or-download branch.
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
                    // Attaches the loaded titles before the download starts; this may be null if
                    // no titles have been loaded.
                    currentPlayListInfoItem.listOfTitlesInfo = currentPlayListBooks
                    //downloading list and also marking list as like
                    BookMoreOptionsHelper.getInstance(this).downloadPlayList(
                        currentPlayListInfoItem.listId,
                        currentPlayListInfoItem,
                        currentPlayListInfoItem.bookObjectIds
                    )
                    // A new download also likes the list, but only for a logged-in user whose list
                    // is not liked yet.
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
}
