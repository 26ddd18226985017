package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.Purchase
import java.util.HashMap

class AccountFragment : Fragment() {
  lateinit var fragmentView: View

  private lateinit var miniNagVariant0: View
  private lateinit var miniNagVariant1: View
  var selectedPlanId: String = ""
  private lateinit var viewModel: AccountFragViewModel

  // Restored purchases from billing are validated and the result goes to restoreLiveDataObserver
  private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase>> { purchases ->
    viewModel.validateRestoredPurchases(purchases).observe(viewLifecycleOwner, restoreLiveDataObserver)
  }

  private lateinit var loadingView: View

  private var isFromLogin: Boolean = false

  companion object {
    fun newInstance(): AccountFragment {
      // The fragment is given an empty arguments bundle, so any arguments read later are missing
      // rather than null.
      val args = Bundle()
      val accountFragment = AccountFragment()
      accountFragment.arguments = args
      return accountFragment
    }
  }

  private fun setPrivacyPolicyLinkifyText() {
    val termsText = fragmentView.context.resources.getString(R.string.terms_text)
    val spanText1 = makeLinkSpan(termsText, object : ClickableSpan() {
      override fun onClick(widget: View) {
        val context = fragmentView.context
        val intent = Intent(context, IRWebViewActivity::class.java)
        termsTextExtras(intent)
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, null)
      }
    })

    val privacyText =
      fragmentView.context.resources.getString(R.string.privacy_policy_text)
    val spanText2 = makeLinkSpan(privacyText, object : ClickableSpan() {
      override fun onClick(widget: View) {
        // When the fragment is detached, context is null and the click does nothing.
        context?.run {
          val intent = Intent(this, IRWebViewActivity::class.java)
          privacyPolicyExtras(intent)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          this.startActivity(intent, null)
        }
      }
    })

    // This uses the selectedPlanId field as it is at the time of the call.
    updateSubscriptionInfoText(selectedPlanId)

    fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy).text =
      TextUtils.concat(
        fragmentView.context.resources
          .getString(R.string.create_your_account_privacy_policy_text), " ", spanText1,
        " and ",
        spanText2
      )
    BetterLinkMovementMethod.linkify(
      Linkify.ALL,
      fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy)
    )

    // The same link spans, spanText1 and spanText2, are reused in all three footers, so both links
    // open the same pages everywhere.
    miniNagVariant0.findViewById<AppCompatTextView>(R.id.loggedInPrivacyText).text =
      TextUtils.concat(
        fragmentView.context.getString(R.string.subscription_policy_footer_text), " ", spanText1,
        " and ", spanText2, "."
      )
    BetterLinkMovementMethod.linkify(
      Linkify.ALL,
      miniNagVariant0.findViewById<AppCompatTextView>(R.id.loggedInPrivacyText)
    )

    miniNagVariant1.findViewById<AppCompatTextView>(R.id.loggedInPrivacyText).text =
      TextUtils.concat(
        fragmentView.context.getString(R.string.subscription_policy_footer_text), " ", spanText1,
        " and ", spanText2, "."
      )
    BetterLinkMovementMethod.linkify(
      Linkify.ALL,
      miniNagVariant1.findViewById<AppCompatTextView>(R.id.loggedInPrivacyText)
    )

  }

  private fun updateSubscriptionInfoText(selectedPlanId: String?) {
    // Only the lifetime in-app product shows a price. Any other id, including null or empty, is
    // treated as a subscription.
    if(selectedPlanId == IRBillingManager.SKU_IN_APP_PROD1_ID) {
      val lifetimePlanPrice = viewModel.getInAppProductLifetimePlanPrice()
      miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).text = String.format(
        fragmentView.context.resources.getString(R.string.lifetime_plan_price_info_text),
        lifetimePlanPrice
      )
    } else {

      val spanText = makeLinkSpan(
        fragmentView.context.resources
          .getString(R.string.subscription_instructions_text),
        object : ClickableSpan() {
          override fun onClick(widget: View) {
            context?.run {
              val intent = Intent(this, IRWebViewActivity::class.java)
              instructionsExtras(intent)
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              this.startActivity(intent, null)
            }
          }
        })

      val subscriptionInfoString = String.format(
        fragmentView.context.resources
          .getString(R.string.subscription_info_text),
        if (selectedPlanId == IRBillingManager.SKU_YEARLY_ID) fragmentView.context.resources.getString(
          R.string.yearly_text
        ) else fragmentView.context.resources.getString(R.string.monthly_text)
      )

      miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).text =
        TextUtils.concat(subscriptionInfoString, " ", spanText)
      BetterLinkMovementMethod.linkify(
        Linkify.ALL,
        miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
      )
    }
  }

  // Shows a progress label on the account button and blocks clicks while a request runs
  private fun setDrawableLoadingForButton(isLoading: Boolean) {
    // The button's current label is the only state used here. It picks the progress text, and on
    // finish it picks which label to restore.
    if (isLoading) {
      // The flag is cleared first so it is true only when this call started from the login label.
      isFromLogin = false
      // "login" is matched ignoring case, but the reset-password label is matched exactly against
      // the string resource.
      if (fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text.toString()
          .equals(
            "login",
            true
          )
      ) {
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
          .setText("Logging in...")
        isFromLogin = true
      } else if (fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text.equals(
          context?.resources?.getString(
            R.string.reset_pwd_text
          )
        )
      ) {
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
          .setText("Sending email..")
      } else {
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
          .setText("Creating Account...")
      }
      // The button stays unclickable until the matching false call, which blocks repeated submits
      // while a request runs.
      fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).isClickable = false
    } else {
      // Only "Logging in..." returns to "Login". Every other label, including "Sending email..",
      // becomes "Create Account".
      if (fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text.toString()
          .equals(
            "Logging in...",
            true
          )
      ) {
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
          .setText("Login")
      } else {
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
          .setText("Create Account")
      }
      fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).isClickable = true
    }
  }

  private fun makeLinkSpan(text: CharSequence, listener: ClickableSpan): SpannableString {
    val link = SpannableString(text)
    // The span covers the whole text. For example, "Terms" (length 5) gets a span from 0 to 5.
    link.setSpan(listener, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return link
  }

  private fun openSubscriptionFAQPage() {
    context?.run {
      val intent = Intent(this, IRWebViewActivity::class.java)
      faqPageExtras(intent)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      this.startActivity(intent, null)
    }
  }

  /**
   * The "page" extra value is the only difference between these web view launches.
   */
  private fun termsTextExtras(intent: Intent) {
    intent.putExtra("page", "terms")
  }

  private fun privacyPolicyExtras(intent: Intent) {
    intent.putExtra("page", "privacy_policy")
  }

  private fun instructionsExtras(intent: Intent) {
    intent.putExtra("page", "subscription_instructions")
  }

  private fun faqPageExtras(intent: Intent) {
    intent.putExtra("page", "subscription_faq")
  }

  /**
   * This property is declared after purchaseRestoreLiveDataObserver, which names it. That works
   * because the lambda reads it only when it runs, after construction has finished.
   */
  private val restoreLiveDataObserver = Observer<IRNetworkResult<*>> { result ->
    when (result) {
      is IRNetworkResult.Requesting -> {
        loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).setText(
          fragmentView.context.resources.getString(
            R.string.restoring_purchase_loading_text
          )
        )
        showLoadingDialog(true)
      }
      is IRNetworkResult.Success -> {
        // Only HTTP 200 counts as a restore. Any other code is logged with its status and message,
        // and the loader is hidden without showing the user anything.
        if (result.response.code() == 200) {
          val purchaseValidationResponse =
            result.response.body() as? PurchaseValidationResponse
          viewModel.saveRequiredUserDetails(purchaseValidationResponse)
          showLoadingDialog(false)
          showDialogInFragment(
            AppUtils.getAlertDialogWithTitle(
              fragmentView.context, fragmentView.context.resources.getString(
                R.string.purchase_restored
              ), fragmentView.context.resources.getString(
                R.string.purchase_restored_message
              )
            )
          )
          updateNagViewStatus()
        } else {
          AnalyticsUtils.logRestorePurchaseFailedEvent(
            fragmentView.context,
            result.response.code(),
            result.response.message()
          )
          showLoadingDialog(false)
        }
      }
      is IRNetworkResult.Failure -> {
        showLoadingDialog(false)
        Toast.makeText(fragmentView.context, result.errorMessage, Toast.LENGTH_SHORT).show()

      }
    }
  }

  private fun doRestorePurchase() {
    AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
    // The observer is attached before the restore query starts, so a result posted during that
    // query is not missed.
    IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(
      viewLifecycleOwner,
      purchaseRestoreLiveDataObserver
    )
    IRBillingManager.getInstance(fragmentView.context).getPurchaseForRestoreAnyThread(0)
  }

}
