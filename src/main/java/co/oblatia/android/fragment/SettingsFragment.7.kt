package co.oblatia.android.fragment

import android.graphics.Typeface.BOLD
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel
import de.hdodenhof.circleimageview.CircleImageView

class SettingsFragment : Fragment() , OnDayNightStateChanged {
    private lateinit var viewModel: AccountFragViewModel
    private var anySubscriptions: Boolean = false
    lateinit var profileDataPref: profileDataPref
    var selectedPlanId : String = ""
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View

    // Refreshes the settings screen: profile image, greeting, email, mini nag variant,
    // plan prices and Facebook link text.
    fun updateTextViewsSettings() {
        GlideApp.with(fragmentView.context).load(userPrefsHelper.profileDataInPref?.profile_picture)
            .placeholder(R.drawable.bg_with_dummyprofile)
            .into(fragmentView.findViewById<CircleImageView>(R.id.settingsRoundedImg))

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(
            R.id.hiUserView
        ).text = String.format(
            fragmentView.context.resources.getString(R.string.welcome_msg_after_login),
            if (userPrefsHelper.profileDataInPref?.firstname.isNullOrEmpty()) "there" else userPrefsHelper.profileDataInPref?.firstname
        )

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(
            R.id.emailIdView
        ).text = (userPrefsHelper.userAccount?.username ?: "")

        // Any variant other than 0, 1 or 2 adds no mini nag and leaves selectedPlanId unchanged.
        when (ExperimentUtils.getExperimentVariantForNagViews()) {
            1,
            2 -> {
                selectedPlanId = "oblatia_yearly_plan_v1"
                // A view can have only one parent, and addView throws if it is still attached
                // elsewhere, so it is detached first. This lets the method run again on every
                // refresh.
                if (miniNagVariant1.parent != null) {
                    (miniNagVariant1.parent as ViewGroup).removeView(miniNagVariant1)
                }
                fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant1)

                // The leading space keeps the bold price apart from the text before it in the
                // layout.
                val skuPriceText = " " + IRBillingManager.getInstance(fragmentView.context).getSkuPrice(selectedPlanId)
                val styledPriceText = SpannableString(skuPriceText)
                styledPriceText.setSpan(StyleSpan(BOLD), 0, styledPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                // Only the two known SKU constants get a period suffix. Any other plan id shows
                // the price with an empty period.
                val subscriptionPeriod2 = when (selectedPlanId) {
                    IRBillingManager.SKU_YEARLY_ID -> SpannableString(AppUtils.getSubscriptionPeriodAsString("P1Y"))
                    IRBillingManager.SKU_MONTHLY_ID -> SpannableString(AppUtils.getSubscriptionPeriodAsString("P1M"))
                    else -> SpannableString("")
                }
                // The period is drawn at 65% of the price's text size.
                subscriptionPeriod2.setSpan(RelativeSizeSpan(0.65f), 0, subscriptionPeriod2.length, 0)
                // TextUtils.concat keeps the spans of both parts, so the bold price and the
                // smaller period survive the join.
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text = TextUtils.concat(styledPriceText, "", subscriptionPeriod2)

                updateTryOblatiaBtnText(selectedPlanId)
                updateSubscriptionInfoText(selectedPlanId)
                updateNagViewStatus()

                (if (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value != null && SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value?.isEmpty() != true) {
                    miniNagVariant1.findViewById<LinearLayout>(R.id.popularCatBookCovers).findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout).loadBookCoverImages(SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value ?: ArrayList())
                }
                else {
                    viewModel.getPopularCategoryTop3Images()
                })

                fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).findViewById<AppCompatTextView>(R.id.noSearchResults).text = fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)
            }
            0 -> {
                // Detached for the same reason as variant 1: addView throws on a view that already
                // has a parent.
                if (miniNagVariant0.parent != null) {
                    (miniNagVariant0.parent as ViewGroup).removeView(miniNagVariant0)
                }
                fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant0)

                // Fragment.resources throws if the fragment is not attached to a context.
                miniNagVariant0.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text = (if (anySubscriptions) resources.getString(R.string.subscribe_btn_text) else resources.getString(R.string.try_oblatia_btn_txt))

                // Any id other than SKU_YEARLY_ID, including the initial empty string, shows the
                // monthly price.
                val styledPriceText = if (selectedPlanId == IRBillingManager.SKU_YEARLY_ID) SpannableString(" ${viewModel.yearlyPlanPrice} ${AppUtils.getSubscriptionPeriodAsString("P1Y")}") else SpannableString(" ${viewModel.monthlyPlanPrice} ${AppUtils.getSubscriptionPeriodAsString("P1M")}")
                styledPriceText.setSpan(StyleSpan(BOLD), 0, styledPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)

                // The text is reset before appending, so repeated refreshes do not pile up price
                // suffixes.
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text = resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).append(styledPriceText)

                updateNagViewStatus()

                fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).findViewById<AppCompatTextView>(R.id.noSearchResults).text = fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)

                // The plan list is collapsed on every refresh, and the toggle label is reset to
                // match.
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text = resources.getString(R.string.show_all_plans_text)
            }
        }
        // A null or empty facebookId counts as not linked, and the status line is cleared.
        if (userPrefsHelper.userAccount?.facebookId.isNullOrEmpty()) {
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.link_with_fb_account)
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text = ""
        }
        else {
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text = fragmentView.context.resources.getString(R.string.link_fb_status)
        }
    }
}
