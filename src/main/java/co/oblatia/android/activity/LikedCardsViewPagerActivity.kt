/*
 * Shows liked cards grouped by book in a ViewPager2, one page per book, built from the locally
 * stored list in CardsViewModel. onCreate observes network state, the unlike-request result and
 * the local list. Each non-empty local list creates a new adapter and jumps to the book held in
 * selectedBookId. Deleting a card sends an unlike request, shows the loader and updates the
 * adapter; a successful response replaces the local data. Sharing builds a Branch link through
 * ShareUtils and logs analytics and a share update to the server. isDeleteProgress blocks back
 * navigation while an unlike request is pending.
 */
package co.oblatia.android.activity

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.R
import co.oblatia.android.adapter.LikedCardClickListener
import co.oblatia.android.adapter.LikedCardsViewPagerAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber

class LikedCardsViewPagerActivity : AppCompatActivity() {
    lateinit var cardsViewModel: CardsViewModel
    /**
     * Latest book list. Each local emission replaces it and onBookRemoved shrinks it. Its indexes
     * are the ViewPager page positions, so header lookups index it directly.
     */
    private var livedataLikedCardsBooksList: List<BookCardsItem> = mutableListOf()
    private lateinit var likedCardsViewPagerAdapter: LikedCardsViewPagerAdapter
    /**
     * Inflated once in onCreate and reused for every delete dialog, so it must be detached from
     * the previous dialog before it is set again.
     */
    private lateinit var deleteAlertLayout: View
    /**
     * Starts false, so deletes are refused until networkLiveData emits true.
     */
    private var isConnectedToNetwork = false
    /**
     * Set when a delete is confirmed. Cleared by the unlike response or by Cancel; while true,
     * onBackPressed refuses to close.
     */
    private var isDeleteProgress = false
    /**
     * Book to open. It starts from the "selected_book_id" extra (0 if the extras are missing) and
     * then follows the shown page, so a later list emission reopens the same book.
     */
    private var selectedBookId: Long = 0

