package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.CardsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView

// Touch, filter and tab click handlers of the cards screen, including the debug-view tap logic.
// Members used here and declared with the rest of this class:
// private val manager: CardStackLayoutManager
// private var lastDebugTimeStamp: Long
// private val MULTI_TAP_INTERVAL: Int
// val TAG_NO_RECOMMENDATION_FILTER_APPLIED: Int
// val TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED: Int
// var doWeNeedToForceRefreshUI: Boolean
// val cardsSpinnerArrayBookPreview: ArrayList<String>
// fun saveAllLikesAndMetricsData(z: Boolean): SaveLikesModel
// private fun updatedCardFilterScreen(z: Boolean)
class CardsFragment : Fragment(), CardStackListener, filterCategories {

    companion object {
        fun newInstance(): CardsFragment {
            val fragment = CardsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    lateinit var cardsViewModel: CardsViewModel
    private lateinit var fragmentRootView: View

    // Cards Data Adapater
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter

    // Filter Views
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter

    private var cardsFliterList: MutableList<CardsFilterCategoryItem> = mutableListOf()

    // Variable for debug view
    private var debugCounter = 0

    private var currentSelectedToggleRecommendation: String = ""
    private var currentSelectedToggleBookPreview: String = ""

    private var selectedBookId: Long = 0
    private var anyFilterAppiled = false
    private var offsetLimit = 0
    private var appliedFilterIds = ""
    private var isFreshFilterCall = false
    private var intentSource: String = ""

    private fun onCardStackTouch(v: View, event: MotionEvent): Boolean {

        if (event.actionMasked == MotionEvent.ACTION_UP) {
            // Touches while opened from the book overview never count toward the debug view. Every
            // event is reported as handled, here and at the end.
            if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) return true
            val app = fragmentRootView.context.applicationContext as OblatiaApp
            if (!app.debugView) {
                val simpleClickEventTimeStamp = System.currentTimeMillis()
                // Gaps over MULTI_TAP_INTERVAL ms between taps reset the counter, and -1 marks "no
                // previous tap". The slow tap itself is not counted, but its time is stored below,
                // so five more quick taps are then needed. Example: taps at 0, 100, 200, 300 and
                // 400 ms, each gap within the interval, make the fifth one turn the debug view on.
                if (lastDebugTimeStamp != -1L && simpleClickEventTimeStamp - lastDebugTimeStamp > MULTI_TAP_INTERVAL) {
                    lastDebugTimeStamp = -1L
                    debugCounter = 0
                } else if (++debugCounter == 5) {
                    app.debugView = true
                    // Rebind the top card so it shows the debug view, then scroll back to that
                    // same position.
                    cardsDataAdapter.notifyItemChanged(manager.topPosition)

                    val cardStackView: CardStackView = fragmentRootView.findViewById(R.id.cardStackView)
                    cardStackView.smoothScrollToPosition(manager.topPosition)
                }
                // Every counted or resetting tap becomes the new reference time for the next gap
                // check.
                lastDebugTimeStamp = simpleClickEventTimeStamp
            }
        }
        return true
    }


    private fun onApplyFilterClick(v: View) {
        val appliedFilterId = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
        AnalyticsUtils.logFilterCategorySelectEvent(fragmentRootView.context, appliedFilterId)
        val filterChanged = cardsFliterAdapter.isFilterChanged()
        // A changed filter restarts paging from offset 0 and marks the next result as a fresh
        // filter load.
        if (filterChanged) {
            appliedFilterIds = appliedFilterId
            offsetLimit = 0
            isFreshFilterCall = true
            // A non-empty account email selects the server filter calls; otherwise the
            // recommended-cards calls are used.
            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
                // Collect pending likes, unlikes and metrics before the request so they are sent
                // with it.
                val cardAction = saveAllLikesAndMetricsData(true)
                if (appliedFilterId.isEmpty()) {
                    // Standard server call
                    if (currentSelectedToggleRecommendation == getString(R.string.trending)) {
                        // The last argument is true only while the Trending toggle is selected.
                        cardsViewModel.serverFilterClearCall(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, cardAction, true)
                    } else {
                        cardsViewModel.serverFilterClearCall(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, cardAction, false)
                    }

                } else {
                    // Following with filters uses a call that takes only the filter ids, with no
                    // offset or page size.
                    if (currentSelectedToggleRecommendation == getString(R.string.following)) {
                        cardsViewModel.serverWithFilterFollowingContent(
                            CardsHelper.processFilterResponseAndGetFilterIds(
                                cardsFliterList
                            ).also {
                                AnalyticsUtils.logFilterCategorySelectEvent(
                                    fragmentRootView.context,
                                    it
                                )
                            }
                        )
                    } else {
                        cardsViewModel.serverFilterApplyCall(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, appliedFilterId, cardAction)
                    }
                }
            } else {
                val cardAction = saveAllLikesAndMetricsData(true)
                if (appliedFilterId.isEmpty()) {
                    // Standard server call
                    cardsViewModel.getRecommendedCards(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        cardAction.cardMetricList,
                        cardAction.cardActionLikeList,
                        cardAction.cardActionUnLikeList
                    )
                } else {
                    cardsViewModel.getRecommendedCardsWithFilters(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        appliedFilterId,
                        cardAction.cardMetricList,
                        cardAction.cardActionLikeList,
                        cardAction.cardActionUnLikeList
                    )
                }
            }
            val app = fragmentRootView.context.applicationContext as OblatiaApp
            app.filterStatus = true
            if (app.filterStatus) {
                // A filter counts as applied when at least one category has status 1.
                anyFilterAppiled = cardsFliterList.any { it.status == 1 }
            } else {
                anyFilterAppiled = false
            }
        }
        updatedCardFilterScreen(false)
        // The loading state is set only when a new request was made, after the filter screen is
        // closed.
        if (filterChanged) {
            cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
        }
    }

