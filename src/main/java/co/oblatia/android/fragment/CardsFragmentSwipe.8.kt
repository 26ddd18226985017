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
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {
    internal lateinit var fragmentRootView: View
    internal lateinit var cardsViewModel: CardsViewModel
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    private var selectedBookId: Long = 0L

    /**
     * Paging offset for recommendation requests; every filter apply or clear resets it to 0.
     */
    private var offsetLimit = 0
    private var isFreshFilterCall = false

    private var cardsFliterList: MutableList<CardsFilterCategoryItem> = mutableListOf()
    private var intentSource = ""

    //Filter
    private var currentSelectedToggleBookPreview = ""
    private var currentSelectedToggleRecommendation = ""

    /**
     * Comma-joined ids from CardsHelper; empty means no filter is applied.
     */
    private var appliedFilterIds = ""
    private var anyFilterAppiled = false

    //DEBUG
    private var debugCounter = 0
    private var lastDebugTimeStamp: Long = 0L
    /**
     * Milliseconds allowed between two taps of the debug sequence.
     */
    private val MULTI_TAP_INTERVAL = 2000

    companion object {
        fun newInstance(): CardsFragmentSwipe {
            val fragment = CardsFragmentSwipe()
            // An empty bundle is set so arguments is never null.
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }

    //DEBUG
    private fun handleDebugTouch(me: MotionEvent): Boolean {
        // Only a finished tap (ACTION_UP) counts; the method always returns true, so every touch
        // passed here is consumed.
        if (me.actionMasked == MotionEvent.ACTION_UP) {
            if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
                return true
            }
            val app = fragmentRootView.context.applicationContext as OblatiaApp
            if (app.debugView) return true
            val currentTimeStamp = System.currentTimeMillis()
            // Five quick taps in a row switch on the debug view
            if (lastDebugTimeStamp != -1L && currentTimeStamp - lastDebugTimeStamp > MULTI_TAP_INTERVAL) {
                lastDebugTimeStamp = -1L
                debugCounter = 0
            } else {
                debugCounter++
                if (debugCounter == 5) {
                    app.debugView = true
                    // Redraw and scroll to the top card so it shows at once with the debug view
                    // on.
                    cardsDataAdapter.notifyItemChanged(manager.topPosition)
                    fragmentRootView.findViewById<CardStackView>(R.id.cardStackView)
                        .smoothScrollToPosition(manager.topPosition)
                }
            }
            lastDebugTimeStamp = currentTimeStamp
        }
        return true
    }


    private fun applyFilterClick() {
        val selection = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
        AnalyticsUtils.logFilterCategorySelectEvent(fragmentRootView.context, selection)
        var needToUpdate = false
        // Nothing is fetched when the selection is unchanged. A change restarts paging at offset
        // 0, with isFreshFilterCall set.
        if (cardsFliterAdapter.isFilterChanged) {
            needToUpdate = true
            appliedFilterIds = selection
            offsetLimit = 0
            isFreshFilterCall = true

            val account = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                .getEmailFromAccount()
            if (account.isNotEmpty()) {
                //Logged in account
                val saveLikesModel = saveAllLikesAndMetricsData(true)
                if (selection.isEmpty()) {
                    cardsViewModel.serverFilterClearCall(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        saveLikesModel,
                        (currentSelectedToggleRecommendation == getString(R.string.trending))
                    )
                } else {
                    if (currentSelectedToggleRecommendation.equals(getString(R.string.following))) {

                        //Here we are using followed inherent filter
                        val selectionBasedOnCategoryFollowed =
                            CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
                        AnalyticsUtils.logFilterCategorySelectEvent(
                            fragmentRootView.context,
                            selectionBasedOnCategoryFollowed
                        )
                        // On the Following toggle, only the category ids are sent; offset, limit
                        // and saved likes are not passed.
                        cardsViewModel.serverWithFilterFollowingContent(selectionBasedOnCategoryFollowed)
                    } else {
                        cardsViewModel.serverFilterApplyCall(
                            offsetLimit,
                            AppConstants.RECOMMENDED_CARDS_LIMIT,
                            selection,
                            saveLikesModel
                        )
                    }
                }
            } else {
                // Without an account email, the lists are sent one by one to the plain
                // recommendation calls.
                val saveLikesModel = saveAllLikesAndMetricsData(true)
                if (selection.isEmpty()) {
                    cardsViewModel.getRecommendedCards(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        saveLikesModel.cardMetricList,
                        saveLikesModel.cardActionLikeList,
                        saveLikesModel.cardActionUnLikeList
                    )
                } else {
                    cardsViewModel.getRecommendedCardsWithFilters(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        selection,
                        saveLikesModel.cardMetricList,
                        saveLikesModel.cardActionLikeList,
                        saveLikesModel.cardActionUnLikeList
                    )
                }
            }
            val app =
                (fragmentRootView.context.applicationContext as OblatiaApp)
            app.filterStatus = true
            // filterStatus was set to true just above, so this is true when at least one category
            // has status 1.
            anyFilterAppiled = if (app.filterStatus) {
                cardsFliterList.any { it.status == 1 }
            } else {
                false
            }

        }
        // Vibrates whether or not the filter changed.
        HapticFeedbackUtil.vibrate(requireContext(), 130L)
        //update UI
        updatedCardFilterScreen(false)
        // Shows the loading state only when a request was started, so applying an unchanged filter
        // just closes the screen.
        if (needToUpdate){
            cardsViewModel.recommendedCardsResponse.value= IRNetworkResult.Requesting
        }

    }

    /**
     * Unlike apply, clearing always refetches and always shows the loading state, even when
     * nothing was selected.
     */
    private fun clearFilterClick() {
        cardsFliterAdapter.clearFilter()
        appliedFilterIds = ""
        anyFilterAppiled = false
        offsetLimit = 0
        isFreshFilterCall = true
        val saveLikesModel = saveAllLikesAndMetricsData(true)
        val account = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
            .getEmailFromAccount()
        if (account.isNotEmpty()){
            cardsViewModel.serverFilterClearCall(
                offsetLimit,
                AppConstants.RECOMMENDED_CARDS_LIMIT,
                saveLikesModel,
                (currentSelectedToggleRecommendation == getString(R.string.trending))
            )
        }else{
            cardsViewModel.getRecommendedCards(offsetLimit, AppConstants.RECOMMENDED_CARDS_LIMIT, saveLikesModel.cardMetricList, saveLikesModel.cardActionLikeList, saveLikesModel.cardActionUnLikeList)
        }

        val app =
            (fragmentRootView.context.applicationContext as OblatiaApp)
        app.filterStatus = true

        //update UI
        updatedCardFilterScreen(false)
        cardsViewModel.recommendedCardsResponse.value= IRNetworkResult.Requesting

    }

    private fun handleCardTagClick(fView: View) {
        val vibrationModeIndex = 131L


        HapticFeedbackUtil.vibrate(requireContext(), vibrationModeIndex)
        // The view tag must be an Int; any other tag makes this cast throw.
        val filterTag = fView.tag as Int
        // When no recommendations match an applied filter, the button reopens the filter screen.
        if (filterTag == TAG_NO_RECOMMENDATION_FILTER_APPLIED) {
            updatedCardFilterScreen(true)
        } else if (filterTag == TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED) {
            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                val lastButtonText =
                    fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text
                // Compares the current button label to pick the action.
                if (lastButtonText.equals(getString(R.string.cards_discover_titles))) {
                    val context = fragmentRootView.context
                    val intent =
                        Intent(context, BottomNavigationActivity::class.java)
                            .apply {
                                putExtra(AppConstants.INTENT_SOURCE_KEY, AppConstants.FROM_NO_ACTIVE_CARDS)
                                // Starts a new task, as the context here is not assumed to be an
                                // activity.
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                    context.startActivity(intent, null)
                    doWeNeedToForceRefreshUI = true
                } else {
                    if (currentSelectedToggleRecommendation.equals(getString(R.string.following))) {
                        // force switch  to Trending Tab
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        val spinner = fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                        spinner.setSelection(0)
                        saveAllLikesAndMetricsData(true)
                    }
                }
            } else {
                // Book preview flips between the two sources; each spinner position matches the
                // same index in cardsSpinnerArrayBookPreview (0 for oblatia, 1 for community).
                if (currentSelectedToggleBookPreview.equals(getString(R.string.oblatia))) {
                    currentSelectedToggleBookPreview = getString(R.string.community)
                    val spinner = fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                    spinner.setSelection(1)
                    cardsViewModel.getBookCardsData(
                        selectedBookId,
                        cardsSpinnerArrayBookPreview[1]
                    )
                } else if (currentSelectedToggleBookPreview.equals(getString(R.string.community))) {
                    //switching visual state
                    currentSelectedToggleBookPreview = getString(R.string.oblatia)
                    val spinner = fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                    spinner.setSelection(0)
                    cardsViewModel.getBookCardsData(
                        selectedBookId,
                        cardsSpinnerArrayBookPreview[0]
                    )
                }
            }
        }

    }

    private fun closeFilterClick() {
        // Closing never fetches; it only refreshes the flag from the current category statuses
        // when they changed.
        if (cardsFliterAdapter.isFilterChanged) {
            anyFilterAppiled = cardsFliterList.any { it.status == 1 }
        }
        updatedCardFilterScreen(false)

    }

    private fun openFilterClick() {
        AnalyticsUtils.logFilterClickEvent(fragmentRootView.context)
        updatedCardFilterScreen(true)

    }
}
