package co.oblatia.android.fragment

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.facebook.login.widget.LoginButton

class AccountFragment : Fragment() {
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var fragmentView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var isUserLoggedIn = false
    private lateinit var loadingView: View
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View
    private var isFromLogin = false
    private var selectedPlanId: String? = null

    // Updates Login & SignUp TextViews Text & Visibility based on user logged in or not
    private fun updateTextViewsBasedonLoginStatus() {
        // Logged-in state rests only on whether a stored account email is non-empty.
        isUserLoggedIn = userPrefsHelper.emailFromAccount.isNotEmpty()
        // Cleared on every call so repeated refreshes don't stack nag views in the container.
        fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).removeAllViews()
        val hasUserSubscribedAtLeastOnce = IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()
        // The Facebook button label is reset on every refresh, whatever the login state.
        fragmentView.findViewById<LoginButton>(R.id.facebookLoginbutton).setLoginText(resources.getString(R.string.login_with_facebook_text))
        if (isUserLoggedIn) {
            fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).visibility = View.VISIBLE
            fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).visibility = View.GONE
        } else {
            fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).visibility = View.GONE
            fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).visibility = View.VISIBLE
            // Based on from login flag, shows login/ create ac layouts.
            if (isFromLogin) showLoginAccLayout() else showDefaultCrateAccLayout()
        }

        // Filled only when logged in; the logged-out branch above only picks which layout to show.
        if (isUserLoggedIn) {
            // Sets firstname & email.
            fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(R.id.hiUserView).text =
                String.format(
                    fragmentView.context.resources.getString(R.string.welcome_msg_after_login),
                    if (userPrefsHelper.userAccount?.firstname.isNullOrEmpty()) "there" else userPrefsHelper.userAccount?.firstname
                )
            // Falls back to empty text when no account is stored.
            fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(R.id.emailIdView).text =
                userPrefsHelper.userAccount?.username ?: ""
            // Variants 1 and 2 share the same nag layout; any other value leaves the nag container
            // empty.
            when (ExperimentUtils.getExperimentVariantForNagViews()) {
                1, 2 -> {
                    // A View can have only one parent, and addView throws if it is still attached,
                    // so it is detached from any earlier container before being added again.
                    if (miniNagVariant1.parent != null) (miniNagVariant1.parent as ViewGroup).removeView(miniNagVariant1)
                    fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant1)
                    // The leading space separates the price from whatever precedes it; the whole
                    // price is bolded below.
                    var priceText = SpannableString(" " + IRBillingManager.getInstance(fragmentView.context).getSkuPrice(selectedPlanId))
                    priceText.setSpan(StyleSpan(Typeface.BOLD), 0, priceText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val planText =
                        when {
                            selectedPlanId == IRBillingManager.SKU_YEARLY_ID -> {
                                SpannableString(AppUtils.getSubscriptionPeriodAsString("P1Y"))
                            }
                            selectedPlanId == IRBillingManager.SKU_MONTHLY_ID -> {
                                SpannableString(AppUtils.getSubscriptionPeriodAsString("P1M"))
                            }
                            else -> {
                                // An unrecognised or null plan id shows the price with no period
                                // text.
                                SpannableString("")
                            }
                        }
                    // Shrinks the period text to 65% of the price size; for the empty plan text
                    // the span covers zero characters.
                    planText.setSpan(RelativeSizeSpan(0.65f), 0, planText.length, 0)
                    // TextUtils.concat keeps the spans of each part; the empty middle string adds
                    // nothing.
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text = TextUtils.concat(priceText, "", planText)
                    updateTryOblatiaBtnText(selectedPlanId)
                    updateSubscriptionInfoText(selectedPlanId)
                    updateNagViewStatus()
                    // Loads cached covers unless the cached list is empty; otherwise requests them.
                    if (SessionManagerHelper.instance.top3PopularCategoryBookCovers.value != null && (SessionManagerHelper.instance.top3PopularCategoryBookCovers.value as ArrayList<String>?)?.isEmpty() != true) miniNagVariant1.findViewById<LinearLayout>(R.id.popularCatBookCovers).findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout).loadBookCoverImages(
                        (SessionManagerHelper.instance.top3PopularCategoryBookCovers.value
                            ?: ArrayList<String>()) as ArrayList<String>
                    ) else viewModel.getPopularCategoryTop3Images()

                    // Reset text.
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).text =
                        fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)
                }

                0 -> {
                    if (miniNagVariant0.parent != null) (miniNagVariant0.parent as ViewGroup).removeView(miniNagVariant0)
                    fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant0)
                    // Users who have subscribed before get the subscribe label instead of the
                    // trial label.
                    miniNagVariant0.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                        if (hasUserSubscribedAtLeastOnce) {
                            resources.getString(R.string.subscribe_btn_text)
                        } else {
                            resources.getString(R.string.try_oblatia_btn_txt)
                        }
                    val priceText =
                        if (selectedPlanId == IRBillingManager.SKU_YEARLY_ID) {
                            // Any plan id other than yearly, including null, falls back to the
                            // monthly price and period.
                            SpannableString(" ${viewModel.yearlyPlanPrice} ${AppUtils.getSubscriptionPeriodAsString("P1Y")}")
                        } else {
                            SpannableString(" ${viewModel.monthlyPlanPrice} ${AppUtils.getSubscriptionPeriodAsString("P1M")}")
                        }
                    priceText.setSpan(StyleSpan(Typeface.BOLD), 0, priceText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text =
                        resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                    // Appended after the plain text is set, so the bold span covers only the price
                    // part.
                    miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).append(priceText)
                    updateNagViewStatus()

                    // Reset text.
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).text =
                        fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)

                    // Hide all plans view.
                    miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                    // Every refresh returns this variant to its collapsed state, with the plan
                    // list hidden and the button label reset.
                    miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                        resources.getString(R.string.show_all_plans_text)
                }
            }
        }
    }

    // Observer for validation of google/purchase using server API.
    private val purchaseValidationObserver =
        Observer<IRNetworkResult> {
            when (it) {
                // Show progress dialog to block screen from user interactions.
                is IRNetworkResult.Requesting -> {
                    // The message is set before the dialog is shown so the dialog never appears
                    // with stale text.
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                        fragmentView.context.resources.getString(R.string.validating_purchase_loading_text)
                    showLoadingDialog(true)
                }

                // Done with validation of purchase.
                is IRNetworkResult.Success -> {
                    // The loading view is hidden first, then the nag state is refreshed after a
                    // validated purchase.
                    showLoadingDialog(false)
                    updateNagViewStatus()
                }
                // Show error msg using toast.
                is IRNetworkResult.Failure -> {
                    // On failure the loading view is hidden and the nag is left as it was; only
                    // the error message is shown.
                    showLoadingDialog(false)
                    Toast.makeText(fragmentView.context, it.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }
}