    /**
     * Clearing always refetches from offset 0, even if no category was selected.
     */
    private fun onClearFilterClick(v: View) {
        cardsFliterAdapter.clearFilter()
        appliedFilterIds = ""
        anyFilterAppiled = false
        offsetLimit = 0
        isFreshFilterCall = true
        val saveAll = saveAllLikesAndMetricsData(true)
        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
            if (currentSelectedToggleRecommendation == getString(R.string.trending)) {
                cardsViewModel.serverFilterClearCall(
                    offsetLimit,
                    AppConstants.RECOMMENDED_CARDS_LIMIT, saveAll, true
                )
            } else {
                cardsViewModel.serverFilterClearCall(
                    offsetLimit,
                    AppConstants.RECOMMENDED_CARDS_LIMIT, saveAll, false
                )
            }
        } else {
            cardsViewModel.getRecommendedCards(
                offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT,
                saveAll.cardMetricList, saveAll.cardActionLikeList, saveAll.cardActionUnLikeList
            )
        }
        val app = fragmentRootView.context.applicationContext as OblatiaApp
        app.filterStatus = true
        updatedCardFilterScreen(false)
        // Show the loading state for the refetch started above.
        cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
    }

    private fun onNoRecommendationTagClick(v: View) {
        // The view's tag must be an Int; a null or non-Int tag throws ClassCastException here.
        when (v.tag as Int) {
            TAG_NO_RECOMMENDATION_FILTER_APPLIED -> updatedCardFilterScreen(true)
            TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED -> {
                if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                    // The button text picks the action: open the navigation activity, or switch
                    // Following back to Trending.
                    if (fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text == getString(R.string.cards_discover_titles)) {
                        fragmentRootView.context.startActivity(Intent(fragmentRootView.context, BottomNavigationActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }, null)
                        doWeNeedToForceRefreshUI = true
                    } else if (currentSelectedToggleRecommendation == getString(R.string.following)) {
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        // Position 0 of the spinner corresponds to Trending here.
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        saveAllLikesAndMetricsData(true)
                    }
                } else {
                    // Book preview flips between the two sources. Spinner positions 0 and 1 match
                    // the entries of cardsSpinnerArrayBookPreview used in each request.
                    if (currentSelectedToggleBookPreview == getString(R.string.oblatia)) {
                        currentSelectedToggleBookPreview = getString(R.string.community)
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(1)
                        cardsViewModel.getBookCardsData(selectedBookId, cardsSpinnerArrayBookPreview[1])
                    } else if (currentSelectedToggleBookPreview == getString(R.string.community)) {
                        currentSelectedToggleBookPreview = getString(R.string.oblatia)
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        cardsViewModel.getBookCardsData(selectedBookId, cardsSpinnerArrayBookPreview[0])
                    }
                }
            }
        }
    }

    private fun onFilterDoneClick(v: View) {
        // Done only updates the applied flag and closes the screen; it does not request new cards.
        if (cardsFliterAdapter.isFilterChanged()) {
            anyFilterAppiled = cardsFliterList.any { it.status == 1 }
        }
        updatedCardFilterScreen(false)
    }


    private fun onFilterButtonClick(v: View) {
        AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)
        updatedCardFilterScreen(true)
    }


    private fun onBackClick(v: View) {
        activity?.onBackPressed()
    }
}
