package co.oblatia.android.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import co.oblatia.android.R
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.PlayListProgress
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import timber.log.Timber

class PlayListOverviewActivity : BaseActivityWithAudioPlayer()
{
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel

    private var currentListId: Long = 0

    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    private var hasNextSetOfData = false
    private var offsetLimit = 0
    private val SORT_LAST_ADDED: Int
    private val SORT_PROGRESS: Int
    private var SORT_DURATION: Int
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private var isConnectedToNetwork = false

    private var selectedTitleForMoreOptions: BooksItem? = null

    private var selectedTitleMoreOptPos: Int = 0

    private var selectedSortOption = -1

    private lateinit var currentPlayListInfoItem: PlayListInfoItem

    private var currentPlayListBooks: List<ListTitleInfo> = ArrayList()

    private lateinit var titleItemRecyclerAdapter: PlaylistTitleItemRecyclerAdapter

    private lateinit var suggestedBooksAdapter: SuggestedBooksForListAdapter

    private fun setDataToAdapter(booksList: List<ListTitleInfo>, offset: Int) {
        // A first page, or an empty list after the suggestions view cleared it, starts the
        // accumulated list afresh instead of appending.
        if (currentPlayListBooks.isEmpty() || offset == 0) {
            currentPlayListBooks = ArrayList()
        }
        currentPlayListBooks = currentPlayListBooks.plus(booksList)

        // Next page starts right after this one: offset 40 gives offsetLimit 60.
        offsetLimit = offset + 20

        // A page holds 20 titles, so only a full page suggests more remain; if the total is an
        // exact multiple of 20, one further fetch returns an empty page and clears this flag.
        hasNextSetOfData = booksList.size == 20

        // A sort reorders every loaded title, so the adapter's whole data set is replaced, not
        // just the new page.
        if (selectedSortOption == SORT_PROGRESS) {
            currentPlayListBooks.forEach { listTitleInfo: ListTitleInfo ->
                val titleProgress = userPrefsHelper.getProgressForLibBook(listTitleInfo.objectId)
                // Progress is the larger of read and listen progress, with a missing value counted
                // as 0: read 0.4 and listen 0.7 give 0.7.
                listTitleInfo.bookProgress = if (titleProgress?.readProgress ?: 0F > titleProgress?.listenProgress ?: 0F)
                    titleProgress?.readProgress ?: 0F else titleProgress?.listenProgress ?: 0F
            }

            // Wrapping in ArrayList keeps the cast on the next line valid, since plus and
            // sortedWith return plain List.
            currentPlayListBooks = ArrayList(currentPlayListBooks.sortedWith(compareByDescending { it.bookProgress }))
            titleItemRecyclerAdapter.updateDataSet(true, currentPlayListBooks as ArrayList<ListTitleInfo>)
        } else if (selectedSortOption == SORT_LAST_ADDED) {
            currentPlayListBooks.forEach { listTitleInfo: ListTitleInfo ->
                listTitleInfo.updateAtInMilliSec = AppUtils.convertIso8601ToMilliSeconds(
                    listTitleInfo.updatedAt,
                    AppUtils.ISO_TIME_FORMAT_WITH_MILLI_SEC
                )
            }

            currentPlayListBooks = ArrayList(currentPlayListBooks.sortedWith(compareByDescending { it.updateAtInMilliSec }))
            titleItemRecyclerAdapter.updateDataSet(true, currentPlayListBooks as ArrayList<ListTitleInfo>)
        } else if(selectedSortOption == SORT_DURATION) {
            currentPlayListBooks = ArrayList(currentPlayListBooks.sortedWith(compareByDescending { it.audioDuration }))
            titleItemRecyclerAdapter.updateDataSet(true, currentPlayListBooks as ArrayList<ListTitleInfo>)
        } else {
            // Without a sort, a first page replaces the adapter data and later pages are passed as
            // the new page only.
            titleItemRecyclerAdapter.updateDataSet(offset == 0, ArrayList(booksList))
        }

        // A chosen sort applies to one load; later pages fall to the unsorted branch.
        selectedSortOption = -1

        if (audioPlayerHelper.isPlaying) {
            titleItemRecyclerAdapter.updatePlayPauseIconState(audioPlayerHelper.currentAudioBookItem?.bookId ?: 0)
        }

        updateIconStates()
        findViewById<AppCompatTextView>(R.id.listHeaderTitle).text = resources.getString(R.string.list_category_title_txt)
        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text = resources.getString(R.string.play_all_titles_text_view)
        findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.listTotalDuration).visibility = View.VISIBLE

        // The adapter is attached only for the first page so that loading more pages does not
        // reattach it.
        if (offset == 0) {
            findViewById<View>(R.id.listDivider).visibility = View.GONE
            findViewById<RecyclerView>(R.id.titlesRecyclerview).adapter = titleItemRecyclerAdapter
        }