    val networkObserver = Observer<Boolean> { connectedNetwork ->
        isConnectedToNetwork = connectedNetwork

    }

    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // The header is refreshed only when scrolling settles, not on each intermediate frame.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                updatePageSpecificCardsData(findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem)
            }
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
        }
    }

    private val likedCardsObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
            }

            is IRNetworkResult.Success -> {

                // Safe cast: any other body type still hides the loader but leaves local data as
                // it is.
                val response = it.response.body() as? BookCardsResponse

                findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE

                response?.run {
                    // The local store is cleared and then refilled with the server's book list, so
                    // it is replaced wholesale rather than merged.
                    cardsViewModel.deleteLocalData()
                    cardsViewModel.insertCardsInLocal(response.bookCards)
                    isDeleteProgress = false
                }

            }

            is IRNetworkResult.Failure -> {
                isDeleteProgress = false
                findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE

            }
        }
    }

    private val likedCardClickListener = object : LikedCardClickListener {
        override fun onShareClicked(cardItem: CardsItem) {
            val activity = this@LikedCardsViewPagerActivity
            var selectedBookObjectId = ""
            var cardsCount = 0
            // Scans the whole list, so if several entries share the bookId, the last one wins.
            // With no match the object id stays "" and the count stays 0.
            livedataLikedCardsBooksList.forEach { item ->
                if (item.bookId != null && item.bookId == cardItem.bookId) {
                    selectedBookObjectId = item.bookObjectId ?: ""
                    cardsCount = item.cardCount ?: 0
                }
            }

            // Logged with false and an empty channel before anything is shared; the success path
            // logs again with true.
            AnalyticsUtils.logCardShareEvent(activity, false, cardItem ,"",cardsCount)

            val shareObject = ShareUtils.shareCard(
                activity,
                cardItem.bookId,
                selectedBookObjectId,
                cardItem.title,
                cardItem.content,
                cardItem.bookCardId
            )

            // On Android 11 (API 30) and above, a short URL is generated and shared through the
            // system chooser. Older versions use Branch's own share sheet.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                shareObject.buo.generateShortUrl(activity, shareObject.linkProperties) { url, error ->
                    if (error == null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)

                        // The chooser's IntentSender notifies AppSelectedReceiver when a target is
                        // picked. From API 31 a mutability flag is required, and it must be
                        // mutable so the system can add the chosen component.
                        val receiver = Intent(activity, AppSelectedReceiver::class.java)
                        activity.startActivity(
                            Intent.createChooser(
                                shareIntent, "Share via", PendingIntent.getBroadcast(
                                    activity, 0, receiver,
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
                                    else PendingIntent.FLAG_UPDATE_CURRENT
                                ).intentSender
                            )
                        )


                        // These fire right after the chooser is launched, not after a target is
                        // picked. The package name is whatever SessionManagerHelper holds at that
                        // moment.
                        Branch.getInstance(activity).userCompletedAction("Share Completed")

                        AnalyticsUtils.logCardShareEvent(activity, true, cardItem ,SessionManagerHelper.getInstance().selectedPkgName,cardsCount)
                        cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
                    } else {
                        Timber.e("Error while generating shorten url....${error.message}")
                    }
                }
            } else {
                shareObject.buo.showShareSheet(
                    activity,
                    shareObject.linkProperties,
                    ShareUtils.getShareSheetForBranch(activity, cardItem.content),
                    object : Branch.BranchLinkShareListener {
                        override fun onShareLinkDialogLaunched() {
                        }

                        override fun onShareLinkDialogDismissed() {
                        }

                        override fun onLinkShareResponse(
                            sharedLink: String?,
                            sharedChannel: String?,
                            error: BranchError?
                        ) {
                            if (error == null) {
                                Timber.e("Error is null...${error}")
                            } else {
                                Timber.e("Error in onLinkShareResponse...${error.message}")
                            }
                        }

                        // On the older path the share is counted only once a channel is picked,
                        // and the channel name is the analytics target.
                        override fun onChannelSelected(channelName: String) {
                            Timber.e("onChannelSelected()......$channelName")
                            Branch.getInstance(activity).userCompletedAction("Share Completed")
                            AnalyticsUtils.logCardShareEvent(activity, true, cardItem,channelName,cardsCount)
                            cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
                        }
                    })
            }

        }


        override fun onDeleteClicked(cardItem: CardsItem, position: Int, childPosition: Int) {
            val activity = this@LikedCardsViewPagerActivity

            // Uses the last value seen from networkLiveData.
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    activity,
                    activity.resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            val builder = AlertDialog.Builder(activity)
            // A View may have only one parent, so adding the reused layout to a new dialog while
            // it is still attached would throw IllegalStateException.
            if (deleteAlertLayout.parent != null) (deleteAlertLayout.parent as ViewGroup).removeView(
                deleteAlertLayout
            )
            builder.setView(deleteAlertLayout)

            val dialog = builder.create()

            // Listeners are reassigned every time the dialog opens, so they capture the current
            // card, its positions and this dialog.
            val toDeleteBtn = deleteAlertLayout.findViewById<AppCompatButton>(R.id.deleteBtn)
            toDeleteBtn.setOnClickListener {
                isDeleteProgress = true

                findViewById<View>(R.id.cardsLoadingView).apply {
                    visibility = View.VISIBLE
                    AppUtils.updateLoaderImage(activity, findViewById<IRAppImageView>(R.id.loaderImage))
                    findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                }

                // The request is sent before the adapter is updated locally; its outcome arrives
                // through likedCardsObserver.
                cardsViewModel.requestForUnLikeCard(cardItem.bookCardId)

                // Every book whose bookId matches the card's gets its adapter update.
                livedataLikedCardsBooksList.forEach { item ->

                    if (item.bookId != null && item.bookId == cardItem.bookId) {
                        updateAndNotifyItemChanges(item, cardItem, position, childPosition)
                    }
                }

                dialog.dismiss()

            }


            val cancelBtn = deleteAlertLayout.findViewById<AppCompatButton>(R.id.cancelBtn)
            cancelBtn.setOnClickListener {
                isDeleteProgress = false
                dialog.dismiss()
            }

            dialog.show()

        }

        // Called from the adapter. It refreshes the header for the current page and stores the
        // page's current child position as the last viewed card.
        override fun updateCardCount() {
            updatePageSpecificCardsData(findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem)
            likedCardsViewPagerAdapter.updateLastViewedCardPos(
                findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem,
                likedCardsViewPagerAdapter.getChildCardPos(findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem)
            )
        }

        override fun onBookRemoved(bookCardsItem: BookCardsItem) {

            // Iterates the list as it was at the start. The property is reassigned to a new list
            // without the book, and minus drops only the first equal element.
            livedataLikedCardsBooksList.withIndex().forEach { (index, book) ->
                if (book.bookId == bookCardsItem.bookId) {
                    livedataLikedCardsBooksList = livedataLikedCardsBooksList - book

                    // Signals through the session helper that local liked data has changed.
                    SessionManagerHelper.getInstance().localLikedDeleteData.setValue(true)


                    // When the last book is removed, the local store gets an empty list and the
                    // screen closes.
                    if (livedataLikedCardsBooksList.isEmpty()) {
                        cardsViewModel.insertCardsInLocal(arrayListOf<BookCardsItem>())
                        if (findViewById<View>(R.id.cardsLoadingView).visibility == View.VISIBLE) {
                            findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                        }
                        finish()

                    } else {
                        // Steps back one page only when currentItem - 1 is positive. For example,
                        // page 3 becomes page 2, while pages 1 and 0 stay where they are.
                        findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem =
                            if (findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem - 1 > 0)
                                findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem - 1
                            else
                                findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem


                        // The adapter is told the removed book and its index in the list before
                        // removal.
                        likedCardsViewPagerAdapter.notifyPageRemoved(index, book)

                    }

                }
            }

        }

    }

    /*
    * Observer for likedCards
    * */
    private val livedataLikedCardObserver = Observer<List<BookCardsItem>> {

        // An empty list only replaces the field; the existing adapter and pages stay as they are.
        livedataLikedCardsBooksList = it
        if (livedataLikedCardsBooksList.size > 0) {
            // A fresh adapter is built on every non-empty emission from a copy of the list, so the
            // adapter's own list changes don't touch this field.
            likedCardsViewPagerAdapter = LikedCardsViewPagerAdapter(
                ArrayList(livedataLikedCardsBooksList), likedCardClickListener
            )

            val viewPager = findViewById<ViewPager2>(R.id.likedCardsViewPager)
            viewPager.adapter = likedCardsViewPagerAdapter


            // Restores the page for selectedBookId after the adapter is rebuilt.
            loadSelectedContentData(selectedBookId, livedataLikedCardsBooksList)

        }

    }

    private fun updateAndNotifyItemChanges(
        item: BookCardsItem, cardItem: CardsItem, position: Int, childPosition: Int
    ) {


        // For each card in the book with the deleted card's bookCardId, the adapter is told the
        // current page and the card's position.
        item.cards?.forEach { card ->
            if (cardItem.bookCardId == card.bookCardId) {
                likedCardsViewPagerAdapter.updateOnItemRemove(
                    cardItem, findViewById<ViewPager2>(R.id.likedCardsViewPager).currentItem, position
                )

            }

        }

    }

    /**
     * The page-change callback is registered only here, so header updates on scroll start only
     * once a book matching bookId has been found.
     */
    private fun loadSelectedContentData(bookId: Long, data: List<BookCardsItem>) {

        data.withIndex().forEach { (index, book) ->

            if (book.bookId != null && book.bookId == bookId) {
                findViewById<ViewPager2>(R.id.likedCardsViewPager).apply {
                    setCurrentItem(index, false)
                    updatePageSpecificCardsData(this.currentItem)
                    this.registerOnPageChangeCallback(onPageChangeCallback)
                }
            }
        }
    }

    /**
     * The header shows the first card's title and author, and a count formatted as the adapter's
     * child position against the number of cards in the book. The position must be a valid index
     * into the list.
     */
    private fun updatePageSpecificCardsData(position: Int) {
        if (livedataLikedCardsBooksList.size > 0) {

            val itemCard = livedataLikedCardsBooksList[position].cards?.firstOrNull()
            findViewById<TextView>(R.id.bookTitle).text = itemCard?.title ?: ""
            findViewById<TextView>(R.id.authorName).text = itemCard?.authorName ?: ""
            findViewById<TextView>(R.id.numberOfCardsTotal).text = String.format(
                resources.getString(R.string.count_of_liked_cards_format_text),

                likedCardsViewPagerAdapter.getChildCardPos(position),
                livedataLikedCardsBooksList[position].cards?.size,
            )

            // selectedBookId follows the shown page only when that page has cards.
            if (livedataLikedCardsBooksList[position].cards!!.isNotEmpty()) {
                selectedBookId = itemCard!!.bookId
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen is locked to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.liked_cards_view_pager_activity)

        // Inflated without a parent so each dialog can adopt it.
        deleteAlertLayout = layoutInflater.inflate(R.layout.card_delete_layout, null)

        SessionManagerHelper.getInstance().networkLiveData
            .observe(this@LikedCardsViewPagerActivity, networkObserver)


        /*Initialize ViewModel*/
        cardsViewModel = ViewModelProvider(this@LikedCardsViewPagerActivity).get(
            CardsViewModel::class.java
        )
        cardsViewModel.likedCardsResponse.observe(this, likedCardsObserver)
        cardsViewModel.getCardsFromLocal().observe(this, livedataLikedCardObserver)


        if (intent.extras != null) {
            selectedBookId = intent.getLongExtra("selected_book_id", 0)
        }

        findViewById<AppCompatImageView>(R.id.likedCardsCloseIcon).setSingleOnClickListener {
            finish()
        }
    }


    /**
     * While a delete is pending, back shows a toast instead of closing.
     */
    override fun onBackPressed() {
        if (!isDeleteProgress) {
            finish()
        } else {
            Toast.makeText(this, "delete under progress..please wait", Toast.LENGTH_SHORT).show()

        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Hides the loader if it is still showing when the activity is destroyed.
        if (findViewById<View>(R.id.cardsLoadingView).visibility == View.VISIBLE) {
            findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE

        }
    }


}
