package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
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
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.Direction
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Card-stack screen that reacts to swipes. It stores the last viewed card, swaps in a
 * no-recommendation card at the end of the stack, records per-card metrics and batches like
 * updates.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {

    internal var cardsCount: Int = 0
    /**
     * When true, onCardSwiped returns before the like analytics and the createdCardInserted flag
     * for top swipes.
     */
    private var isFromClick: Boolean = false
    lateinit var fragmentRootView: View
    lateinit var cardsList: List<CardsItem>
    lateinit var cardsViewModel: CardsViewModel

    private var hasNextSetOfRecommendationCards: Boolean = false
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter

    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 0
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED = 0


    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var selectedBookObjId: String
    private lateinit var currentSelectedToggleRecommendation: String
    private lateinit var intentSource: String
    private lateinit var fromShareSource: String

    private var anyFilterAppiled: Boolean = false


    private var counterToShowLoginDialog: Int = 0
    /**
     * Like and unlike lists are sent together once they reach 15 combined entries, then both are
     * emptied.
     */
    private var cardActionLikeList: MutableList<CardsItem> = mutableListOf()
    private var cardActionUnLikeList: MutableList<CardsItem> = mutableListOf()
    private val cardListMetrics: MutableList<CardMetrics> = mutableListOf()
    private var shouldRewindCard: Boolean = false

    override fun onCardSwiped(direction: Direction) {

        Log.v(CardsFragmentSwipe.javaClass.name, " ON CARD SWIPE ")

        // The swiped card is topPosition minus one, floored at 0. For example, topPosition 3 gives
        // index 2, and topPosition 0 gives 0.
        var cardTopPosition = 0
        cardTopPosition = when {
            getManager().topPosition > 0 -> getManager().topPosition - 1
            else -> 0
        }

        // Last adapter index. With 20 items this is 19.
        val cardSize = cardsDataAdapter.getItemCount() - 1


        if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            // This branch runs only when more recommendations exist and the swiped card is at or
            // past the last adapter index.
            if (hasNextSetOfRecommendationCards && cardTopPosition >= cardSize) {
                Timber.e("-------Pagination called------")
                Log.v(CardsFragmentSwipe.javaClass.name, " FIRST IF $hasNextSetOfRecommendationCards $cardTopPosition SIZE $cardSize")
            }


            if (currentSelectedToggleRecommendation == this@CardsFragmentSwipe.getString(R.string.following)) {

                // Wraps to 0 once topPosition reaches cardsCount, so the first card's id is stored
                // when the stack is exhausted. cardsList must hold more than topPos items or get
                // throws.
                var topPos = 0
                topPos = when {
                    getManager().topPosition == cardsCount -> 0
                    else -> getManager().topPosition
                }

                userPrefsHelper.updateLastViewedFollowingCardId(
                    selectedBookObjId,
                    cardsList.get(topPos).bookCardId
                )

                userPrefsHelper.updateLastViewedFollowingCardSize(
                    selectedBookObjId,
                    cardsList.size
                )
            }


            // The last card of cardsList was swiped. It is replaced by a no-recommendation card,
            // or by switching to trending.
            if (cardTopPosition == cardsList.size - 1) {

                if (currentSelectedToggleRecommendation == this@CardsFragmentSwipe.getString(R.string.following)) {

                    val tagConditionToChange =
                        when {
                            anyFilterAppiled -> TAG_NO_RECOMMENDATION_FILTER_APPLIED
                            else -> TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                        }
                    if (anyFilterAppiled) {
                        AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)

                        setNoRecommendationCardData(
                            tagConditionToChange,
                            this@CardsFragmentSwipe.context?.getString(R.string.no_cards_found)
                                .toString(),
                            this@CardsFragmentSwipe.context?.getString(R.string.cards_change_filter)
                                .toString(),
                            showImageView = false
                        )
                    } else {

                        // With no filter on the following feed, the spinner resets to its first
                        // entry and the feed switches to trending before the screen reloads.
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                            .setSelection(0)
                        currentSelectedToggleRecommendation =
                            this@CardsFragmentSwipe.getString(R.string.trending)
                        updatedCardFilterScreen(false)
                    }

                } else {
                    // Kotlin requires both vals to be assigned exactly once, so every when branch
                    // must set them.
                    val messageFromBackend: String
                    val filterMessage: String
                    val tagConditionToChange =
                        when {
                            anyFilterAppiled -> {
                                messageFromBackend =
                                    this@CardsFragmentSwipe.context?.getString(R.string.cards_no_recom_no_filter_error)
                                        .toString()
                                filterMessage =
                                    this@CardsFragmentSwipe.context?.getString(R.string.cards_change_filter)
                                        .toString()

                                TAG_NO_RECOMMENDATION_FILTER_APPLIED

                            }
                            else -> {
                                messageFromBackend =
                                    this@CardsFragmentSwipe.context?.getString(R.string.card_no_recom_filter_error)
                                        .toString()
                                filterMessage =
                                    this@CardsFragmentSwipe.context?.getString(R.string.cards_discover_titles)
                                        .toString()

                                TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                            }
                        }
                    setNoRecommendationCardData(
                        tagConditionToChange,
                        messageFromBackend,
                        filterMessage,
                        showImageView = false
                    )
                }
            }

            // Metrics are recorded only for the standalone tab. cardTopPosition must be a valid
            // index into cardsList.
            addToMetricListUserAction(direction, cardTopPosition)
        }


        checkForBatchUpdateOfLikesAndMetrics() // to call worker / batch update for every 15 cards

        // The next-book layout replaces the stack only once topPosition equals cardsCount, meaning
        // every card has been swiped.
        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {

            if (getManager().topPosition == cardsCount) {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
            }
        }

        if (direction == Direction.Top) {
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                shouldRewindCard = true
            }

        }

        shouldRewindCard = false

        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            if (selectedBookObjId.isNotEmpty()) {
                val cardPosition: Int =
                    when {
                        getManager().topPosition == cardsCount -> 0
                        else -> getManager().topPosition
                    }
                // This early return also skips the visibility toggles, the share-source handling
                // and the top-swipe like analytics below.
                if (cardsList.size <= cardPosition) return
                cardsDataAdapter.notifyItemChanged(cardPosition - 1)
                // The shown count is 1-based, so cardPosition 4 displays 5.
                updateCardsCountText(cardPosition + 1)

                userPrefsHelper.updateLastViewedCardId(
                    selectedBookObjId,
                    cardsList.get(cardPosition).bookCardId
                )
            }
        } else {
            val cardPositon: Int =
                when {
                    getManager().topPosition == cardsCount -> 0
                    else -> getManager().topPosition
                }
            cardsDataAdapter.notifyItemChanged(cardPositon - 1)
        }

        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            if (getManager().topPosition == cardsCount) {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.GONE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
            }
        }

        if (fromShareSource.isNotEmpty()) {
            if (fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                if (getManager().topPosition == cardsCount) {
                    view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.GONE
                    view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.VISIBLE
                    showButtonAnimation()
                } else {
                    view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility = View.VISIBLE
                    view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
                }
            }
        }





        // Swipes triggered by a click get no like analytics.
        if (isFromClick) return

        if (direction == Direction.Top) {
            cardTopPosition = when {
                getManager().topPosition > 0 -> getManager().topPosition - 1
                else -> 0
            }
            // Out-of-range positions return before cardsList is indexed.
            if (cardsList.size <= cardTopPosition) return
            AnalyticsUtils.logCardLikeEvent(
                fragmentRootView.context,
                false,
                cardsList.get(cardTopPosition),
                bookCateogryName,
                bookSummaryType,
                cardTopPosition,
                cardsList.size
            )

            cardActionLikeList.any {
                it.bookCardId == cardsList[cardTopPosition].bookCardId
            }
            // Set after every top swipe that gets past the guards above.
            SessionManagerHelper.getInstance().createdCardInserted.value = true
        }
    }

    private fun checkCanShowLoginDialog() {
        // The counter restarts at 0 each time it hits 10, so the dialog appears at most once per
        // 10 counts.
        if (counterToShowLoginDialog == 10) {
            counterToShowLoginDialog = 0
            showLoginDialog()
        }
    }

    private fun addToMetricListUserAction(direction: Direction, cardTopPosition: Int) {
        // Top swipe counts as a like (1). Every other direction is 0.
        val like = when {
            direction == Direction.Top -> 1
            else -> 0
        }

        val cardInfo = cardsList[cardTopPosition]
        // Milliseconds the card was visible. A card started 2500 ms ago gives 2500.
        val timeInVisible = System.currentTimeMillis() - cardInfo.startTimeMiles
        val timeStampPlayed = AppUtils.metricVisibleTimeStamp(cardInfo.startTimeMiles)

        val metric = CardMetrics(
            cardInfo.recommendedModel,
            timeStampPlayed,
            like,
            timeInVisible,
            cardInfo.bookCardId,
            cardInfo.slotID
        )
        cardListMetrics.add(metric)
    }

    private fun checkForBatchUpdateOfLikesAndMetrics() {
        // Likes are sent only when an account email is stored. Otherwise the lists keep growing
        // untouched.
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
            var totalLikesToSend = 0
            if (cardActionLikeList.isNotEmpty()) {
                totalLikesToSend += cardActionLikeList.size
            }
            if (cardActionUnLikeList.isNotEmpty()) {
                totalLikesToSend += cardActionUnLikeList.size
            }

            // This threshold counts likes and unlikes together. For example, 9 likes plus 6
            // unlikes is 15 and triggers the worker.
            if (totalLikesToSend >= 15) {
                val cardLikeListIds = mutableListOf<Long>()
                val cardUnLikeListIds = mutableListOf<Long>()

                cardActionLikeList.forEach {
                    cardLikeListIds.add(it.bookCardId)
                }
                cardActionUnLikeList.forEach {
                    cardUnLikeListIds.add(it.bookCardId)
                }
                cardsViewModel.requestSaveCardsWorker(
                    ArrayList(cardLikeListIds),
                    ArrayList(cardUnLikeListIds)
                )
                // Clearing after the request means each collected id is handed to the worker once.
                cardActionLikeList.clear()
                cardActionUnLikeList.clear()
            }
        }

        // This fires only when the list holds exactly 15 entries, not 15 or more.
        if (cardListMetrics.isNotEmpty() && cardListMetrics.size == 15) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }


    private fun showLoginDialog() {
        val dialog = Dialog(requireContext())
        val view = layoutInflater.inflate(R.layout.login_strip_cards, null)
        dialog.setContentView(view)
        val btnLogin = dialog.findViewById(R.id.btn_loginsignup) as AppCompatButton
        btnLogin.setOnClickListener {
            val intent = Intent(fragmentRootView.context, AccountActivity::class.java)
            intent.putExtra(AppConstants.INTENT_FROM, AppConstants.FROM_LOGIN)
            // Lets startActivity work even when fragmentRootView.context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            fragmentRootView.context.startActivity(intent, null)
            shouldRewindCard = true
            dialog.dismiss()
            // Marks that the login flow started from this screen.
            SessionManagerHelper.getInstance().loginFromCardsFragmentSwipe = true
        }
        val txtRemindMeLater = dialog.findViewById(R.id.txt_okay) as TextView
        txtRemindMeLater.setOnClickListener {
            dialog.dismiss()
        }
        // Back and outside taps cannot close the dialog. The user must choose login or later.
        dialog.setCancelable(false)
        // ARGB black with alpha 0x07, which makes the backdrop almost fully transparent.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(0x07000000))
        // The dialog is six sevenths of the screen width. A 1080 px screen gives 925.7, rounded to
        // 926.
        var width = (AppUtils.screenWidth * 6 / 7.0).roundToInt()
        dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }

    /**
     * Refreshes like state, like/share count and comment count each time a card reaches the top.
     */
    override fun onCardAppeared(view: View, position: Int) {

        checkCardIsLiked(position, false)
        checkCardLikeShareCount(position)
        updateCardCommentCount(position)
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle.
         */
        fun newInstance(): CardsFragmentSwipe {
            return CardsFragmentSwipe().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

    private lateinit var bookSummaryType: String

    private lateinit var bookCateogryName: String
    private var currentLevel: Int = 1
    private lateinit var animationDrawable: Drawable

    // Advances the drawable level on each animator tick
    private fun onTimerTick(
        timeAnimator: TimeAnimator,
        totalTime: Long,
        deltaTime: Long
    ) {
        animationDrawable.level = currentLevel
        // The level rises by 60 per tick, so starting from 1 it goes 1, 61, 121.
        currentLevel += 60

    }

}
