package co.oblatia.android.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import co.oblatia.android.R
import co.oblatia.android.adapter.CardShareClickListener
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeableMethod
import timber.log.Timber

class CardsFragment : Fragment(), CardStackListener, filterCategories {
    /**
     * Codes 0 and 1 tell setNoRecommendationCardData whether a filter was active.
     */
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED: Int = 0
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED: Int = 1
    private var anyFilterAppiled: Boolean = false
    var cardsCount: Int = 0
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    lateinit var cardsViewModel: CardsViewModel
    lateinit var fragmentRootView: View
    private var hasNextSetOfRecommendationCards: Boolean = false
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var cardsList: List<CardsItem> = emptyList()
    private var selectedBookObjId: String = ""
    private var currentSelectedToggleRecommendation: String = ""
    private var cardActionUnLikeList: MutableList<CardsItem> = ArrayList()
    private var cardActionLikeList: MutableList<CardsItem> = ArrayList()
    private val cardListMetrics: MutableList<CardMetrics> = ArrayList()
    private val cardShareClickListener = object : CardShareClickListener {
    }

    private var bookSummaryType: String=""
    private var bookCateogryName: String=""
    private var intentSource: String = ""
    private var fromShareSource: String = ""
    private var counterToShowLoginDialog: Int = 0

    private var shouldRewindCard: Boolean = false
    private var isFromClick: Boolean = false

    companion object {
        fun newInstance(): CardsFragment {
            return CardsFragment().apply {
                // An empty Bundle is attached so that arguments is never null.
                arguments = Bundle()
            }
        }
    }