        val existingPlaylistProgress = userPrefsHelper.getProgressForPlayList(currentListId)
        // Only progress above zero counts as saved; zero or missing progress is never recomputed.
        val isPlaylistProgressSaved = (existingPlaylistProgress?.playListProgress ?: 0F) > 0F
        // Recompute the saved progress when the list's total audio time no longer matches it
        if (isPlaylistProgressSaved &&
            existingPlaylistProgress?.totalAudioDuration != currentPlayListInfoItem.totalTitlesAudioTime) {
            // Saved progress was measured against the old total audio time, so it is rescaled to
            // the current total before being stored again.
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

    private fun showErrorMessage(errorMessage: String?) {
        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
        findViewById<View>(R.id.playListLoadingView).visibility = View.GONE

        showSuggestedBooksUI()

        Timber.e("Something went wrong...%s", errorMessage)

        AppUtils.getSnackBar(findViewById<LinearLayout>(R.id.listScreenParentLayout), errorMessage)
    }

    private fun showSuggestedBooksUI() {
        val suggestedBooks = SessionManagerHelper.getInstance().suggestedBooks

        findViewById<AppCompatTextView>(R.id.listHeaderTitle).text = resources.getString(R.string.suggested_playlist_titles_text)
        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text = resources.getString(R.string.add_titles_text_view)
        findViewById<View>(R.id.listDivider).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.listTotalDuration).visibility = View.GONE
        // Clearing the offset and the loaded titles makes the next successful load start from the
        // first page, replacing the suggestions.
        offsetLimit = 0
        currentPlayListBooks = ArrayList()
        findViewById<RecyclerView>(R.id.titlesRecyclerview).adapter = suggestedBooksAdapter
        suggestedBooksAdapter.updateDataSet(suggestedBooks)
    }

    companion object {
        private fun networkObserver(playListOverviewActivity: PlayListOverviewActivity, networkStatus: Boolean) {
            playListOverviewActivity.isConnectedToNetwork = networkStatus
            val playListProgress = playListOverviewActivity.userPrefsHelper.isListIsInDownloads(playListOverviewActivity.currentListId)
            val message = playListOverviewActivity.resources.getString(R.string.no_internet_taost_message)

            // The offline toast shows even for downloaded lists, but the layout below is left
            // alone for them.
            if (networkStatus != true) {
                Toast.makeText(playListOverviewActivity, message, Toast.LENGTH_SHORT).show()
                playListOverviewActivity.showProgressImageDrawable(false)
            }

            // Downloaded lists stay viewable offline, so the no-network layout is never shown for
            // them.
            if (playListProgress) {
                return
            }

            if (networkStatus == true) {
                playListOverviewActivity.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
                playListOverviewActivity.findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.VISIBLE
                playListOverviewActivity.findViewById<View>(R.id.playListLoadingView).visibility = View.GONE

                // Only an empty list is refetched on reconnect, so titles already loaded are not
                // fetched twice.
                if (playListOverviewActivity.currentPlayListBooks.isNullOrEmpty()) {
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

                // The adapter drops the row at the stored position; the local copy below is
                // searched by bookId instead, because sorting may have changed positions.
                playListOverviewActivity.titleItemRecyclerAdapter.onItemRemoved(
                    playListOverviewActivity.selectedTitleMoreOptPos,
                    playListOverviewActivity.selectedTitleForMoreOptions?.bookId ?: 0
                )
                // currentPlayListBooks is a read-only List, so removal works on a copy that then
                // replaces it.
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

                // Totals such as audio time change after a removal, so the list data is fetched
                // again.
                playListOverviewActivity.playListOverviewViewModel.getUpdatedDataForList(playListOverviewActivity.currentListId)
            } else {
                Toast.makeText(playListOverviewActivity, playListOverviewActivity.resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            }
        }

        private fun removeListObserver(playListOverviewActivity: PlayListOverviewActivity, status: Boolean) {
            if (status) {
                playListOverviewActivity.finish()
            } else {
                Toast.makeText(playListOverviewActivity, playListOverviewActivity.resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            }
        }

        private fun likeUnlikeObserver(playListOverviewActivity: PlayListOverviewActivity, likeUnlikeStatus: Boolean) {
            // The stored item is updated as well as the icon so the like state stays consistent
            // with the screen.
            playListOverviewActivity.currentPlayListInfoItem.likeStatus = likeUnlikeStatus
            playListOverviewActivity.findViewById<AppCompatImageView>(R.id.playListLikeUnlike)
                .setImageResource(if(likeUnlikeStatus) R.drawable.library_remove_icon else R.drawable.library_add_icon)

            // The observer is bound to this activity's lifecycle and stops once the activity is
            // destroyed.
            WorkManager.getInstance(playListOverviewActivity)
                .getWorkInfoByIdLiveData(playListOverviewActivity.playListOverviewViewModel.updatedListDataFromWorker.id)
                .observe(playListOverviewActivity) { info: WorkInfo ->
                    likeUnlikeObserverLambda21(playListOverviewActivity, info)
                }
        }
    }
}
