package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Shows a swipeable stack of cards and switches between the stack, the next-book prompt, the error
 * layout and the no-network layout as connectivity and the source screen change.
 */
class CardsFragment : Fragment(), CardStackListener, filterCategories {

    private var intentSource: String = ""
    private var selectedBookId: Long = 0
    private var selectedBookObjId: String = ""
    private var currentSelectedToggleBookPreview: String = ""
    /**
     * Number of cards in the stack; compared with the manager's topPosition to tell when every
     * card has been swiped.
     */
    internal var cardsCount = 0
    internal lateinit var fragmentRootView: View
    private var fromShareSource: String = ""

    private var cardsList: List<CardsItem>? = null

    /**
     * Paging offset passed to getRecommendedCards; reset to 0 on each reconnect from the
     * standalone tab.
     */
    private var offsetLimit = 0
    internal lateinit var cardsViewModel: CardsViewModel

    /**
     * Handles connectivity changes; what it loads on reconnect depends on intentSource.
     */
    private fun networkObserver(isConnected: Boolean)
    {
        setConnected(isConnected)

        if(isConnected)
        {
                if(intentSource==AppConstants.FROM_BOOK_OVERVIEW)
                {
                    // topPosition equal to cardsCount means every card has been swiped, so the
                    // next-book prompt replaces the stack.
                    if(manager.topPosition==cardsCount) {

                        fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility =
                            View.GONE
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                            View.GONE
                        fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                            View.VISIBLE
                        showButtonAnimation()
                    }
                    else {
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                            View.VISIBLE
                        fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                            View.GONE


                        // Fetch only when no cards are loaded, so a reconnect does not reload a
                        // stack already on screen.
                        if(cardsList.isNullOrEmpty()) {

                            // With no saved toggle for this book, default to "all" (spinner
                            // position 2).
                            if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                    .isEmpty()
                            ) {

                                setSpinnersValue()
                                currentSelectedToggleBookPreview =
                                    getString(R.string.all)
                                // Spinner positions 0, 1 and 2 must stay in step with the indices
                                // of getCardsSpinnerArrayBookPreview(): oblatia, community, all.
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                    2
                                )
                                cardsViewModel.getBookCardsData(
                                    selectedBookId,
                                    getCardsSpinnerArrayBookPreview()[2]!!
                                )


                            }
                            else
                            {
                                setSpinnersValue()

                                // A saved toggle that matches none of the three labels selects
                                // nothing and requests no cards.
                                if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                        .equals(getString(R.string.oblatia))
                                ) {
                                    currentSelectedToggleBookPreview =
                                        getString(R.string.oblatia)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                        0
                                    )

                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        getCardsSpinnerArrayBookPreview()[0]!!
                                    )

                                }
                                else if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                        .equals(getString(R.string.community))
                                ) {
                                    currentSelectedToggleBookPreview =
                                        getString(R.string.community)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                        1
                                    )

                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        getCardsSpinnerArrayBookPreview()[1]!!
                                    )

                                }
                                else if(UserAccountPrefsHelper.getInstance(fragmentRootView.context).getLastToggleStandAlone(selectedBookObjId)
                                        .equals(getString(R.string.all))
                                ) {
                                    currentSelectedToggleBookPreview =
                                        getString(R.string.all)
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(
                                        2
                                    )

                                    cardsViewModel.getBookCardsData(
                                        selectedBookId,
                                        getCardsSpinnerArrayBookPreview()[2]!!
                                    )

                                }
                            }

                     }
                    }


                }
                else if(intentSource== AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                    // Restart paging from the first page, so recommended cards reload from the
                    // start after a reconnect.
                    offsetLimit = 0
                    setSpinnersValue()

                    if (UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                            .getEmailFromAccount().isNotEmpty()
                    ) {
                    } else {
                        //Cards Api
                        val saveLikes = saveAllLikesAndMetricsData(true)
                        // Recommended cards are requested only while the fragment is visible; the
                        // filter list below is requested either way.
                        if (!isHidden) {
                            cardsViewModel.getRecommendedCards(
                                offsetLimit,
                                AppConstants.RECOMMENDED_CARDS_LIMIT,
                                saveLikes.cardMetricList,
                                saveLikes.cardActionLikeList,
                                saveLikes.cardActionUnLikeList
                            )
                        }

                        //Card filter categories
                        cardsViewModel.getCardsFilterList()
                    }
                }

            // Opened from a share: show the card stack, and pick "all" (position 2) when nothing
            // is loaded yet.
            if(fromShareSource.isNotEmpty() && fromShareSource==GAConstants.Property.FROM_SHARE_SOURCE) {

                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                    View.VISIBLE
                fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                    View.GONE


                if(cardsList.isNullOrEmpty()) {
                    view?.findViewById<AppCompatSpinner>(R.id.spinnerFilter)!!.setSelection(
                        2

                    )
                }
            }
            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                View.VISIBLE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                View.GONE
            // Clear any earlier error screen once the connection is back.
            if (fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility == View.VISIBLE) {
                fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
            }


        }
        else
        {

            // Offline: hide every content layout and show only the no-network layout.
            fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                View.VISIBLE

        }
    }

    /**
     * Only a successful response changes the local cards; failure and requesting states leave them
     * untouched.
     */
    private fun likedCardsObserver(resource: IRNetworkResult<*>) {

        when (resource) {


            is IRNetworkResult.Success -> {

                // A null body or one of another type is ignored, so the local cards stay as they
                // were.
                val result = resource.response.body() as? BookCardsResponse
                result?.let { it ->

                    cardsViewModel.deleteLocalData()
                    cardsViewModel.insertCardsInLocal(it.bookCards)

                }

            }

            is IRNetworkResult.Failure -> {
            }

            is IRNetworkResult.Requesting -> {
            }

        }
    }

    companion object {
         fun newInstance() : CardsFragment
        {
            // An empty Bundle is attached so arguments is never null for this fragment.
            val args = Bundle()
            val fragment = CardsFragment()
            fragment.arguments = args
            return fragment
        }
    }




}
