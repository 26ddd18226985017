/*
 * Drives a swipeable card stack and its filter and share controls. Each button reads the top card
 * via getManager().topPosition, sets the swipe or rewind animation, logs analytics, records the
 * card into the like, unlike or metrics lists, and only then makes the CardStackView move. The
 * filter panel searches and toggles interest categories; applying writes the followed ids to the
 * session singleton and preferences and asks CardsViewModel for reshuffled cards. Sharing builds a
 * Branch link, using a short URL and the system chooser on Android 11 and later, or Branch's share
 * sheet below that, with ShareSheetCallback handling the older path's result.
 */
package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import co.oblatia.android.R
import co.oblatia.android.activity.BookCardsViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.RewindAnimationSetting
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber

/**
 * Fragment that listens to card stack events and filter category callbacks; all listeners are
 * registered by setClickListeners, which reads fragmentRootView and so must run after that view is
 * assigned.
 */
class CardsFragment : Fragment(), CardStackListener, filterCategories {

    internal lateinit var fragmentRootView: View
    /**
     * Cleared by the like button so a liked card is not marked for rewinding.
     */
    private var shouldRewindCard = false
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    internal lateinit var cardsViewModel: CardsViewModel
    private var selectedBookId: Long = 0
    /**
     * Book object id that reload uses to store the last viewed card, and that sharing uses outside
     * the standalone tab; an empty value skips the last-viewed update.
     */
    private var selectedBookObjId: String = ""
    /**
     * Compared with AppConstants.FROM_NAVIGATION_STANDALONE_TAB to choose between the bottom
     * navigation host and BookCardsViewActivity for closing, sharing and the category dialog.
     */
    private var intentSource: String = ""
    /**
     * Indexed by the stack's topPosition; a topPosition equal to its size means every card has
     * been swiped and no card is on top.
     */
    private var cardsList: List<CardsItem> = ArrayList()

    /**
     * Compared with topPosition on reload so that the last viewed card index stays inside the
     * list.
     */
    internal var cardsCount = 0
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    /**
     * The countdown and animator are both stopped by the next-book button before new book cards
     * are requested; animator is lateinit, so it must be set before that button can be tapped.
     */
    private var countTimer: CountDownTimer? = null
    private lateinit var animator: TimeAnimator
    private var isCounterRunning = false

    /**
     * Cards liked in this session; an unlike removes the matching bookCardId from here before the
     * card goes into cardActionUnLikeList.
     */
    private var cardActionLikeList: MutableList<CardsItem> = ArrayList()
    private var cardActionUnLikeList: MutableList<CardsItem> = ArrayList()
    /**
     * Interaction metrics; sharing from the standalone tab adds one entry with interactionType 3.
     */
    private val cardListMetrics: MutableList<CardMetrics> = ArrayList()

    /**
     * Passed with selectedBookId when the next book's cards are requested.
     */
    private var currentSelectedToggleBookPreview: String = ""

