package co.oblatia.android.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

class CardsFragment : Fragment(), CardStackListener, filterCategories {

    private val NO_RECOMMENDATION_IMAGE_RES_NAME: String
    private lateinit var fragmentRootView: View
    private lateinit var cardsViewModel: CardsViewModel

    private var cardsList: List<CardsItem>? = null

    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    private var isConnected = true

    private var isFreshFilterCall: Boolean = false

    private var cardsFliterList: MutableList<CardsFilterCategoryItem>

    /**
     * Does nothing while offline. True opens the filter panel over the card stack; false closes
     * it, or starts a reload when a fresh filter call is pending.
     */
    private fun updatedCardFilterScreen(status: Boolean) {
        if (isConnected) {
            if (status) {
                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.VISIBLE
                // Filters count as applied when any category has status 1.
                val filtersAppliedState =
                    cardsFliterList.any { it.status == 1 }
                filterCategoriesStates(
                    filtersAppliedState
                )

                // Passing false clears the search text without submitting an empty query.
                fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setQuery("", false)
            } else {
                // A fresh filter call drops the old cards from both the list and the adapter so
                // they are not shown while the filtered results load behind the loader.
                if (isFreshFilterCall) {
                    cardsList = emptyList()
                    cardsDataAdapter.updateCardsData(emptyList())
                    fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                        View.VISIBLE
                    AppUtils.updateLoaderImage(
                        fragmentRootView.context,
                        view!!.findViewById<View>(R.id.cardsLoadingView)
                            .findViewById<IRAppImageView>(R.id.loaderImage)
                    )
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                        .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                        View.VISIBLE
                } else {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Exactly one of the three layouts (card stack, no-recommendation, follow users) stays visible
     * after this call.
     */
    private fun setNoRecommendationCardData(actionType: Int, title: String, btnTxt: String, isSwitchToFollowUsersScreen: Boolean) {
        // This branch hides both the card stack and the no-recommendation layout, disables the
        // filter icon and asks the view model for users to follow.
        if (isSwitchToFollowUsersScreen) {
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.GONE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
            cardsViewModel.getRecommendationUsers()
        } else {
            // getIdentifier yields 0 when no raw resource has this name, and the elvis gives 0
            // when there is no context, so loadSvgImage can receive 0.
            val imageRes = context?.resources?.getIdentifier(
                NO_RECOMMENDATION_IMAGE_RES_NAME,
                "raw",
                context?.packageName
            ) ?: 0
            fragmentRootView.findViewById<AppCompatTextView>(R.id.noRecommendationText).text = title
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text = btnTxt
            // The button's tag holds the action to run when it is tapped
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).tag = actionType
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.GONE
            fragmentRootView.findViewById<IRAppImageView>(R.id.noRecommendationImage).loadSvgImage(
                imageRes,
                imageRes
            )
        }
    }
}
