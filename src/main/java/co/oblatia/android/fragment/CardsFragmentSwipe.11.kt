package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.CardsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged {
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED = 0
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 1
    lateinit var cardsViewModel : CardsViewModel
    var cardsList : List<CardsItem>? = null
    var cardsCount : Int = 0
    private var anyFilterAppiled:Boolean = false
    private var selectedBookObjId:String = ""
    private var selectedBookId:Long = 0
    private var cardsFliterList: MutableList<CardsFilterCategoryItem>? = null
    private var followingUniversalLoading = false
    private var intentSource:String = ""
    private var currentSelectedToggleBookPreview:String? = null
    lateinit var fragmentRootView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var offsetLimit: Int = 0 // offset required for server pagination
    private var fromShareSource:String = ""


    companion object {
        fun newInstance(): CardsFragmentSwipe {
            return CardsFragmentSwipe().apply {
                // An empty bundle ensures arguments is never null for this fragment.
                arguments = Bundle()
            }
        }
    }

    private fun isUserFollowingAndFilterApplied() {
        val userStatsData = userPrefsHelper.userStatsDataInPref
        var followCount = userStatsData?.follows!!
        if (followCount <= 0) {
            // With no follows, no following request is made; a placeholder is shown, tagged 1 when
            // a filter is applied and 0 otherwise.
            setNoRecommendationCardData(
                if (anyFilterAppiled) TAG_NO_RECOMMENDATION_FILTER_APPLIED else TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED,
                context?.getString(R.string.no_cards_found).toString(),
                context?.getString(R.string.cards_toggle_stand_alone_trending).toString(),true
            )
        } else {
            if (anyFilterAppiled) {
                // The same selected ids go to analytics and to the filtered following request.
                val selectedFilterIds = CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
                AnalyticsUtils.logFilterCategorySelectEvent(fragmentRootView.context, selectedFilterIds)
                cardsViewModel.serverWithFilterFollowingContent(selectedFilterIds)
                updatedCardFilterScreen(false)
            } else {
                // Read before updatedCardFilterScreen(false) runs, so the loading state below
                // follows the flag's value from before that call.
                val universalLoading = followingUniversalLoading
                updatedCardFilterScreen(false)
                cardsViewModel.serverFollowingContent()
                if (universalLoading) {
                    // Set after the request is started, and only when that earlier flag was true,
                    // so observers of the recommended response show a loading state.
                    cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
                }
            }
        }
    }

    private fun checkForSpinnerVisibility() {
        // The spinner is shown for book overview and the standalone tab; for any other source its
        // visibility is left as it is.
        if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
        }else if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
        }

    }

    /**
     * Each connectivity change updates the connected state, then reloads cards according to
     * intentSource.
     */
    private val networkObserver = Observer<Boolean> { isConnected ->
        setConnected(isConnected)
        if (isConnected) {
            //if intent came from bookOverview
            if (intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
                // Once the top position has reached cardsCount, the next-book prompt replaces the
                // card stack instead of reloading cards.
                if (getManager().topPosition == cardsCount) {
                    fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility =
                        View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.VISIBLE
                    showButtonAnimation()
                } else {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.GONE
                    // Cards are fetched only when none are held yet, so a reconnect does not
                    // reload a stack that is already on screen.
                    if (cardsList.isNullOrEmpty()) {
                        // With no toggle stored for this book, the spinner and the request both
                        // fall back to "all" at index 2.
                        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(
                                selectedBookObjId
                            ).isNullOrEmpty()
                        ) {
                            setSpinnersValue()
                            currentSelectedToggleBookPreview = getString(R.string.all)
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(2)
                            // Spinner positions and getCardsSpinnerArrayBookPreview() indices must
                            // stay aligned: 0 is oblatia, 1 is community, 2 is all.
                            cardsViewModel.getBookCardsData(
                                selectedBookId,
                                getCardsSpinnerArrayBookPreview()[2]
                            )
                        } else {
                            setSpinnersValue()
                            // The stored toggle is compared with the current resource strings; if
                            // it matches none of the three, nothing is selected and no cards are
                            // requested.
                            when {
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId) == getString(
                                    R.string.oblatia) -> {
                                    currentSelectedToggleBookPreview = getString(R.string.oblatia)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        getCardsSpinnerArrayBookPreview()[0]
                                    )
                                }
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId) == getString(
                                    R.string.community) -> {
                                    currentSelectedToggleBookPreview = getString(R.string.community)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(1)
                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        getCardsSpinnerArrayBookPreview()[1]
                                    )
                                }
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId) == getString(
                                    R.string.all) -> {
                                    currentSelectedToggleBookPreview = getString(R.string.all)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(2)
                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        getCardsSpinnerArrayBookPreview()[2]
                                    )
                                }
                            }
                        }
                    }
                }

            }//if intent came from Stand Alone tab
            else if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                offsetLimit = 0 // offset set to 0 as it will call initial recommended API
                setSpinnersValue()
                // Recommended cards and the filter list are requested here only when the account
                // email is empty.
                if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getEmailFromAccount().isEmpty()){

                    // The saved likes, unlikes and card metrics are sent with the first page, at
                    // offset 0.
                    val dataForRecommeodedAPI = saveAllLikesAndMetricsData(true)
                    // While the fragment is hidden, the recommended request is skipped, but the
                    // filter list is still fetched.
                    if(!isHidden) {
                        cardsViewModel.getRecommendedCards(
                            offsetLimit,
                            AppConstants.RECOMMENDED_CARDS_LIMIT,
                            dataForRecommeodedAPI.cardMetricList,
                            dataForRecommeodedAPI.cardActionLikeList,
                            dataForRecommeodedAPI.cardActionUnLikeList
                        )
                    }
                    cardsViewModel.getCardsFilterList()
                }
            }

            if (fromShareSource.isNotEmpty() && fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
              fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                if (cardsList.isNullOrEmpty()) {
                    view?.findViewById<AppCompatSpinner>(R.id.spinnerFilter)!!.setSelection(2)
                }

            }

            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE

            // The oops layout is hidden on reconnect only if it is currently showing.
            if (fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility == View.VISIBLE) {
                fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
            }

        } else {
            // Offline hides every content layout so that only the no-network layout is visible.
            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.VISIBLE
        }
    }


    private val likedCardsObserver = Observer<IRNetworkResult<Any>> {

        when (it) {
            is IRNetworkResult.Requesting -> {

            }
            is IRNetworkResult.Success -> {
                // Bodies of any other type, as well as Requesting and Failure, leave local data
                // unchanged.
                when (val networkResponse = it.response?.body()) {
                    is BookCardsResponse -> {
                        // Local cards are deleted before the insert, so the local copy holds only
                        // this response's cards.
                        cardsViewModel.deleteLocalData()
                        cardsViewModel.insertCardsInLocal(networkResponse.bookCards)

                    }
                    else -> {
                    }
                }
            }

            is IRNetworkResult.Failure -> {
            }
        }

    }

}