    companion object {
        /**
         * Builds the fragment with an empty arguments Bundle, so callers add nothing and the
         * fragment's state comes from elsewhere.
         */
        @JvmStatic
        fun newInstance(): CardsFragment {
            return CardsFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

    private fun setClickListeners() {

        // Returning false on down and up leaves the event to the view's own handling; a cancel
        // returns true and consumes it.
        fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Apply pressed state
                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_UP -> {
                    // Only in the standalone tab, and only with a non-empty category name, does
                    // the title open the book summary dialog, which calls updateFollowTextView as
                    // its follow callback.
                    if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                        val categoryName = bookCateogryName
                        if (categoryName.isNotEmpty()) {
                            val bookDetailsHandler = BookDetailsHandler(
                                activity as BottomNavigationActivity,
                                categoryId = categoryName ?: "",
                                intentSource = AppConstants.FROM_NAVIGATION_STANDALONE_TAB
                            )

                            bookDetailsHandler.showBookSummaryDialog({}, ::updateFollowTextView)
                        }
                    }
                    return@setOnTouchListener false
                }
                MotionEvent.ACTION_CANCEL -> {
                    // Don’t apply pressed state
                    return@setOnTouchListener true
                }
            }
            false
        }

        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_apply).setOnClickListener {
            // Applying does anything only when the adapter exists and reports a change; otherwise
            // the panel just closes and the cards are not reloaded.
            if (::cardsFliterAdapter.isInitialized && cardsFliterAdapter.isFiltered) {
                val submittedList = cardsFliterAdapter.cloneSubmittedList
                // A null or empty submitted list leaves the session's followed list untouched, but
                // preferences are still updated below.
                if (submittedList !== null && submittedList.size > 0) {
                    val cloneSubmitList = submittedList

                    val cardsFilterSelectionIds = ArrayList<String?>(cloneSubmitList.size)
                    for (categoryItem in cloneSubmitList) { 
                        // Keeps only categories whose isFollow is true; for three submitted
                        // categories with two followed, the session list gets two ids.
                        if (categoryItem?.isFollow?.get() == true) {
                            cardsFilterSelectionIds.add(categoryItem?.id?.get().toString())
                        } 
                    }
                    // Replaces the whole followed list with a new copy rather than merging into
                    // the old one.
                    SessionManagerHelper.getInstance().followedInterestList = ArrayList(cardsFilterSelectionIds)
                }

                // Update in shared preference
                userPrefsHelper.updateUserInterestsInPrefs(ArrayList(cardsFliterAdapter.cloneSubmittedList))
                dismissFilterLayout()
                // Reload runs after the panel is closed and the preferences are written, so the
                // request sees the new interests.
                cardsViewModel.getDynamicCardsData(shuffle = true)
            } else {
                dismissFilterLayout()
            }
        }

        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).setOnClickListener {
            // Clearing is skipped when the panel has not built its adapter yet.
            if (::cardsFliterAdapter.isInitialized) {
                cardsFliterAdapter.clearAllFilters()
            }
        }

        fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).setOnClickListener {
            showFilterLayout(isFromClick = true)
        }

        fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_close).setOnClickListener {
            dismissFilterLayout()
        }

        fragmentRootView.findViewById<SearchView>(R.id.searchInFilter)
            .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String?): Boolean {
                    if (::cardsFliterAdapter.isInitialized) {
                        // Submit and every text change both run the adapter's filter, so results
                        // update while typing; returning false leaves the SearchView's default
                        // handling in place.
                        cardsFliterAdapter.filter.filter(s)
                    }
                    return false
                }

                override fun onQueryTextChange(s: String?): Boolean {
                    if (::cardsFliterAdapter.isInitialized) {
                        cardsFliterAdapter.filter.filter(s)
                    }
                    return false
                }
            })

        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).setOnClickListener {
            showFilterLayout(isFromClick = true)
        }

        // close cards
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).setOnClickListener {
            // From the standalone tab the navigation back stack is popped; otherwise the host
            // activity is finished and, on the assumption that it is a BookCardsViewActivity, its
            // library update is started.
            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                // GoBack To Previous Screen
                getBottomNavActivity().popBackStack()
            } else {
                requireActivity().finish()

                val bookCardsViewActivity =
                    requireActivity() as BookCardsViewActivity
                bookCardsViewActivity.viewModel.allLibraryLocalUpdateOperation()
            }
        }

        fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).setSingleOnClickListener {
            // Stops when the stack is exhausted, e.g. five cards with topPosition 5, because
            // cardsList[5] would be out of range.
            if (getManager().topPosition == cardsList.size) return@setSingleOnClickListener

            setFromClick(true)
            // Left swipe with acceleration; the setting has to be stored on the manager before
            // swipe() because swipe uses the current setting.
            val setting = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Left)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()
            getManager().setSwipeAnimationSetting(setting)

            // The button's tag text picks the action: the unlike text logs an unlike and moves the
            // card from the like list to the unlike list, the skip text logs it and adds it only
            // to the unlike list, and any other tag logs a like event.
            if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_unlike_btn_text), true)
            ) {
                AnalyticsUtils.logCardUnLikeEvent(
                    context = fragmentRootView.context,
                    isFromButton = true,
                    card = cardsList[getManager().topPosition],
                    bookCategoryName = bookCateogryName,
                    bookSummaryType = bookSummaryType,
                    cardIndex = getManager().topPosition, cardsList.size
                )

                //update list
                val currentCard = cardsList[getManager().topPosition]
                // Removing through the iterator avoids a ConcurrentModificationException and drops
                // every liked entry with this bookCardId, duplicates included.
                val iterator = cardActionLikeList.iterator()
                while (iterator.hasNext()) {
                    val card = iterator.next()
                    if (card.bookCardId == currentCard.bookCardId) {
                        iterator.remove()
                    }
                }
                cardActionUnLikeList.add(currentCard)

            } else if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_skip_btn_text), true)
            ) {

                //update list
                val currentCard = cardsList[getManager().topPosition]
                AnalyticsUtils.logCardUnLikeEvent(
                    context = fragmentRootView.context,
                    isFromButton = true,
                    card = cardsList[getManager().topPosition],
                    bookCategoryName = bookCateogryName,
                    bookSummaryType = bookSummaryType,
                    cardIndex = getManager().topPosition, cardsList.size
                )

                cardActionUnLikeList.add(currentCard)
            } else {
                AnalyticsUtils.logCardLikeEvent(
                    context = fragmentRootView.context,
                    isFromButton = false,
                    card = cardsList[getManager().topPosition],
                    bookCategoryName = bookCateogryName,
                    bookSummaryType = bookSummaryType,
                    cardIndex = getManager().topPosition, cardsList.size
                )
            }

            // Swipes only after the lists are updated, since the swipe moves topPosition on to the
            // next card.
            fragmentRootView.findViewById<CardStackView>(R.id.cardStackView)
                .swipe()
        }

        fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButton)
            .setSingleOnClickListener {
                // Rewind brings the card back from the bottom with deceleration, the mirror of the
                // accelerated swipe.
                val setting = RewindAnimationSetting.Builder()
                    .setDirection(Direction.Bottom)
                    .setDuration(Duration.Normal.duration)
                    .setInterpolator(DecelerateInterpolator())
                    .build()

                // Does nothing when topPosition has reached or passed the list size.
                if (cardsList.size <= getManager().topPosition) {
                    return@setSingleOnClickListener
                }

                // Like swiping, the rewind setting must be stored before rewind() is called.
                getManager().setRewindAnimationSetting(setting)
                fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).rewind()

                AnalyticsUtils.logCardReplayEvent(
                    context = fragmentRootView.context,
                    card = cardsList[getManager().topPosition],
                    bookCategoryName = bookCateogryName,
                    bookSummaryType = bookSummaryType,
                    cardIndex = getManager().topPosition, cardsList.size
                )

                // Keeps the last viewed card in preferences for this book, read from the top card
                // after the rewind.
                if (selectedBookObjId.isNotEmpty()) {
                    //Update Last Viewed Card Id
                    var index = getManager().topPosition
                    // Clamps to the last card, e.g. with cardsCount 10 and topPosition 10 the
                    // stored card is cardsList[9].
                    if (index == cardsCount) {
                        index -= 1
                    }
                    userPrefsHelper.updateLastViewedCardId(
                        selectedBookObjId, cardsList[index].bookCardId
                    )
                }
            }

        // Same exhaustion guard as dismiss, so cardsList[topPosition] below always has a card.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).setSingleOnClickListener {
            if (getManager().topPosition == cardsList.size) return@setSingleOnClickListener

            setFromClick(true)
            shouldRewindCard = false
            val setting = SwipeAnimationSetting.Builder()
                .setDirection(Direction.Right)
                .setDuration(Duration.Normal.duration)
                .setInterpolator(AccelerateInterpolator())
                .build()

            getManager().setSwipeAnimationSetting(setting)
            doSlightVibrate()
            AnalyticsUtils.logCardLikeEvent(
                context = fragmentRootView.context,
                isFromButton = true,
                card = cardsList[getManager().topPosition],
                bookCategoryName = bookCateogryName,
                bookSummaryType = bookSummaryType,
                cardIndex = getManager().topPosition, cardsList.size
            )
            // Recorded before swipe() so topPosition still points at the card being liked.
            cardActionLikeList.add(cardsList[getManager().topPosition])
            fragmentRootView.findViewById<CardStackView>(R.id.cardStackView)
                .swipe()
        }

        // Stops the running countdown and animation before loading the next book, so they do not
        // keep running over the new cards.
        fragmentRootView.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)
            .setSingleOnClickListener {
                if (animator.isRunning) {
                    animator.cancel()
                }
                isCounterRunning = false
                countTimer?.cancel()

                cardsViewModel.getNextBookCardsData(selectedBookId, currentSelectedToggleBookPreview)
            }

        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardShare).setSingleOnClickListener {
            // No share when the stack is empty, because there would be no top card to read.
            if (getManager().topPosition == cardsList.size) return@setSingleOnClickListener

            val cardItem = cardsList[getManager().topPosition]

            // First share event, logged with false and an empty channel before any link exists; a
            // second event with true follows once a share is under way.
            AnalyticsUtils.logCardShareEvent(
                fragmentRootView.context, false, cardItem, "", cardsCount
            )
            val shareActivity: AppCompatActivity
            var bookCardObjectId = ""

            // In the standalone tab a metric is recorded from the card's startTimeMiles and the
            // book object id comes from the card; otherwise the fragment's selectedBookObjId is
            // used.
            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {

                val paginationMetricsRequest = CardMetrics(
                    modelName = cardItem.recommendedModel,
                    cardSeenTimeStamp = AppUtils.metricVisibleTimeStamp(cardItem.startTimeMiles),
                    cardSeenDurationInSeconds = System.currentTimeMillis() - cardItem.startTimeMiles,
                    interactionType = 3,
                    cardId = cardItem.bookCardId,
                    slotID = cardItem.slotID
                )

                cardListMetrics.add(paginationMetricsRequest)

                shareActivity = activity as BottomNavigationActivity
                bookCardObjectId = cardItem.bookObjectId
            } else {
                shareActivity = activity as BookCardsViewActivity
                bookCardObjectId = selectedBookObjId
            }

            val shareObject = ShareUtils.shareCard(
                activity = shareActivity,
                bookId = cardItem.bookId,
                bookObjId = bookCardObjectId,
                title = cardItem.title,
                id = cardItem.bookCardId,
                content = cardItem.content
            )

            // Android 11+ builds a short link and opens the system chooser; older versions use Branch's share sheet
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                // Short link generation is asynchronous; everything in the lambda runs only once
                // Branch returns a URL or an error.
                shareObject.buo.generateShortUrl(
                    fragmentRootView.context,
                    shareObject.linkProperties
                ) { url, error ->
                    if (error === null) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "text/plain"
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                        // The chooser gets this broadcast's IntentSender, so AppSelectedReceiver
                        // is told which target the user picked.
                        val intent = Intent(
                            fragmentRootView.context, AppSelectedReceiver::class.java
                        )
                        val pendingIntent: PendingIntent
                        // Android 12 and later require a mutability flag on PendingIntents, hence
                        // FLAG_IMMUTABLE there and FLAG_UPDATE_CURRENT below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            pendingIntent = PendingIntent.getBroadcast(
                                fragmentRootView.context, 0, intent, PendingIntent.FLAG_IMMUTABLE
                            )
                        } else {
                            pendingIntent = PendingIntent.getBroadcast(
                                fragmentRootView.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        }
                        startActivity(
                            Intent.createChooser(
                                shareIntent, "Share via", pendingIntent.intentSender
                            )
                        )
                        // The completed action, analytics and server update run right after the
                        // chooser opens, and read whatever selectedPkgName the session holds at
                        // that moment.
                        Branch.getInstance(fragmentRootView.context).userCompletedAction("Share Completed")

                        AnalyticsUtils.logCardShareEvent(
                            fragmentRootView.context,
                            true,
                            cardItem,
                            SessionManagerHelper.getInstance().selectedPkgName,
                            cardsCount
                        )
                        cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
                    } else {
                        // On a link error the share is only logged; no chooser opens and the
                        // server is not told.
                        Timber.e(
                            "Error while generating shorten url...." + error.message
                        )
                    }
                }

            } else {
                // Below Android 11, Branch's own share sheet shows the content, and
                // ShareSheetCallback receives the chosen channel.
                shareObject.buo.showShareSheet(
                    shareActivity, shareObject.linkProperties,
                    ShareUtils.getShareSheetForBranch(
                        fragmentRootView.context, cardItem.content
                    ), ShareSheetCallback(cardItem)
                )
            }
        }

        // Opens the same category summary dialog as tapping the title, again only from the
        // standalone tab with a non-empty category.
        fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).setOnClickListener {
            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                val categoryName = bookCateogryName
                if (categoryName.isNotEmpty()) {
                    val bookDetailsHandler = BookDetailsHandler(
                        activity as BottomNavigationActivity,
                        categoryId = categoryName,
                        intentSource = AppConstants.FROM_NAVIGATION_STANDALONE_TAB
                    )

                    bookDetailsHandler.showBookSummaryDialog({}, ::updateFollowTextView)
                }
            }
        }
    }

    /**
     * Inner class so it can reach fragmentRootView, cardsCount and cardsViewModel; it keeps the
     * card that was shared when the sheet opened.
     */
    private inner class ShareSheetCallback(private val cardItem: CardsItem) : Branch.BranchLinkShareListener {
        override fun onShareLinkDialogLaunched() {}
        override fun onShareLinkDialogDismissed() {}
        override fun onLinkShareResponse(
            sharedLink: String?, sharedChannel: String?, error: BranchError?
        ) {
            // A successful share stores the channel as the selected package, but only if it is
            // non-empty, so an earlier value is kept otherwise.
            if (error == null) {
                val packageName = sharedChannel
                if (!TextUtils.isEmpty(packageName)) {
                    SessionManagerHelper.getInstance().selectedPkgName = packageName
                }
            } else {
                Timber.e(
                    "Error while generating shorten url...." + error.message
                )
            }
        }

        /**
         * Choosing a channel counts as a completed share: the channel is stored even when null,
         * then the Branch action, analytics event and server update follow in that order.
         */
        override fun onChannelSelected(channelName: String?) {
            SessionManagerHelper.getInstance().selectedPkgName = channelName

            Branch.getInstance(fragmentRootView.context).userCompletedAction("Share Completed")
            val context = fragmentRootView.context ?: return
            AnalyticsUtils.logCardShareEvent(
                context,
                true,
                cardItem,
                SessionManagerHelper.getInstance().selectedPkgName,
                cardsCount
            )

            cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
        }
    }

    /**
     * Navigation controller of the bottom navigation host, used by the close button to return to
     * the previous screen.
     */
    private fun getBottomNavActivity() =
        requireActivity().findNavController(R.id.bottom_navigation_view_fragment)

}
