package co.oblatia.android.fragment

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.adapter.SubscriptionPlansAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.ProductDetails
import com.facebook.login.widget.LoginButton
import com.google.android.gms.common.SignInButton

// Wires the click listeners of the account screen views. Members used here and declared
// elsewhere in the class:
//   private fun openSubscriptionFAQPage()
//   fun getSelectedPlanId(): String
//   private fun setOnClickListenersLambda13(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda14(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda15(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda16(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda17(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda18(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda19(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda20(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda21(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda23(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda24(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda25(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda26(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda27(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda28(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda29(fragment: AccountFragment, view: View)
//   private fun setOnClickListenersLambda30(fragment: AccountFragment, view: View)
class AccountFragment : Fragment() {
    lateinit var fragmentView: View
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View
    private lateinit var showAllPlansView: View
    private lateinit var viewModel: AccountFragViewModel

    /**
     * A tap on a plan in either plans list starts a purchase of that product.
     */
    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onSubscriptionItemClick(sku: ProductDetails, view: View) {
            launchPendingSubscription(sku)
        }
    }

    /**
     * Call only after fragmentView, miniNagVariant0, miniNagVariant1 and showAllPlansView are
     * assigned, since every one is read here and an unassigned lateinit throws. viewModel is read
     * only inside the plan-list clicks.
     */
    private fun setOnClickListeners() {
        fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<SignInButton>(R.id.googleSigninBtn)
            .setOnClickListener { view -> setOnClickListenersLambda13(this, view) }
        miniNagVariant0.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
            .setOnClickListener { view -> setOnClickListenersLambda14(this, view) }
        miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
            .setOnClickListener { view -> setOnClickListenersLambda15(this, view) }
        miniNagVariant0.findViewById<AppCompatTextView>(R.id.restorePurchase)
            .setOnClickListener { view -> setOnClickListenersLambda16(this, view) }
        miniNagVariant1.findViewById<AppCompatTextView>(R.id.restorePurchase)
            .setOnClickListener { view -> setOnClickListenersLambda17(this, view) }
        fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<AppCompatTextView>(R.id.restorePurchaseBeforeLogin)
            .setOnClickListener { view -> setOnClickListenersLambda18(this, view) }

        fragmentView.findViewById<AppCompatTextView>(R.id.subscriptionFAQ).setSingleOnClickListener {
            openSubscriptionFAQPage()
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<View>(R.id.accountLetusKnowLayout)
            .findViewById<AppCompatButton>(R.id.letUsKnowButton)
            .setSingleOnClickListener {
                // The event is logged before the context check, so it is still recorded when no
                // activity is started.
                AnalyticsUtils.logAccountScreenLetUsKnowClickEvent(fragmentView.context)
                // context is null while the fragment is detached. The feedback screen is then
                // skipped.
                context?.let {
                    val intent = Intent(it, CannotFindBookFeedbackActivity::class.java)
                    // This flag lets startActivity succeed even when the context is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(intent, null)
                }
            }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.subscriptionFaqLogin)
            .setSingleOnClickListener {
                openSubscriptionFAQPage()
            }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.needSupport)
            .setOnClickListener { view -> setOnClickListenersLambda19(this, view) }

        // Expands or collapses the inline plans list of the first mini nag variant
        miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            // The sorted list feeds both the adapter and the index search, so selectedPos points
            // at the same row the adapter shows.
            val list = AppUtils.sortPlans(viewModel.appSkusList)
            val adapter = SubscriptionPlansAdapter(
                list,
                ExperimentUtils.getExperimentVariantForNagViews(),
                subscriptionClickListener
            )
            // The list's own visibility is the toggle state. Any value other than GONE, INVISIBLE
            // included, is treated as open and leads to hiding.
            if (miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility == View.GONE) {
                AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)
                // Falls back to the first plan when no product id matches the selected plan id.
                // The comparison is case-sensitive. If several match, the last one wins: for plans
                // [a, b, a] with "a" selected, selectedPos ends at 2.
                var selectedPos = 0
                list.forEachIndexed { index, productDetails ->
                    if (productDetails.productId.equals(getSelectedPlanId(), false)) {
                        selectedPos = index
                    }
                }
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = adapter
                adapter.selectedItemPos = selectedPos
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.VISIBLE
                // The label flips with each tap so it always names the action the next tap will
                // take.
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                    resources.getString(R.string.hide_all_plans_text)
            } else {
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                    resources.getString(R.string.show_all_plans_text)
            }
        }

        // Shows all plans in the bottom sheet panel for the second mini nag variant
        miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            val list = AppUtils.sortPlans(viewModel.appSkusList)
            val experimentVariantForNagViews = ExperimentUtils.getExperimentVariantForNagViews()
            val listener: SubscriptionClickListener = subscriptionClickListener
            val adapter = SubscriptionPlansAdapter(list, experimentVariantForNagViews, listener)
            // While the panel is already shown, further taps do nothing. It stays up until
            // something else hides it.
            if (fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility == View.VISIBLE) {
                return@setSingleOnClickListener
            }
            // Clears whatever the panel held before, so showAllPlansView is its only child.
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).removeAllViews()
            // A view can have only one parent, and addView throws if showAllPlansView is still
            // attached from an earlier opening. So it is detached first.
            if (showAllPlansView.parent != null) {
                (showAllPlansView.parent as ViewGroup).removeView(showAllPlansView)
            }
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).addView(showAllPlansView)
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility = View.VISIBLE
            // Places the plans view at the bottom of the panel.
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).gravity = Gravity.BOTTOM
            AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)
            var selectedPos = 0
            list.forEachIndexed { index, productDetails ->
                if (productDetails.productId.equals(getSelectedPlanId(), false)) {
                    selectedPos = index
                }
            }
            // Variant 2 lays the plans out in a grid of 3 columns, so 6 plans fill 2 rows. Every
            // other variant gets a single vertical column.
            showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).layoutManager =
                if (ExperimentUtils.getExperimentVariantForNagViews() == 2) {
                    GridLayoutManager(fragmentView.context, 3, RecyclerView.VERTICAL, false)
                } else {
                    LinearLayoutManager(fragmentView.context, RecyclerView.VERTICAL, false)
                }
            showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = adapter
            adapter.selectedItemPos = selectedPos
        }

        fragmentView.findViewById<LoginButton>(R.id.facebookLoginbutton)
            .setOnClickListener { view -> setOnClickListenersLambda20(this, view) }
        showAllPlansView.findViewById<AppCompatTextView>(R.id.showAllPlansCloseIcon)
            .setOnClickListener { view -> setOnClickListenersLambda21(this, view) }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.shareOblatiaApp)
            .setOnClickListener { view -> setOnClickListenersLambda23(this, view) }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp)
            .setOnClickListener { view -> setOnClickListenersLambda24(this, view) }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp)
            .setOnClickListener { view -> setOnClickListenersLambda25(this, view) }
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
            .setOnClickListener { view -> setOnClickListenersLambda26(this, view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn)
            .setOnClickListener { view -> setOnClickListenersLambda27(this, view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.logoutBtn)
            .setOnClickListener { view -> setOnClickListenersLambda28(this, view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword)
            .setOnClickListener { view -> setOnClickListenersLambda29(this, view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc)
            .setOnClickListener { view -> setOnClickListenersLambda30(this, view) }
    }
}