    /**
     * Configures the card stack layout manager and attaches an empty cards adapter.
     */
    private fun initializeCards() {
        // The stack shows 3 cards, and a drag past 0.3 of the swipe distance counts as a swipe.
        // Only left and right swipes are allowed.
        getManager().setStackFrom(StackFrom.None)
        getManager().setVisibleCount(3)
        getManager().setTranslationInterval(8.0f)
        getManager().setScaleInterval(0.95f)
        getManager().setSwipeThreshold(0.3f)
        getManager().setMaxDegree(20.0f)
        getManager().setDirections(Direction.HORIZONTAL)
        getManager().setCanScrollHorizontal(true)
        getManager().setCanScrollVertical(false)
        getManager().setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        getManager().setOverlayInterpolator(LinearInterpolator())
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).layoutManager = getManager()
        cardsDataAdapter = CardsDataRecyclerAdapter(
            fragmentRootView.context,
            emptyList(),
            cardShareClickListener,
            false
        )
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).adapter = cardsDataAdapter
        val itemAnimator = fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).itemAnimator
        if (itemAnimator is DefaultItemAnimator) {
            // Change animations are turned off so that notifyItemChanged on a swiped card redraws
            // it without a crossfade.
            itemAnimator.supportsChangeAnimations = false
        }
    }

    fun updateCardsCountText(count: Int) {
        // The format takes the current position first, then the total cardsCount.
        fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).text = String.format(
            resources.getString(R.string.count_of_liked_cards_format_text),
            count,
            cardsCount
        )
    }

    override fun onCardDragging(direction: Direction?, ratio: Float) {
        // Any drag marks the coming swipe as manual rather than button-driven.
        isFromClick = false
    }

    override fun onCardSwiped(direction: Direction?) {
        // After a swipe the stack's top position has already moved past the swiped card, so the
        // swiped card is one index back. For example, topPosition 5 means card 4 was swiped. The
        // value is clamped to 0 so index 0 is never exceeded downward.
        val currentSwipeIndex = if (getManager().topPosition > 0) getManager().topPosition - 1 else 0
        // This is the last valid adapter index. With 20 items it is 19.
        val maxSize = cardsDataAdapter.itemCount - 1

        // Only the standalone tab runs the end-of-list handling and records per-card metrics. The
        // batching below still runs for every source.
        if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {

            // 1️⃣ Pagination Logic
            if (hasNextSetOfRecommendationCards && currentSwipeIndex >= maxSize) {
                // This is reached when more recommendation cards are flagged and the swiped index
                // is at or past the adapter's last index.
                Timber.e("-------Pagination called------")
                Log.v(Companion.javaClass.name, " FIRST IF $hasNextSetOfRecommendationCards $currentSwipeIndex SIZE $maxSize")
            }

            // 2️⃣ Last card condition
            if (currentSwipeIndex == cardsList.size - 1) {

                // When the Following list runs out and no filter is set, the spinner goes back to
                // its first entry and the toggle falls back to trending.
                if (currentSelectedToggleRecommendation.equals(getString(R.string.following))) {

                    // Code 1 marks the filter-applied case and code 0 the no-filter case. Both are
                    // handed to setNoRecommendationCardData.
                    val code = if (anyFilterAppiled)
                        TAG_NO_RECOMMENDATION_FILTER_APPLIED
                    else
                        TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED

                    when (anyFilterAppiled) {

                        true -> {
                            // Filter applied
                            AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)
                            setNoRecommendationCardData(
                                code,
                                getContext()?.getString(R.string.no_cards_found).toString(),
                                getContext()?.getString(R.string.cards_change_filter).toString(),
                                false
                            )
                        }

                        else -> {
                            // Empty card default behaviour
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                            currentSelectedToggleRecommendation = getString(R.string.trending)
                            updatedCardFilterScreen(false)
                        }
                    }

                } else {
                    // Trending tab or other toggle option

                    val code = if (anyFilterAppiled)
                        TAG_NO_RECOMMENDATION_FILTER_APPLIED
                    else
                        TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED

                    // ✅ Filter Applied + No More Cards → Change Filter buttons
                    if (anyFilterAppiled) {
                        // With a filter applied, the end card asks the user to change the filter.
                        // Without one, it offers titles to discover.
                        setNoRecommendationCardData(
                            code,
                            getContext()?.getString(R.string.cards_no_recom_no_filter_error).toString(),
                            getContext()?.getString(R.string.cards_change_filter).toString(),
                            false
                        )
                    } else {
                        // ❗ Filter NOT applied + No More Cards → Discover Titles
                        setNoRecommendationCardData(
                            code,
                            getContext()?.getString(R.string.card_no_recom_filter_error).toString(),
                            getContext()?.getString(R.string.cards_discover_titles).toString(),
                            false
                        )
                    }
                }
            }

            // 3️⃣ Track metrics
            addToMetricListUserAction(direction, currentSwipeIndex)
        }

        // Metrics + likes batching
        checkForBatchUpdateOfLikesAndMetrics()
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            // In book overview, a top position equal to cardsCount means every card has been
            // swiped. The next-book layout replaces the stack.
            if (getManager().getTopPosition() == cardsCount) {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            }
        }

        // Right swipes by a user with no account email count toward the login prompt.
        if (direction == Direction.Right) {
            // Handle right swipe action here
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).getEmailFromAccount().isEmpty()) {
                shouldRewindCard = true
                counterToShowLoginDialog++
                checkCanShowLoginDialog()
            }
        }
        // shouldRewindCard is true only while checkCanShowLoginDialog runs for a logged-out right
        // swipe. It is cleared before the rest of the swipe handling.
        shouldRewindCard = false
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            if (selectedBookObjId.isNotEmpty()) {
                // Once the stack's end is reached, the top position wraps to 0.
                val topPosition =
                    if (getManager().getTopPosition() == cardsCount) 0 else getManager().getTopPosition()
                // An index outside cardsList ends the whole callback here, so the overview checks
                // and like or dislike tracking below are skipped.
                if (cardsList.size <= topPosition) return
                cardsDataAdapter.notifyItemChanged(topPosition - 1)
                // The displayed count is one-based. A top position of 3 shows 4 against
                // cardsCount.
                updateCardsCountText(topPosition + 1)
                // This stores the card now on top as the last viewed one for selectedBookObjId.
                userPrefsHelper.updateLastViewedCardId(selectedBookObjId, cardsList[topPosition].bookCardId)
            }
        } else {
            val topPosition =
                if (getManager().getTopPosition() == cardsCount) 0 else getManager().getTopPosition()
            cardsDataAdapter.notifyItemChanged(topPosition - 1)
        }

        // Check if its last card then enable/disable like dislike layout
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            if (getManager().getTopPosition() == cardsCount) {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            }
        }
        if (fromShareSource.isNotEmpty() && fromShareSource.equals(GAConstants.Property.FROM_SHARE_SOURCE)) {
            if (getManager().getTopPosition() == cardsCount) {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view!!.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                view!!.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            }
        }
        // onCardDragging clears isFromClick, so a drag-driven swipe always reaches the like and
        // dislike handling below.
        if (isFromClick) return
        if (direction == Direction.Right) {
            doSlightVibrate()
            var likeListIndex =
                if (getManager().getTopPosition() > 0) getManager().getTopPosition() - 1 else 0
            if (cardsList.size > likeListIndex) {
                AnalyticsUtils.logCardLikeEvent(
                    fragmentRootView.context,
                    true,
                    cardsList[likeListIndex],
                    bookCateogryName,
                    bookSummaryType,
                    likeListIndex,
                    cardsList.size
                )
                // Likes are deduplicated by bookCardId, so re-swiping the same card adds it only
                // once.
                val isAvailable: Boolean = cardActionLikeList.any {
                    it.bookCardId == cardsList[likeListIndex].bookCardId
                }
                if (!isAvailable) {
                    cardActionLikeList.add(cardsList[likeListIndex])
                }
                // The flag is set for every tracked right swipe, including duplicates.
                SessionManagerHelper.getInstance().createdCardInserted.value = true
            }
        } else if (direction == Direction.Left) {
            val index =
                if (getManager().getTopPosition() > 0) getManager().getTopPosition() - 1 else 0
            // A left swipe logs a dislike event unless the dismiss button's tag matches the unlike
            // text, compared case-insensitively.
            if (!view!!.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_unlike_btn_text), ignoreCase = true)
            ) {
                AnalyticsUtils.logCardLikeEvent(
                    fragmentRootView.context,
                    false,
                    cardsList[index],
                    bookCateogryName,
                    bookSummaryType,
                    index,
                    cardsList.size
                )
            }
        }
    }

    private fun checkCanShowLoginDialog() {
        // The login dialog shows on every 10th counted right swipe. The counter then restarts from
        // 0.
        if (counterToShowLoginDialog == 10) {
            counterToShowLoginDialog = 0
            showLoginDialog()
        }
    }

    /**
     * @param direction
     * Adds the user action and the time spent on the card at [position] to the metrics list
     */
    private fun addToMetricListUserAction(direction: Direction?, position: Int) {
        // Interaction codes are 1 for a right swipe and 2 for a left swipe while the dismiss tag
        // reads as unlike. Skip, any other tag and a null direction all give 0.
        val metricInteraction: Int
        if (direction == Direction.Right) {
            metricInteraction = 1
        } else if (direction == Direction.Left) {
            if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_unlike_btn_text), ignoreCase = true)
            ) {
                metricInteraction = 2
            } else if (fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag.toString()
                    .equals(resources.getString(R.string.cards_skip_btn_text), ignoreCase = true)
            ) {
                metricInteraction = 0
            } else {
                metricInteraction = 0
            }
        } else {
            metricInteraction = 0
        }
        // This is the time spent in milliseconds since the card's startTimeMiles was stamped.
        val metricTimeSpend = System.currentTimeMillis() - cardsList[position].startTimeMiles
        val metricVisibleTimeStamp = AppUtils.metricVisibleTimeStamp(cardsList[position].startTimeMiles)
        val cardMetrics = CardMetrics(
            modelName = cardsList[position].recommendedModel,
            timeVisible = metricVisibleTimeStamp,
            user_interaction = metricInteraction,
            time_spent = metricTimeSpend,
            bookCardId = cardsList[position].bookCardId,
            slotId = cardsList[position].slotID
        )
        cardListMetrics.add(cardMetrics)
    }

    /**
     * Saves the liked/disliked cards once 15 are collected for a logged in user,
     * and the card metrics once 15 are recorded
     */
    private fun checkForBatchUpdateOfLikesAndMetrics() {
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).getEmailFromAccount()
                .isNotEmpty()
        ) {
            // This local shadows the fragment's cardsCount and holds only the like list size.
            val cardsCount = if (cardActionLikeList.isNotEmpty()) cardActionLikeList.size else 0
            // Despite its name, this is the combined like and unlike total. For example, 9 likes
            // and 6 unlikes give 15, which triggers a save.
            val dislikeCount =
                if (cardActionUnLikeList.isNotEmpty()) (cardsCount + cardActionUnLikeList.size) else cardsCount

            // Both lists are cleared only after their ids are handed to the save worker.
            // Logged-out users never reach this flush.
            if (dislikeCount >= 15) {
                val cardIdIdArray = ArrayList<Long>()
                val dislikeCardIdArray = ArrayList<Long>()
                for (i in cardActionLikeList) {
                    cardIdIdArray.add(i.bookCardId)
                }
                for (i in cardActionUnLikeList) {
                    dislikeCardIdArray.add(i.bookCardId)
                }
                cardsViewModel.requestSaveCardsWorker(cardIdIdArray, dislikeCardIdArray)
                cardActionLikeList.clear()
                cardActionUnLikeList.clear()
            }
        }
        // Metrics are sent only when the list holds exactly 15 entries. The list is not cleared in
        // this method.
        if (cardListMetrics.isNotEmpty() && cardListMetrics.size == 15) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }
}
