package co.oblatia.android.fragment

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.CardsFilterRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Shows cards as a swipeable stack, with a filter panel, a no-results view and a no-followed-users
 * view that replace the stack as state changes.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged {

    lateinit var cardsViewModel: CardsViewModel

    lateinit var fragmentRootView: View

    private var intentSource: String = ""
    private var isFreshFilterCall: Boolean = false

    private lateinit var cardsFliterAdapter: CardsFilterRecyclerAdapter
    private lateinit var cardsFliterList: MutableList<CardsFilterCategoryItem>

    lateinit var cardsList: List<CardsItem>
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter

    private lateinit var NO_RECOMMENDATION_IMAGE_RES_NAME: String

    private lateinit var cardsSpinnerArrayBookPreview: ArrayList<String>
    private lateinit var cardsSpinnerArrayStandAlone: ArrayList<String>

    private var isConnected: Boolean = false

    /**
     * The standalone tab shows the title and filter icon and lists the
     * cardsSpinnerArrayBookPreview entries; every other source shows the card count and close icon
     * and lists cardsSpinnerArrayStandAlone.
     */
    private fun updateViewsBasedonIntentSource() {
        if ((intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.VISIBLE


            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).also {
                val adapter =
                    ArrayAdapter(
                        fragmentRootView.context,
                        R.layout.spinner_text,
                        cardsSpinnerArrayBookPreview
                    )

                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter =
                    adapter
                it.adapter = adapter
            }

        } else
        {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.GONE

            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).also {
                val adapter = ArrayAdapter(fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayStandAlone)
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = adapter
                it.adapter = adapter
            }

        }
    }

    private fun updatedCardFilterScreen(isFilterApplied: Boolean) {
        // Nothing changes on screen while offline.
        if (isConnected) {
            if (isFilterApplied) {
                cardsFliterAdapter.notifyDataSetChanged()
                fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.VISIBLE

                //Setting Light Theme and Dark on Cards Filters
                if (ThemeHelper.isDarkMode(requireContext())) {
                    val gradientDrawable = GradientDrawable()
                    gradientDrawable.shape = GradientDrawable.RECTANGLE
                    gradientDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.darkfree_card_daily_bg))
                    // Four (x, y) radius pairs in the order top-left, top-right, bottom-right,
                    // bottom-left, so only the top-left corner is rounded, by 30px.
                    gradientDrawable.cornerRadii = floatArrayOf(
                        30.0f, 30.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f
                    )
                    fragmentRootView.findViewById<LinearLayout>(R.id.card_filter_bg).background = gradientDrawable
                    // Dark mode pairs the dark card background with white title text; light mode
                    // uses black text.
                    fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_title).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
                    fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setBackgroundResource(R.drawable.rounded_rectangle_with_border_light)

                } else {
                    val gradientDrawable = GradientDrawable()
                    gradientDrawable.shape = GradientDrawable.RECTANGLE
                    gradientDrawable.setColor(ContextCompat.getColor(requireContext(), R.color.free_card_daily_bg))
                    gradientDrawable.cornerRadii = floatArrayOf(
                        30.0f, 30.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f,
                        0.0f, 0.0f
                    )
                    fragmentRootView.findViewById<LinearLayout>(R.id.card_filter_bg).background = gradientDrawable
                    fragmentRootView.findViewById<AppCompatTextView>(R.id.cards_filter_title).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
                    fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setBackgroundResource(R.drawable.rounded_rectangle_with_border_light)
                }
                //Setting Enable and Disable View
                val isFilterApplied = cardsFliterList.any { it.status == 1 }
                filterCategoriesStates(isFilterApplied)
                // Clears any leftover search text each time the panel opens; false means the empty
                // query is not submitted.
                fragmentRootView.findViewById<SearchView>(R.id.searchInFilter).setQuery("",false)
            } else {
                // A fresh filter call drops the current cards and shows the loader in place of
                // both the stack and the filter panel until new data arrives.
                if (isFreshFilterCall) {
                    cardsList = emptyList()
                    cardsDataAdapter.updateCardsData(cardsList)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE

                    // Uses the fragment's current view, so this throws if it is called while no
                    // view exists.
                    AppUtils.updateLoaderImage(fragmentRootView.context, view!!.findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.VISIBLE

                } else {
                    // Otherwise closing the filter panel just brings the existing card stack back.
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cards_filter_view).visibility = View.GONE
                }
            }
        }
    }

    private fun setNoRecommendationCardData(
        applyFilterIndex: Int,
        reviewTextMessage: String,
        buttonText: String,
        isFollowingTabData: Boolean
    ) {
        if (isFollowingTabData) {
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.GONE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
            // With nothing to show from followed users, the filter is disabled and recommended
            // users are fetched in its place.
            cardsViewModel.getRecommendationUsers()
        } else {
            // Resolves the raw resource by name at runtime; the result is 0 when the name is not
            // found or the context is null.
            val raw =
                context?.resources?.getIdentifier(NO_RECOMMENDATION_IMAGE_RES_NAME, "raw", context?.packageName) ?: 0

            fragmentRootView.findViewById<AppCompatTextView>(R.id.noRecommendationText).text = reviewTextMessage
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).text = buttonText
            // The button carries the filter index it stands for, so it can be read back from the
            // view itself.
            fragmentRootView.findViewById<AppCompatButton>(R.id.noRecommendationButton).tag = applyFilterIndex
            fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
            fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = View.VISIBLE
            fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout).visibility = View.GONE
            fragmentRootView.findViewById<IRAppImageView>(R.id.noRecommendationImage).loadSvgImage(raw,raw)
        }
    }
}
