package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsFilters
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import com.yuyakaido.android.cardstackview.CardStackListener

class CardsFragment : Fragment(), CardStackListener, filterCategories {

    lateinit var fragmentRootView: View

    private var isConnected = false

    companion object {
        /**
         * Arguments are always an empty Bundle, so arguments is never null for fragments made
         * here.
         */
        fun newInstance(): CardsFragment {
            val args = Bundle()
            val fragment = CardsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var hasNextSetOfRecommendationCards = false
    private var isFreshFilterCall = false
    private var intentSource: String = ""

    private var cardsFliterList: List<CardsFilterCategoryItem> = emptyList()
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    private var anyFilterAppiled: Boolean = false

    private val CARDS_OOPS_IMAGE_RES_NAME: String

    private fun onRecommendedCardsResult(
        fragment: CardsFragment,
        result: IRNetworkResult?
    ) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                // While loading, only the card stack container and the loading view stay visible.
                // Every result and error panel is hidden so no stale state shows.
                fragment.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                    .visibility = View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView)
                    .visibility = View.VISIBLE
                fragment.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                    View.VISIBLE
                (fragment.fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout)).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                    View.GONE
                // fragment.view must be non-null here or this throws.
                AppUtils.updateLoaderImage(
                    fragment.fragmentRootView.context,
                    fragment.view!!.findViewById<View>(R.id.cardsLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage)
                )
                fragment.fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility =
                    View.GONE
                fragment.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                    View.GONE
            }

            is IRNetworkResult.Success -> {
                val response = result.response.body() as? BookCardsItem
                // Both a missing body and an empty card list lead to the "no recommendations"
                // screen. The else branch is reached only with a non-null response holding cards.
                if (response?.cards?.isEmpty() == true || response == null) {
                    fragment.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                        View.GONE
                    // The tag and both texts depend on whether a filter is applied, so the empty
                    // screen can suggest changing the filter instead.
                    val noRecommendationCardsTag =
                        if (fragment.anyFilterAppiled) fragment.TAG_NO_RECOMMENDATION_FILTER_APPLIED else fragment.TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                    val noRecommendationTopText: String
                    val noRecommendationBottomText: String
                    if (fragment.anyFilterAppiled) {
                        noRecommendationTopText =
                            fragment.context?.getString(R.string.no_cards_found_filter).toString()
                        noRecommendationBottomText =
                            fragment.context?.getString(R.string.cards_change_filter).toString()
                    } else {
                        noRecommendationTopText =
                            fragment.context?.getString(R.string.no_cards_found).toString()
                        // Only the standalone tab and the book overview sources get a hint below
                        // the message. Any other source gets an empty bottom text.
                        if (fragment.intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                            noRecommendationBottomText =
                                fragment.context?.getString(R.string.cards_toggle_stand_alone_trending)
                                    .toString()
                        } else if (fragment.intentSource == AppConstants.FROM_BOOK_OVERVIEW) {
                            noRecommendationBottomText =
                                fragment.context?.getString(R.string.cards_toggle_stand_alone)
                                    .toString()
                        } else {
                            noRecommendationBottomText = ""
                        }
                    }
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.VISIBLE
                    fragment.setNoRecommendationCardData(
                        noRecommendationCardsTag,
                        noRecommendationTopText,
                        noRecommendationBottomText, false
                    )
                } else {
                    // A full page (size equal to RECOMMENDED_CARDS_LIMIT) means more cards may
                    // follow. With a limit of 10, receiving 10 cards sets this true and receiving
                    // 7 sets it false.
                    fragment.hasNextSetOfRecommendationCards =
                        if (response.cards.size == AppConstants.RECOMMENDED_CARDS_LIMIT) true else false
                    fragment.processCardsResponse(response.cards)
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.VISIBLE
                }
                // Cleared on success and on failure but not while requesting, so the flag stays
                // set for the whole lifetime of the call.
                fragment.isFreshFilterCall = false
            }


            is IRNetworkResult.Failure -> {
                fragment.isFreshFilterCall = false
                // The oops screen is shown only when connected. When offline, this branch leaves
                // the views as they are.
                if (fragment.isConnected()) {
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        View.GONE
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.GONE
                    // Looks up the oops artwork by name among raw resources. getIdentifier returns
                    // 0 when no such resource exists.
                    val cardsOopsImage: Int =
                        fragment.resources.getIdentifier(
                            fragment.CARDS_OOPS_IMAGE_RES_NAME, "raw", fragment.context?.packageName
                        )
                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                        .loadSvgImage(cardsOopsImage,cardsOopsImage)


                    fragment.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                        View.VISIBLE
                }
            }
        }
    }


    private fun onBookResult(
        fragment: CardsFragment,
        bookResponse: IRNetworkResult?
    ) {
        when (bookResponse) {
            is IRNetworkResult.Requesting -> {}
            is IRNetworkResult.Success -> {
                val response = bookResponse.response.body()
                // Only a BooksItem body updates the summary type and category. Any other body is
                // ignored.
                if (response is BooksItem) {
                    fragment.bookSummaryType = response.summaryType
                    fragment.bookCateogryName = response.categoryName
                }
            }
            is IRNetworkResult.Failure -> {
                // These lookups require the fragment's view to be attached; the !! throws
                // otherwise.
                fragment.view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility =
                    View.GONE
                fragment.view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility =
                    View.GONE
                val cardsOopsImage: Int =
                    fragment.resources.getIdentifier(
                        fragment.CARDS_OOPS_IMAGE_RES_NAME, "raw", fragment.context?.packageName
                    )
                fragment.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!
                    .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                    .loadSvgImage(cardsOopsImage,cardsOopsImage)
                fragment.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!.visibility =
                    View.VISIBLE
            }
        }
    }

    private fun onCardsFilterResult(
        fragment: CardsFragment,
        resultOfFilter: IRNetworkResult?
    ) {
        when (resultOfFilter) {
            is IRNetworkResult.Requesting -> {
            }

            is IRNetworkResult.Success -> {
                val response = resultOfFilter.response.body() as? CardsFilters


                if (response != null) {
                    //retrived filter status out here
                    val filterStatus =
                        (fragment.fragmentRootView.context.applicationContext as OblatiaApp).filterStatus
                    if (filterStatus) {
                        //if status is true, then check are any of filter category item status == 1
                        fragment.anyFilterAppiled =
                            fragment.cardsFliterList.any { it.status == 1 }
                    } else {
                        //else status is false then reset every item status and set anyFilterAppiled to false
                        for (item in response.filterCategoriesList) {
                            item.status = 0
                        }
                        fragment.anyFilterAppiled = false
                    }
                    // Must stay after the anyFilterAppiled check above, which depends on the
                    // previous list.
                    fragment.cardsFliterList = response.filterCategoriesList

                    var filterCategoriesLinearLayoutManager =
                        LinearLayoutManager(fragment.context)
                    fragment.apply {
                        filterCategoriesLinearLayoutManager.orientation =
                            LinearLayoutManager.VERTICAL
                        // A new layout manager and adapter are built on every successful filter
                        // response, replacing any previous ones.
                        fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).layoutManager =
                            filterCategoriesLinearLayoutManager
                        //setting filter adapter to fill the filter recycler ui
                        cardsFliterAdapter =
                            CardsFilterRecyclerAdapter(
                                cardsFliterList,
                                fragment
                            )
                        fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).adapter =
                            cardsFliterAdapter
                    }

                }
            }

            is IRNetworkResult.Failure -> {

            }
        }
    }
}
