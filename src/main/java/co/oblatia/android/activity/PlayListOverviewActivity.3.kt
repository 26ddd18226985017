package co.oblatia.android.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import co.oblatia.android.R
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.network.DownloadList
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.PlayListOverviewViewModel

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var isConnectedToNetwork: Boolean = false
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel

    private var selectedTitleForMoreOptions: BooksItem? = null
    private lateinit var audioPlayerHelper: AudioPlayerHelper

    private val BOOK_OVERVIEW_REQ_CODE: Int

    private var playStoreLoginDialog: AlertDialog? = null

    private fun moveAddToListActivity() {
        val userEmail = UserAccountPrefsHelper.getInstance(this).emailFromAccount
        // With no stored account email the user is sent to the account screen instead of the
        // add-to-list screen.
        if (userEmail.isEmpty()) {
            val accountActivityIntentSetup: Intent.() -> Unit = {}
            val intent = Intent(this, AccountActivity::class.java).apply(accountActivityIntentSetup)

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A negative request code means this launch never delivers a result to
            // onActivityResult.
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
     * Paging offset for list fetches. It is reset to 0 whenever the list is reloaded.
     */
    internal var offsetLimit = 0

    private fun launchBookPagesActivity(item: BooksItem) {
        val bookPageIntentSetup: Intent.() -> Unit = {

            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            audioPlayerHelper.setAnotherAudioBookItem(item)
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

    private val ADD_TITLES_REQ_CODE: Int

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful return from adding titles or from a book overview triggers a reload,
        // which starts again from the first page: 20 titles at offset 0.
        if((requestCode == ADD_TITLES_REQ_CODE || requestCode == BOOK_OVERVIEW_REQ_CODE) && resultCode == Activity.RESULT_OK) {
            //reset the offset limit and fetch the list again
            offsetLimit = 0
            // Cleared together with the offset so the held titles and the paging position stay in
            // step for the reload.
            currentPlayListBooks = ArrayList()
            playListOverviewViewModel.fetchBooksForList(currentListId, 20, offsetLimit)
        }

        super.onActivityResult(requestCode, resultCode, data)

    }

    private fun addToListObserver(result: IRNetworkResult<*>) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                // do nothing
            }
            is IRNetworkResult.Success -> {
                // Success wraps any HTTP reply. Only a 2xx refreshes the list data. Among error
                // replies, only a conflict shows its server message, and only when that message is
                // non-empty.
                if (result.response.isSuccessful) {
                    playListOverviewViewModel.getUpdatedDataForList(currentListId)
                    processPlaylistTitlesResponse(result)
                } else {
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

    private fun bookObjectObserver(result: IRNetworkResult<Any>) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {

                // Only a 200 dismisses the loading dialog and processes the body. Any other code
                // wrapped in Success leaves the dialog showing.
                if (result.response.code() == 200) {
                    showLoadingDialog(false)
                    // The as? cast yields null for a body of any other type, and that null is
                    // passed on.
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

    private fun loadSkuLiveDataObserver(isBillingConnectionLoaded: Boolean) {
        if(isBillingConnectionLoaded) {
            if (SessionManagerHelper.getInstance().isBillingClientConnectionDone()) {
                playStoreLoginDialog?.hide()
            } else {
                playStoreLoginDialog?.hide()
            }
            // Observers are removed once billing reports loaded, so later emissions no longer
            // reach this activity.
            SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this)
        }
    }

    private fun showProgressImageDrawable(isProgressVisible: Boolean) {

        // Progress shows only while a download job for this list is still in the map. Otherwise
        // the icon is shown even when a caller asks for progress.
        val downloadListJobRunning = BookMoreOptionsHelper.getInstance(this).downloadListMap.containsKey(currentListId)
        if(isProgressVisible && downloadListJobRunning) {
            findViewById<ProgressBar>(R.id.listDownloadProgress).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).visibility = View.GONE
        } else {

            findViewById<ProgressBar>(R.id.listDownloadProgress).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).visibility = View.VISIBLE
        }

        val isListDownloaded = userPrefsHelper.isListIsInDownloads(currentListId)
        // Icon and tint are refreshed only when progress is hidden. The view's tag always mirrors
        // the drawable id it shows.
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
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).tag = resDrawable
            findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setImageResource(resDrawable)
        }
    }

    private fun downloadListObserver(downloadListMap: HashMap<Long, DownloadList>?) {
        val downloadListState = downloadListMap?.get(currentListId)
        // This test is true only for a non-null map that has no entry for this list. A null map
        // falls through to the when, where a null state matches no branch and nothing changes.
        if(downloadListMap?.containsKey(currentListId) == false) {
            showProgressImageDrawable(false)
            return
        }
        when(downloadListState) {
            is DownloadList.Requesting -> {
                showProgressImageDrawable(true)
            }
            is DownloadList.Success -> {
                showProgressImageDrawable(false)
            }
            is DownloadList.Failure -> {
                showProgressImageDrawable(false)
                // When online, the server's failure message is shown, if there is one. When
                // offline, only the generic no-internet message is shown.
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
        }

    }

    private var currentListId = 0L

    private var currentPlayListBooks: List<ListTitleInfo>? = null

}
