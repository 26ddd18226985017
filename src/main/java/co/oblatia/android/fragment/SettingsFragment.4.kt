package co.oblatia.android.fragment

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.activity.MainActivity
import co.oblatia.android.adapter.SubscriptionPlansAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.IntentHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.Constants
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.SubscriptionClickListener
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.ProductDetails

class SettingsFragment : Fragment(), OnDayNightStateChanged {

    companion object {
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            return fragment
        }
    }

    private lateinit var miniNagVariant0: View
    private lateinit var showAllPlansView: View
    private lateinit var miniNagVariant1: View
    private lateinit var viewModel: AccountFragViewModel
    /**
     * The plan with this id is preselected when the plan list opens.
     */
    var selectedPlanId = ""

    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onItemClicked(productDetails: ProductDetails) {
            // Only the stored plan info changes here. selectedPlanId is not updated, so the row
            // preselected on the next open still follows selectedPlanId.
            defaultSharedPreference.setPlanInfo(productDetails.productId)
        }

        override fun onRedeemGiftTapped() {
        }
    }

    /**
     * miniNagVariant0, miniNagVariant1, showAllPlansView and viewModel must be initialised before
     * this runs, or UninitializedPropertyAccessException is thrown.
     */
    fun setOnClickListeners() {
        fragmentView.findViewById<RelativeLayout>(R.id.btndarkMode).setOnClickListener {
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<View>(R.id.accountLetusKnowLayout)
            .findViewById<AppCompatButton>(R.id.letUsKnowButton).setSingleOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 146L)
            AnalyticsUtils.logAccountScreenLetUsKnowClickEvent(fragmentView.context)
            context?.let { it1 ->
                val feedbackIntent =
                    Intent(it1, CannotFindBookFeedbackActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                it1.startActivity(feedbackIntent, null)
            }
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.subscriptionFaqLogin).setSingleOnClickListener {
            openSubscriptionFAQPage()
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.needSupport).setOnClickListener {

            IntentHelper.openLink(Constants.NEED_SUPPORT_URL, requireContext())
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.deleteAccount).setOnClickListener {

            IntentHelper.openLink(Constants.DELETE_ACCOUNT_URL, requireContext())
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.shareOblatiaApp).setOnClickListener {
            IntentHelper.shareMessageOnExternalApps(requireContext())
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp).setOnClickListener {
            IntentHelper.openLink(Constants.FACEBOOK_LINK, requireContext())
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp).setOnClickListener {
            IntentHelper.openLink(Constants.TWITTER_LINK, requireContext())
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.newslettersubscribe).setOnClickListener {
            IntentHelper.openLink(Constants.NEWSLETTER_LINK, requireContext())
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followYoutubeOblatiaApp).setOnClickListener {
            IntentHelper.openLink(Constants.YOUTUBE_LINK, requireContext())
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followInstagramOblatiaApp).setOnClickListener {
            IntentHelper.openLink(Constants.INSTAGRAM_LINK, requireContext())
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followLinkedinOblatiaApp).setOnClickListener {
            IntentHelper.openLink(Constants.LINKEDIN_LINK, requireContext())
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).setOnClickListener {
            requireActivity().onBackPressed()
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.logoutBtn).setOnClickListener {
            // The confirmation dialog is only shown when the Google Play connection check passes.
            // Otherwise the no-connection message is shown and logout does not start.
            if (NetworkUtil.isGooglePlayConnected(requireContext())) {
                showConfirmationDialog()
            } else {
                NetworkUtil.showNoConnection(requireContext(), requireActivity())
            }
        }
        miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            // The list is re-sorted on every tap, and the selection index below is a position in
            // this sorted list. The adapter must get this same list or the highlighted row will
            // not match selectedPlanId.
            val skusList = AppUtils.sortPlans(viewModel.appSkusList)
            val subscriptionPlansAdapter = SubscriptionPlansAdapter(
                skusList, ExperimentUtils.experimentVariantForNagViews, subscriptionClickListener
            )

            // Visibility of the recycler is the toggle state. Showing it also flips the button
            // text to the hide label, and hiding it flips the text back.
            if (miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility == View.GONE) {
                AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)

                // Position of the last plan whose id matches the selected plan, 0 if none
                var rvSelectionPosition = 0
                skusList.forEachIndexed { index, productDetails ->
                    if (productDetails.productId.equals(selectedPlanId, ignoreCase = false)) rvSelectionPosition = index
                }
                // The adapter is attached before setSelectedItemPos, and a new adapter is built on
                // every open, so the selection never carries over from an earlier adapter.
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = subscriptionPlansAdapter
                subscriptionPlansAdapter.setSelectedItemPos(rvSelectionPosition)
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.VISIBLE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                    resources.getString(R.string.hide_all_plans_text)

            } else {
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                    resources.getString(R.string.show_all_plans_text)
            }
        }
        miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            val skusList = AppUtils.sortPlans(viewModel.appSkusList)
            val subscriptionPlansAdapter =
                SubscriptionPlansAdapter(skusList, ExperimentUtils.experimentVariantForNagViews, subscriptionClickListener)
            // This listener only opens the panel and does nothing while the panel is already
            // visible. Closing is left to the close icon, which hides the panel so the next tap
            // passes this check again.
            if (fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility != View.VISIBLE) {
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).removeAllViews()
                // A view can have only one parent, and addView throws IllegalStateException if
                // showAllPlansView is still attached from an earlier tap, so it is detached from
                // wherever it sits before being added to the panel.
                if (showAllPlansView.parent != null) (showAllPlansView.parent as ViewGroup).removeView(showAllPlansView)
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).addView(showAllPlansView)
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility = View.VISIBLE
                // Bottom gravity keeps the plans view pinned to the bottom of the panel.
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).gravity = Gravity.BOTTOM
                AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)
                // This is the same search as in the variant 0 listener: the last matching position
                // wins and 0 is used when nothing matches.
                var rvSelectionPosition = 0
                skusList.forEachIndexed { index, productDetails ->
                    if (productDetails.productId.equals(selectedPlanId, ignoreCase = false)) rvSelectionPosition = index
                }
                // Variant 2 lays plans out in a three-column grid, while every other variant uses
                // a vertical list. The layout manager is set on each open because the variant is
                // read each time.
                showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).layoutManager =
                    if (ExperimentUtils.experimentVariantForNagViews == 2) GridLayoutManager(
                        fragmentView.context, 3, RecyclerView.VERTICAL, false
                    )
                    else LinearLayoutManager(fragmentView.context, RecyclerView.VERTICAL, false)
                showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = subscriptionPlansAdapter
                subscriptionPlansAdapter.setSelectedItemPos(rvSelectionPosition)
            }
        }

        // Clearing the children as well as hiding the panel makes the next open start from an
        // empty panel before showAllPlansView is re-added.
        showAllPlansView.findViewById<AppCompatTextView>(R.id.showAllPlansCloseIcon).setOnClickListener {
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).removeAllViews()
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility = View.GONE
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.changePassword).setOnClickListener {
            IntentHelper.openLink(Constants.CHANGE_PASSWORD_URL, requireContext())
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchase).setOnClickListener {
            // The screen must be hosted by MainActivity; with any other host the cast throws
            // ClassCastException.
            val activity = activity as MainActivity
            activity.restorePlayStorePurchase()
        }
        fragmentView.findViewById<AppCompatImageView>(R.id.setting_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
      fragmentView.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).setOnClickListener {
            requireActivity().onBackPressed()
        }

    }
}
