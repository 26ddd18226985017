/*
 * Shows a swipeable card stack and wires up the controls around it in setClickListeners: rewind,
 * like toggle, share, next book, comments, filter search and close. Most handlers read the stack's
 * top position from manager and use it as an index into cardsList, so cardsList must be filled
 * first and the position must stay below its size. intentSource decides which host activity the
 * share path casts to and which book ids go to the comments screen. selectedBookObjId and
 * userPrefsHelper record the last viewed card, and cardListMetrics collects share metrics in the
 * standalone-tab flow. Sharing goes through Branch: on Android R and later a short URL feeds a
 * system chooser, and earlier versions use Branch's own share sheet. Both success paths log
 * analytics, notify the server through cardsViewModel, raise the local sharesCount and refresh the
 * counts.
 */
package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CommentsActivity
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsItem
import co.oblatia.android.notifications.BranchInternalObject
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.RewindAnimationSetting
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber

/**
 * Receives card stack events as a CardStackListener and also serves as a filterCategories and
 * OnDayNightStateChanged callback. newInstance attaches an empty Bundle, so arguments is non-null
 * from creation.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged {
    lateinit var fragmentRootView: View
    lateinit var cardsViewModel: CardsViewModel
    /**
     * Compared with AppConstants.FROM_NAVIGATION_STANDALONE_TAB by the share and comment handlers.
     * It is lateinit, so it must be assigned before either is tapped, or reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var intentSource: String
    /**
     * Passed along with selectedBookId when the next book's cards are requested.
     */
    private lateinit var currentSelectedToggleBookPreview: String
    companion object { fun newInstance() = CardsFragmentSwipe().apply { arguments = Bundle() } }

    /**
     * The rewind handler compares it with the top position: when they are equal, the stack is past
     * the last card and the index steps back by one. It is also reported in the share analytics.
     */
    var cardsCount = 0
    private var selectedBookId = 0L
    /**
     * An empty value skips the last-viewed-card update after a rewind. Outside the standalone tab
     * it is also the book object id put into share links.
     */
    private lateinit var selectedBookObjId: String

    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    /**
     * Grows by one CardMetrics entry for each share made from the standalone tab.
     */
    private val cardListMetrics = mutableListOf<CardMetrics>()
    /**
     * The animator and countTimer are stopped together, and isCounterRunning is cleared, when the
     * user moves on to the next book.
     */
    private lateinit var animator: TimeAnimator
    private var countTimer: CountDownTimer? = null
    private var isCounterRunning: Boolean = false
    /**
     * May still be unset when the user types a query, so both SearchView callbacks check
     * isInitialized before filtering.
     */
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    /**
     * Indexed everywhere by manager.topPosition, so the top position must be a valid index
     * whenever a handler reads a card.
     */
    lateinit var cardsList: MutableList<CardsItem>
    private fun setClickListeners() {
        fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText)
            .setOnTouchListener { v, event -> false }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_apply)
            .setOnClickListener {

            }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
            .setOnClickListener {
            }
        fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton)
            .setOnClickListener {

            }
        fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_close)
            .setOnClickListener {
                // The flag and bookSummaryTypeImg move in opposite directions: if the flag is true
                // the image is shown and the flag cleared, otherwise the image is hidden and the
                // flag set.
                if (isNavigationMenuVisible) {
                    bookSummaryTypeImg.visibility = View.VISIBLE
                    isNavigationMenuVisible = false
                } else {
                    bookSummaryTypeImg.visibility = View.GONE
                    isNavigationMenuVisible = true
                }
            }
        fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    // Without this check, typing before the adapter is built would throw
                    // UninitializedPropertyAccessException.
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    // Returning false lets the SearchView carry out its default handling after the
                    // filter runs.
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    return false
                }
            }
        )
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).setOnClickListener {

        }
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon)
            .setOnClickListener {
                // Closing is delegated to the activity's back handling; if the fragment is
                // detached, activity is null and nothing happens.
                activity?.onBackPressed()
            }
        fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButtonCircle).setSingleOnClickListener {
            // The rewound card comes back from the bottom edge, using Normal duration and a
            // decelerating curve.
            val initSetting = RewindAnimationSetting.Builder()
                .setDirection(Direction.Bottom)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(DecelerateInterpolator())
                .build()
            // Rewinds only while the top position is a valid index. With 10 cards and top position
            // 10 the handler returns early; with top position 4 it rewinds and logs the card at
            // the top position as read at that moment.
            if (cardsList.size > manager.topPosition) {
                manager.setRewindAnimationSetting(initSetting)
                fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).rewind()
                // analytics event
                AnalyticsUtils.logCardReplayEvent(
                    fragmentRootView.context,
                    cardsList[manager.topPosition],
                    bookCateogryName,
                    bookSummaryType,
                    manager.topPosition,
                    cardsList.size
                )
            } else {
                return@setSingleOnClickListener
            }
            // Remembers which card the user is on for this book. With cardsCount 10 and top
            // position 10, index 9 is stored, so the read stays inside the list.
            if (selectedBookObjId.isNotEmpty()) {
                var currentTopPosition = manager.topPosition
                if (manager.topPosition == cardsCount) {
                    currentTopPosition--
                }
                userPrefsHelper.updateLastViewedCardId(
                    selectedBookObjId,
                    cardsList[currentTopPosition].bookCardId
                )
            }
        }
        fragmentRootView.findViewById<LinearLayout>(R.id.likeButton).setSingleOnClickListener {
            // The like state is taken from the icon itself: if its drawable shares a constant
            // state with the unlike heart, the card is not liked yet, so a like is performed;
            // otherwise the like is removed.
            val imageDrawable =
                fragmentRootView.findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.likeButtonImageView).drawable.constantState
            if (imageDrawable == fragmentRootView.context.resources.getDrawable(R.drawable.heart_comments_unlike).constantState) {
                HapticFeedbackUtil.vibrate(requireContext(), 132)

                // perform like
                likeACardIconDoubleClick(false)
            } else {
                HapticFeedbackUtil.vibrate(requireContext(), 133)

                // remove like
                dislikeACard()
            }
        }
        fragmentRootView.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)
            .setSingleOnClickListener {
                // Both the animator and the countdown are stopped before the next book is
                // requested, so neither keeps running against the book being left.
                if (animator.isRunning) {
                    animator.cancel()
                }
                isCounterRunning = false
                countTimer?.cancel()

                cardsViewModel.getNextBookCardsData(
                    selectedBookId,
                    currentSelectedToggleBookPreview
                )
            }
        fragmentRootView.findViewById<LinearLayout>(R.id.cardShare).setSingleOnClickListener {
            // Equal to the size means the stack is past the last card and there is nothing to
            // share.
            if (manager.topPosition == cardsList.size) {
                return@setSingleOnClickListener
            }
            val cardItem = cardsList[manager.topPosition]
            AnalyticsUtils.logCardShareEvent(
                fragmentRootView.context,
                false,
                cardItem,
                "",
                cardsCount
            )
            //AppCompatActivity, bookId, bookObjectId, bookTitle, cardContent, bokCardId
            val shareObj: BranchInternalObject
            // In the standalone tab the cards can come from different books, so the card's own
            // bookObjectId is used and a metrics entry is recorded. timeSpent is now minus
            // startTimeMiles, so a card shown 4000 ms ago gives 4000. Otherwise the fragment's
            // selectedBookObjId is used and no metrics entry is added.
            if (intentSource.equals(
                    AppConstants.FROM_NAVIGATION_STANDALONE_TAB
                )
            ) {
                val timeSpent = System.currentTimeMillis() - cardItem.startTimeMiles
                val visibleTimeStamp = AppUtils.metricVisibleTimeStamp(cardItem.startTimeMiles)
                val cardMetrics = CardMetrics(
                    cardItem.recommendedModel, visibleTimeStamp, 3,
                    timeSpent, cardItem.bookCardId, cardItem.slotID
                )
                cardListMetrics.add(cardMetrics)
                shareObj = ShareUtils.shareCard(
                    (activity as BottomNavigationActivity),
                    cardItem.bookId,
                    cardItem.bookObjectId,
                    cardItem.title,
                    cardItem.content, cardItem.bookCardId
                )
            } else {
                shareObj = ShareUtils.shareCard(
                    (activity as BookCardsViewActivity),
                    cardItem.bookId,
                    selectedBookObjId,
                    cardItem.title,
                    cardItem.content, cardItem.bookCardId
                )
            }
            // From Android R on, a short link is generated and sent through the system chooser.
            // Older versions hand the whole flow to Branch's share sheet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                shareObj.buo.generateShortUrl(
                    fragmentRootView.context,
                    shareObj.linkProperties
                ) { url, error ->
                    if (error == null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                        val receiver = Intent(
                            fragmentRootView.context,
                            AppSelectedReceiver::class.java
                        )
                        // Android S and later require every PendingIntent to state its mutability,
                        // so FLAG_IMMUTABLE is used there; older versions use FLAG_UPDATE_CURRENT.
                        // Both use request code 0.
                        val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.getBroadcast(
                                fragmentRootView.context,
                                0,
                                receiver,
                                PendingIntent.FLAG_IMMUTABLE
                            )
                        } else {
                            PendingIntent.getBroadcast(
                                fragmentRootView.context,
                                0,
                                receiver,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        }
                        // Passing the PendingIntent's IntentSender makes the system broadcast to
                        // AppSelectedReceiver when the user picks a target. The steps after this
                        // call run as soon as the chooser opens, not once a target is picked.
                        startActivity(
                            Intent.createChooser(
                                shareIntent,
                                "Share via",
                                pendingIntent.intentSender
                            )
                        )
                        Branch.getInstance().userCompletedAction("Share Completed")

                        AnalyticsUtils.logCardShareEvent(
                            fragmentRootView.context,
                            true,
                            cardItem,
                            SessionManagerHelper.getInstance().selectedPkgName,
                            cardsCount
                        )
                        // The server is told about the share, then the card at the current top
                        // position gets its sharesCount raised by one, and checkCardLikeShareCount
                        // redraws the counts for that position.
                        cardsViewModel.updateCardShareToServer(cardItem.bookCardId)

                        // increase the number of shares
                        cardsList?.get(manager.topPosition)?.let {
                            cardsList?.get(manager.topPosition)?.sharesCount =
                                it.sharesCount + 1
                        }
                        // update the UI
                        checkCardLikeShareCount(manager.topPosition)
                    } else {
                        // On a link error only a log entry is written: no chooser opens and no
                        // counts change.
                        Timber.e("Error while generating shorten url...." + error.message)
                    }
                }
            } else {
                // Completion is reported through onLinkShareResponse; the dialog and channel
                // callbacks do nothing.
                shareObj.buo.showShareSheet(
                    activity as AppCompatActivity,
                    shareObj.linkProperties,
                    ShareUtils.getShareSheetForBranch(
                        fragmentRootView.context,
                        cardItem.content,
                    ),
                    object : Branch.BranchLinkShareListener {
                        override fun onShareLinkDialogLaunched() {
                        }

                        override fun onShareLinkDialogDismissed() {
                        }

                        override fun onLinkShareResponse(
                            sharedLink: String?,
                            sharedApp: String?,
                            error: BranchError?
                        ) {
                            // Only an error-free response counts as a share. It then runs the same
                            // analytics, server update, local increment and UI refresh as the
                            // Android R path.
                            if (error == null) {

                                /**
                                 * now updating the shares count on the model and notifying over the server too
                                 */
                                Branch.getInstance().userCompletedAction("Share Completed")

                                AnalyticsUtils.logCardShareEvent(
                                    fragmentRootView.context,
                                    true,
                                    cardItem,
                                    SessionManagerHelper.getInstance().selectedPkgName,
                                    cardsCount
                                )
                                cardsViewModel.updateCardShareToServer(cardItem.bookCardId)

                                // increase the number of shares
                                cardsList?.get(manager.topPosition)?.let {
                                    cardsList?.get(manager.topPosition)?.sharesCount =
                                        it.sharesCount + 1
                                }

                                // update the UI
                                checkCardLikeShareCount(manager.topPosition)
                            }
                        }

                        override fun onChannelSelected(channelName: String?) {
                        }
                    }
                )
            }

        }
        fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following)
            .setOnClickListener {
                // Stores the current top position in indexPrevious.
                indexPrevious = manager.topPosition
            }
        fragmentRootView.findViewById<LinearLayout>(R.id.linearCardCreate).setOnClickListener {
            indexPrevious = manager.topPosition
        }
        fragmentRootView.findViewById<LinearLayout>(R.id.bottomActionsLayout)
            .setSingleOnClickListener {
                /**
                 * user has to login, before start commenting.
                 */
                val userAccountPrefsHelper = userPrefsHelper
                // A non-empty account email is the login check here; without one, the login screen
                // opens instead of comments.
                if (userAccountPrefsHelper.emailFromAccount.isNotEmpty()) {
                    // Registered on each tap with viewLifecycleOwner. LiveData ignores a second
                    // registration of the same observer with the same owner, so taps do not stack
                    // observers.
                    SessionManagerHelper.getInstance().cardsCommentsCountMutableData.observe(
                        viewLifecycleOwner,
                        cardsCommentCountObserver
                    )
                    context?.let { ctx ->
                        val intent = Intent(ctx, CommentsActivity::class.java).apply {
                            // The comment screen takes the card at the stack's top position, which
                            // must be a valid index into cardsList or get throws.
                            putExtra(AppConstants.BOOK_ID, intentBookObj.bookId)
                            putExtra("book_obj_id", selectedBookObjId)
                            putExtra("book_card_id", cardsList.get(manager.topPosition).bookCardId)
                            putExtra("book_title", cardsList.get(manager.topPosition).title)
                            putExtra("position", manager.topPosition)
                            // These later putExtra calls replace any earlier values under the same
                            // keys. In the standalone tab the card's own book ids therefore win
                            // over the fragment's selectedBookObjId.
                            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                                /**
                                 * cardDetails are empty.. when user tries to navigate from the dashboard,
                                 * updating the details and sending to commentsActivity
                                 */
                                putExtra("book_id", cardsList[manager.topPosition].bookId)
                                putExtra("book_obj_id", cardsList[manager.topPosition].bookObjectId)
                                putExtra("book_card_id", cardsList[manager.topPosition].bookCardId)
                                putExtra("book_title", cardsList[manager.topPosition].title)
                            }
                        }
                        // FLAG_ACTIVITY_NEW_TASK lets the context captured here start the comments
                        // activity even if it is not an Activity context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(intent, null)
                    }
                } else {
                    openLoginScreen()
                }
            }
    }

    private val cardsCommentCountObserver = Observer<Boolean> {
    }

}
