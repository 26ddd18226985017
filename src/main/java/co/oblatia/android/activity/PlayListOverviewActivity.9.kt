/*
 * Drives the playlist overview screen by binding click, scroll and search listeners that turn user
 * actions into calls on the audio player helper, the sync service, dialog helpers and inherited
 * activity methods. The listeners share state through the fields: the list id, the list's titles
 * and the PlayListInfoItem, whose followStatus, likeStatus, bookCount and librariesCount decide
 * which branch each handler takes. addClickListeners reads moreOptionsView and
 * listProgressAlertDialogView as soon as it runs, so both must be initialized before it is called.
 * The adapters, helpers and currentPlayListInfoItem are read only inside callbacks, so they must
 * be set before the user can trigger them. Several handlers return early, with no feedback, when
 * no network is available.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.services.SyncDataService
import co.oblatia.android.utils.AlertDialogUtils
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.DialogUtils
import co.oblatia.android.utils.INTENT_ACTION_SYNC_FOLLOWING_PLAYLISTS
import co.oblatia.android.utils.LikeStatus
import co.oblatia.android.view.IRPlayListCoverImageLayout
import com.google.android.material.appbar.AppBarLayout

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    /**
     * Owns the playback queue; the add, start-again, resume and download handlers all queue,
     * reorder or remove items through it.
     */
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Stays 0 until assigned. It is the key for the previously played book, queue reordering,
     * download removal, likes and the share link.
     */
    private var currentListId: Long = 0
    /**
     * Titles of the list in list order. Whether it is empty decides the branch in the scroll
     * listener, the more-options panel and the add-titles button.
     */
    private var currentPlayListBooks: MutableList<ListTitleInfo> = mutableListOf()

    /**
     * Receives search queries only when the list has books (bookCount above 0), and an empty query
     * when search is closed.
     */
    private lateinit var titleItemRecyclerAdapter: PlaylistTitleItemRecyclerAdapter

    /**
     * Receives search queries instead of the titles adapter when bookCount is 0 or negative.
     */
    private lateinit var suggestedBooksAdapter: SuggestedBooksForListAdapter

    /**
     * Bottom-sheet panel with a main level and a sub level; its child views are looked up as soon
     * as listeners are bound.
     */
    private lateinit var moreOptionsView: View

    /**
     * Holds the start-again and resume buttons, so it must be inflated before addClickListeners
     * runs.
     */
    private lateinit var listProgressAlertDialogView: View

    /**
     * Internal rather than private, so code outside this class in the module can also read or set
     * it; every listener here dereferences it.
     */
    internal lateinit var currentPlayListInfoItem: PlayListInfoItem
    /**
     * Wires up every interactive view on the screen; call it once the views, the two panel views
     * and the layout manager's RecyclerView exist.
     */
    private fun addClickListeners() {
        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.titlesRecyclerview).layoutManager = linearLayoutManager


        // Collapses the app bar once the list is scrolled past its first rows and expands it near
        // the top, e.g. last fully visible position 1 gives expand, 6 gives collapse, and -1 (no
        // item fully visible) also gives expand.
        findViewById<RecyclerView>(R.id.titlesRecyclerview).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (currentPlayListBooks.isNotEmpty()) {
                    val lastItemOnScreen =
                        linearLayoutManager.findLastCompletelyVisibleItemPosition()
                    findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(lastItemOnScreen < 2)
                }
            }
        })

        moreOptionsView.findViewById<AppCompatImageView>(R.id.moreOptionsClose).setOnClickListener {
            hideBottomSheetPanel()
        }

        findViewById<AppCompatImageView>(R.id.playListSync).setOnClickListener {
            // Asks for confirmation first; only a positive answer (it == true) starts the sync
            // service.
            AlertDialogUtils().showSimpleAlertDialog(
                context = this,
                title = null,
                message = "The sync process will be started with your following lists and your search history. Are you sure you want to start the sync process?",
                isCancelable = true,
                negativeBtnText = "CANCEL",
                positiveBtnText = "OK",
                alertCb = {
                    if (it) {
                        startService(Intent(this, SyncDataService::class.java).apply {
                            action = INTENT_ACTION_SYNC_FOLLOWING_PLAYLISTS
                        })
                    }
                })
        }

        // Restores the toolbar to its non-search state: it hides the search view and close icon,
        // shows the sync icon again, collapses the search view and drops its focus.
        findViewById<AppCompatImageView>(R.id.searchCloseIcon).setOnClickListener {
            findViewById<SearchView>(R.id.searchInPlayList).visibility = View.GONE

            findViewById<AppCompatImageView>(R.id.playListSync).visibility = View.VISIBLE

            findViewById<AppCompatImageView>(R.id.searchCloseIcon).visibility = View.GONE

            findViewById<SearchView>(R.id.searchInPlayList).isIconified = true
            findViewById<SearchView>(R.id.searchInPlayList).onActionViewCollapsed()

            findViewById<SearchView>(R.id.searchInPlayList).clearFocus()

            // Resets the titles adapter's filter with an empty query so the filtering applied by
            // the query listener below no longer limits it.
            titleItemRecyclerAdapter.filter.filter("")
            findViewById<AppCompatTextView>(R.id.overViewTitle).visibility = View.VISIBLE
            // The title view is shown again and refilled from the list's own title, because the
            // toolbar title is restored whenever search closes.
            currentPlayListInfoItem.run {
                findViewById<AppCompatTextView>(R.id.overViewTitle).text = listTitle
            }
        }


        findViewById<AppCompatImageView>(R.id.playListMoreOptions).setOnClickListener {
            // Without a network connection the tap is ignored silently.
            if (!AppUtils.isNetWorkAvailable(this)) return@setOnClickListener
            // isUserLoggedIn is compared with true because it may be null; either flag being set
            // counts as logged in.
            if (isUserLoggedIn == true || isLoggedInUser) {
                // Each opening resets the panel to its main level and hides the sub level left
                // from a previous visit.
                val moreOptionsMainLayout = moreOptionsView.findViewById<View>(R.id.moreOptionsMainLayout)
                moreOptionsMainLayout.isVisible = true
                moreOptionsView.findViewById<View>(R.id.moreOptionsSubLayout).isVisible = false

                val addListToReadingList =
                    moreOptionsMainLayout.findViewById<AppCompatImageView>(R.id.addRemoveListFromReadingList)
                // Labels are refreshed only when the list has titles; an empty list just shows the
                // panel with whatever labels it last had.
                if (currentPlayListBooks.isNotEmpty()) {
                    if (currentPlayListInfoItem.followStatus) {
                        addListToReadingList.setImageResource(R.drawable.remove_circle_icon)
                        moreOptionsMainLayout.findViewById<AppCompatTextView>(R.id.listFollowText).text =
                            "Remove from Reading List"
                    } else {
                        addListToReadingList.setImageResource(R.drawable.add_circle_icon)
                        moreOptionsMainLayout.findViewById<AppCompatTextView>(R.id.listFollowText).text =
                            "Add to Reading List"
                    }

                    val librariesCount =
                        currentPlayListInfoItem.librariesCount
                    val listAddedToLibraries =
                        moreOptionsMainLayout.findViewById<AppCompatTextView>(R.id.listAddedToLibraries)
                    // The plural is picked before formatting, e.g. 3 gives "Added to 3 Libraries",
                    // 1 gives "Added to 1 Library", and 0 falls through to "Add to Library".
                    if (librariesCount > 0) {
                        val librariesText = String.format(
                            "Added to %s ${if (librariesCount > 1) "Libraries" else "Library"}",
                            librariesCount
                        )
                        listAddedToLibraries.text = librariesText
                    } else {
                        listAddedToLibraries.text = "Add to Library"
                    }
                    moreOptionsMainLayout.findViewById<View>(R.id.moreOptionsProgress).isVisible = true
                    // The reading-list indicator is shown only when the list is already followed.
                    moreOptionsMainLayout.findViewById<View>(R.id.listIsAddingToReadingList).isVisible =
                        currentPlayListInfoItem.followStatus
                    moreOptionsViewVisibility(true)
                    moreOptionsView.isVisible = true
                } else {
                    moreOptionsView.isVisible = true
                }

            } else {
                // Logged-out users get the login prompt via the inherited callback; the follow or
                // unfollow type passed matches the list's current follow state, and nothing
                // happens if the callback is null.
                listTypeScreenActionCallback?.invoke(
                    DialogUtils.LoginAlert.ACTION_LOGIN.name,
                    "Cannot add this List to your Reading List before you Login into IR.",
                    if (currentPlayListInfoItem.followStatus) DialogUtils.LoginAlert.LIST_UNFOLLOW.type else DialogUtils.LoginAlert.LIST_FOLLOW.type
                )
            }
        }

        // Returns from the sub level to the main level of the options panel without closing it.
        moreOptionsView.findViewById<AppCompatImageView>(R.id.subOptionsHeaderClose).setOnClickListener {
            moreOptionsView.findViewById<View>(R.id.moreOptionsSubLayout).isVisible = false
            moreOptionsView.findViewById<View>(R.id.moreOptionsMainLayout).isVisible = true
        }


        findViewById<AppCompatButton>(R.id.addTitlesBtnView).setOnClickListener {
            if (!AppUtils.isNetWorkAvailable(this)) return@setOnClickListener
            // With titles, each one is prepared in the player, all their ids are added to the
            // library in one call, and the queue is then reordered to match this list. Without
            // titles, the add-books flow opens instead.
            if (currentPlayListBooks.isNotEmpty()) {
                currentPlayListBooks.forEach { bookItem ->
                    audioPlayerHelper.prepareAllTitles(
                        bookItem = getBooksItem(bookItem = bookItem),
                        previousReadRemainingHrStr = "",
                        listOwnerId = currentPlayListInfoItem.loginId
                    )
                }
                addRemoveUserLibraryBooks(
                    loginId = "",
                    bookIds = currentPlayListBooks.map { it.bookId },
                    errorStringId = R.string.add_books_failed_try_again_message
                )
                audioPlayerHelper.reorderQueuedAudioItemsByListOrder(currentListId)
                // The status string is set only when the list reports books and the network is
                // still available after the calls above.
                if (currentPlayListInfoItem.bookCount > 0 && AppUtils.isNetWorkAvailable(this)) {
                    currentPlayListInfoItem.listTypeStatus = "public-book-ar"
                }
            } else {
                initAddBookList(isListPublished = false)
            }
        }

        listProgressAlertDialogView.findViewById<AppCompatButton>(R.id.startAgainBtn).setOnClickListener {
            // Starting again drops any copies of this list's titles already in the player's list
            // and then appends them in list order, so none appear twice; the labelled return skips
            // all of this when offline.
            dialogUtils.showListStartAlert(
                onActionCallback = {
                    if (!AppUtils.isNetWorkAvailable(this@PlayListOverviewActivity)) return@showListStartAlert
                    audioPlayerHelper.currentPlayListBooks.removeAll(
                        currentPlayListBooks.toSet()
                    )
                    audioPlayerHelper.currentPlayListBooks.addAll(currentPlayListBooks)
                    launchPlayerActivity()
                    dialogUtils.hideListStartAlert()
                }
            )
        }

        listProgressAlertDialogView.findViewById<AppCompatButton>(R.id.resumeBtn).setOnClickListener {
            dialogUtils.hideListStartAlert()
            // A stored id of 0 means no book was recorded for this list, so playback starts at the
            // first title; otherwise it resumes from the title whose bookId matches.
            val playedBookId = userPrefsHelper.getPreviouslyPlayedBook(currentListId)
            if (playedBookId == 0L) {
                audioPlayerHelper.playAllTitlesFromBookOverview(
                    bookItem = getBooksItemFromTitleItem(listTitleInfo = currentPlayListBooks[0]),
                    previousReadRemainingHrStr = "",
                    listOwnerId = currentPlayListInfoItem.loginId
                )
            } else {
                val selectedListTitleInfo = currentPlayListBooks.find { it.bookId == playedBookId }
                audioPlayerHelper.playAllTitlesFromBookOverview(
                    bookItem = getBooksItemFromTitleItem(listTitleInfo = selectedListTitleInfo),
                    previousReadRemainingHrStr = "",
                    listOwnerId = currentPlayListInfoItem.loginId
                )
            }
        }

        findViewById<AppCompatImageView>(R.id.playListCloseIcon).setOnClickListener {
            finish()
        }

        findViewById<AppCompatImageView>(R.id.playListLikeUnlike).setOnClickListener {
            // Sends the opposite of the current like state: a liked list gets UN_LIKE, otherwise
            // LIKE.
            updateLikeStatus(
                status = if (currentPlayListInfoItem.likeStatus) LikeStatus.UN_LIKE.status else LikeStatus.LIKE.status,
                listId = currentListId
            )

        }
        findViewById<AppCompatImageView>(R.id.playListShare).setOnClickListener {
            // The shared link is built from the list id and list type.
            shareFeature(
                AppUtils.getListDeepLinkUrl(
                    currentListId, currentPlayListInfoItem.listType
                )
            )
        }

        findViewById<AppCompatImageView>(R.id.addRemoveListDownload).setOnClickListener {
            // The icon's tag selects the action: a tag equal to R.drawable.book_downloaded offers
            // removal, and any other tag, including none, starts a download. Both paths first need
            // storage permissions, or else request them.
            if (findViewById<AppCompatImageView>(R.id.addRemoveListDownload).tag == R.drawable.book_downloaded) {
                if (AppUtils.isStorageAndPermissionsSet(this)) {
                    dialogUtils.askDownloadDeleteConfirmation(
                        message = getString(R.string.remove_list_from_downloads_text),
                        title = "",
                        positive = "Remove",
                        negative = "Cancel",
                        cb = { isConfirmed ->
                            if (isConfirmed) {

                                // Both branches remove the list from downloads and refresh the
                                // icons. For the owner, each title is stopped and removed before
                                // the list is removed; for others, the list is removed first and
                                // then each title's queued audio item.
                                if (isOwnerOfTheList) {
                                    currentPlayListBooks.forEach {
                                        audioPlayerHelper.stopNadRemoveItem(
                                            it.bookId, it.bookTitle
                                        )
                                    }
                                    removeListFromDownloads(
                                        listId = currentListId
                                    )
                                    updateIconStates()
                                } else {
                                    removeListFromDownloads(
                                        listId = currentListId
                                    )
                                    currentPlayListBooks.forEach {
                                        audioPlayerHelper.removeQueuedAudioItem(it.bookId)
                                    }
                                    updateIconStates()
                                }

                            }
                        })
                } else {
                    AppUtils.requestWriteExternalStoragePermission(this)
                }
            } else {
                if (AppUtils.isStorageAndPermissionsSet(this)) {
                    downloadList()
                } else {
                    AppUtils.requestWriteExternalStoragePermission(this)
                }
            }
        }

        // The progress bar doubles as a toggle using the same tag test; unlike the icon above, it
        // requires network and does not check storage permissions.
        findViewById<ProgressBar>(R.id.listDownloadProgress).setOnClickListener {
            if (!AppUtils.isNetWorkAvailable(this)) return@setOnClickListener
            if (it.tag == R.drawable.book_downloaded) {
                dialogUtils.askDownloadDeleteConfirmation(
                    cb = { isConfirmed ->
                        if (isConfirmed) {
                            removeListFromDownloads(listId = currentListId)
                            updateIconStates()

                        }
                    })
            } else {
                downloadList()
            }
        }

        // Both callbacks send every query to one adapter: suggested books when the list has no
        // books, titles otherwise.
        findViewById<SearchView>(R.id.searchInPlayList).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                if (currentPlayListInfoItem.bookCount <= 0) {
                    suggestedBooksAdapter.filter.filter(query)
                } else {
                    titleItemRecyclerAdapter.filter.filter(query)
                }
                // Returning false leaves the SearchView's default submit behaviour in place.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                if (currentPlayListInfoItem.bookCount <= 0) {
                    suggestedBooksAdapter.filter.filter(query)
                } else {
                    titleItemRecyclerAdapter.filter.filter(query)
                }
                // Returning false here marks the change as not consumed by this listener.
                return false
            }
        })

    }

}
