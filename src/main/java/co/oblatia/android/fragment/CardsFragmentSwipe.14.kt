package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsFilters
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import retrofit2.Response

/**
 * Shows one book's cards as a swipeable stack with a category filter list, and switches between
 * loading, empty, oops and no-network layouts.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener,  filterCategories,
    OnDayNightStateChanged {
    internal lateinit var fragmentRootView: View
    private lateinit var cardsViewModel: CardsViewModel
    private var cardsFliterList: List<CardsFilterCategoryItem> = ArrayList()
    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    private var cardsList: List<CardsItem> = ArrayList()
    private var selectedBookObjId = ""
    private var cardsCount = 0
    private var selectedBookId = 0L
    private var anyFilterAppiled = false
    private var isConnected = false
    private var lastViewedCardId = 0L
    private var fromShareSource = ""
    private var currentSelectedToggleBookPreview = ""

    companion object {
        fun newInstance(): CardsFragmentSwipe {
            val args = Bundle()
            val fragment = CardsFragmentSwipe()
            fragment.arguments = args
            return fragment
        }
    }

    private fun cardsFilterResponse() {
        cardsViewModel.cardsFilterResponse.observe(viewLifecycleOwner, Observer { result ->
            handleCardsFilterResult(result)
        })
    }

    private fun handleCardsFilterResult(result: IRNetworkResult<Response<CardsFilters>?>) {
        // A pending filter request leaves the current list and adapter untouched.
        if (result is IRNetworkResult.Requesting) {
            return
        }
        when (result) {
            is IRNetworkResult.Success -> {
                val networkResult = result.response
                // A body of another type or a null body falls through with no change to the filter
                // views.
                val cardsFiltersResponse = networkResult.body() as? CardsFilters
                cardsFiltersResponse?.let { response ->
                    val mSharedPreferences = fragmentRootView.context.applicationContext
                    val prefs = (mSharedPreferences as OblatiaApp).filterStatus
                    if (prefs) {
                        // With filters kept, the flag comes from the list held before this
                        // response, because cardsFliterList is only replaced further down.
                        anyFilterAppiled = cardsFliterList.any { it.status == 1 }
                    } else {
                        // Without an active filter state every category starts unselected
                        response.filterCategoriesList.forEach {
                            it.status = 0
                        }
                        anyFilterAppiled = false
                    }
                    cardsFliterList = response.filterCategoriesList
                    val layoutManager = LinearLayoutManager(context)
                    layoutManager.orientation = LinearLayoutManager.VERTICAL
                    fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).layoutManager = layoutManager
                    // The adapter is rebuilt on every successful response with this fragment as
                    // its callback.
                    cardsFliterAdapter = CardsFilterRecyclerAdapter(cardsFliterList, this)
                    fragmentRootView.findViewById<RecyclerView>(R.id.cards_filter_recyclerview).adapter = cardsFliterAdapter
                }
            }

            is IRNetworkResult.Failure -> {
            }

            else -> {
            }
        }
    }

    private fun bookCardsObserver() {
        cardsViewModel.bookCardsResponse.observe(viewLifecycleOwner, Observer { result ->
            handleBookCardsResult(result)
        })
    }
    private val CARDS_OOPS_IMAGE_RES_NAME = "extra_is_land_wind_nodes_50x50_opt_dashboard_no_recommendation_oops"

    private fun handleBookCardsResult(result: IRNetworkResult<Response<BookCardsResponse>?>) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                // While loading, every other state layout is hidden so only the loader is visible.
                fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE
                fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
                AppUtils.updateLoaderImage(
                    fragmentRootView.context,
                    view!!.findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage)
                )
                fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.GONE
            }

            is IRNetworkResult.Success -> {
                val networkResult = result.response
                val bookCardsResponse = networkResult.body() as? BookCardsResponse
                // Only the first book entry is used. Any further entries are ignored.
                if (bookCardsResponse != null && bookCardsResponse.bookCards.isNotEmpty()) {
                    val data = bookCardsResponse.bookCards[0]
                    // Null fields fall back to 0 or "", so missing counts lead to the empty state
                    // rather than a crash.
                    cardsCount = data.cardCount ?: 0
                    selectedBookId = data.bookId ?: 0L
                    selectedBookObjId = data.bookObjectId ?: ""
                    // A zero or missing cardCount shows the empty state even if the cards list has
                    // items.
                    if (cardsCount != 0) {
                        processCardsResponse(data.cards)
                        fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
                        fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
                        lastViewedCardId =
                            UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                                .getLastViewedCardId(selectedBookObjId)
                        if (fromShareSource.isNotEmpty() && fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                            // Opening from a share takes the card id passed in the arguments
                            // instead of the stored one. A missing key gives 0, which falls
                            // through to the first card unless a card has id 0.
                            lastViewedCardId = this.arguments?.getLong("last_viewed_card_id", 0L) ?: 0L
                        }
                        // Resume the stack at the last viewed card, otherwise start from the first one
                        var isLastViewedCardIdExists = false
                        // The loop does not stop at a match, so if two cards share the id, the
                        // last one decides the position. The counter is 1-based: a match at index
                        // 4 shows card 5.
                        cardsList.forEachIndexed { index, card ->
                            if (card.bookCardId == lastViewedCardId) {
                                manager.setTopPosition(index)
                                manager.scrollToPosition(index)
                                updateCardsCountText(index + 1)
                                isLastViewedCardIdExists = true
                            }
                        }
                        if (!isLastViewedCardIdExists) {
                            manager.setTopPosition(0)
                            manager.scrollToPosition(0)
                            updateCardsCountText(1)
                        }
                    } else {
                        fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
                        fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                        // The tag and the texts both depend on whether any filter is active, so
                        // the empty state matches the reason.
                        val tag = if (anyFilterAppiled) TAG_NO_RECOMMENDATION_FILTER_APPLIED else TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                        val cardsTitle = if (anyFilterAppiled) context?.getString(R.string.no_cards_found_filter).toString() else context?.getString(R.string.no_cards_found).toString()
                        // A filter hint takes priority. Otherwise the hint suggests the other book
                        // source based on the current toggle, and an unknown toggle leaves it
                        // empty.
                        val cardsDesc = if (anyFilterAppiled) context?.getString(R.string.cards_change_filter).toString() else if (currentSelectedToggleBookPreview == getString(R.string.community)) context?.getString(R.string.cards_toggle_book_over_oblatia).toString() else if (currentSelectedToggleBookPreview == getString(R.string.oblatia)) context?.getString(R.string.cards_toggle_book_over_community).toString() else ""
                        setNoRecommendationCardData(tag, cardsTitle, cardsDesc, false)
                    }
                } else {
                    Toast.makeText(fragmentRootView.context, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
                    // Posting Failure back to the same LiveData runs this handler again through
                    // its observer, so a null body or empty list ends on the oops screen after the
                    // toast.
                    cardsViewModel.bookCardsResponse.value = IRNetworkResult.Failure("Response Failed")
                }
            }

            is IRNetworkResult.Failure -> {
                // Without a connection this branch changes no views, so the layouts stay as the
                // last state left them.
                if (isConnected()) {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                    // The raw resource is looked up by name at runtime. getIdentifier returns 0
                    // when no resource has that name.
                    val resId: Int = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName)
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(resId, resId)
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                }
            }

            else -> {
            }
        }
    }

  
}
