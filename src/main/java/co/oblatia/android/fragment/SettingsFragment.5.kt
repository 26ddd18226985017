package co.oblatia.android.fragment

import android.content.Intent
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.activity.DeleteAccountActivity
import co.oblatia.android.activity.ForgotPasswordActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.Purchase
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import java.util.Arrays
import java.util.HashMap

/**
 * Settings screen: account linking, logout, restore and subscribe actions, plus share and social
 * links.
 */
class SettingsFragment : Fragment(), OnDayNightStateChanged {

    private var isConnected = false
    private lateinit var loadingView: View
    private lateinit var playStoreDialogView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var viewModel: AccountFragViewModel
    private var facebookIdLiveData = MutableLiveData<String>()
    /**
     * Empty until a plan is selected; read when Subscribe is tapped.
     */
    var selectedPlanId = ""

    /**
     * One observer instance is kept so re-observing after each purchase reuses it; LiveData
     * ignores a second observe of the same observer with the same owner, so callbacks never stack.
     */
    private val purchaseValidationObserver = Observer<IRNetworkResult> { result ->
        onPurchaseValidationResult(this, result)
    }
    private lateinit var purchaseRestoreLiveDataObserver: Observer<HashMap<Int, Purchase>>

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

        // Click handlers receive the fragment explicitly and reach its private members through it.
        @JvmStatic
        private fun openFeedbackActivity(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFeedbackOpenEvent(view.getFragmentView().context)
            view.context?.let {
                val intent = Intent(it, CannotFindBookFeedbackActivity::class.java)
                    .apply {
                        // NEW_TASK lets the start work from any Context, not only an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                it.startActivity(intent, null)
            }
        }

        @JvmStatic
        private fun openDeleteAccount(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFeedbackOpenEvent(view.getFragmentView().context)
            view.context?.let {
                val intent = Intent(it, DeleteAccountActivity::class.java)
                        .apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                it.startActivity(intent, null)
            }
        }

        @JvmStatic
        private fun shareApp(view: SettingsFragment, v: View) {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(
                    Intent.EXTRA_TEXT,
                    view.getFragmentView().context.resources.getString(R.string.share_oblatia_app_text)
                )
            }
            // A chooser lets the user pick the target app each time instead of a remembered
            // default.
            view.startActivity(Intent.createChooser(shareIntent, "Share via"))
        }

        @JvmStatic
        private fun likeOnFacebook(view: SettingsFragment, v: View) {
            AnalyticsUtils.logLikeOnFacebookEvent(view.getFragmentView().context)
            AppUtils.launchActionUrl(view.getFragmentView().context, "https://www.facebook.com/exampleapp/")
        }

        @JvmStatic
        private fun followTwitter(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFollowOnSocialEvent(
                view.getFragmentView().context,
                "Follow us on Twitter clicked"
            )
            AppUtils.launchActionUrl(view.getFragmentView().context, "https://twitter.com/exampleapp")
        }

        @JvmStatic
        private fun subscribeNewsletter(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFollowOnSocialEvent(
                view.getFragmentView().context,
                "Subscribe to Newsletter"
            )
            AppUtils.launchActionUrl(view.getFragmentView().context, "https://exampleapp.example/newsletter")
        }

        @JvmStatic
        private fun followYoutube(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFollowOnSocialEvent(
                view.getFragmentView().context,
                "Follow us on Youtube clicked"
            )
            AppUtils.launchActionUrl(view.getFragmentView().context, "https://www.youtube.com/exampleapp")
        }

        @JvmStatic
        private fun followInstagram(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFollowOnSocialEvent(
                view.getFragmentView().context,
                "Follow us on Instagram clicked"
            )
            AppUtils.launchActionUrl(view.getFragmentView().context, "https://www.instagram.com/exampleapp/")
        }

        @JvmStatic
        private fun followLinkedIn(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFollowOnSocialEvent(
                view.getFragmentView().context,
                "Follow us on LinkedIn clicked"
            )
            AppUtils.launchActionUrl(view.getFragmentView().context, "https://www.linkedin.com/company/exampleapp/")
        }

        @JvmStatic
        private fun facebookLinkClick(view: SettingsFragment, v: View) {
            // check internet
            if (!view.isConnected()) {
                view.getFragmentView().context.toast(
                    view.resources.getString(
                        R.string.no_internet_taost_message
                    )
                )
                return
            }
            // The label text doubles as link state: only the exact "link" string starts a Facebook
            // login, any other text unlinks.
            if (view.getFragmentView().findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text
                    .equals(
                        view.getFragmentView().context.resources
                            .getString(R.string.link_with_fb_account)
                    )
            ) {
                LoginManager.getInstance()
                    .logInWithReadPermissions(
                        view, Arrays.asList(
                            "email", "public_profile"
                        )
                    )
            } else {
                // With no stored account or no facebookId, an empty id is sent to the unlink
                // request.
                view.viewModel.doUnLinkWithFbAccount(
                    (view.userPrefsHelper.getUserAccount()?.facebookId ?: ""),
                    view.facebookIdLiveData
                )
                // The Facebook session is closed as soon as the unlink is dispatched, without
                // waiting for its result.
                LoginManager.getInstance().logOut()
            }
        }

        @JvmStatic
        private fun logoutClick(view: SettingsFragment, v: View) {

            if (!view.isConnected()) {
                view.getFragmentView().context.toast(
                    view.resources.getString(
                        R.string.no_internet_taost_message
                    )
                )
                return
            }

            // App logout runs first; the Facebook SDK logout follows only when a current,
            // unexpired access token exists.
            view.performLogout()

            val accessToken = AccessToken.getCurrentAccessToken()
            if (accessToken != null && !accessToken.isExpired) {
                LoginManager.getInstance().logOut()
            }
        }

        @JvmStatic
        private fun closeBottomSheet(view: SettingsFragment, v: View) {
            view.hideBottomSheetPanel()
        }

        @JvmStatic
        private fun openForgotPassword(view: SettingsFragment, v: View) {
            view.context?.let {
                val intent = Intent(it, ForgotPasswordActivity::class.java)
                    .apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                it.startActivity(intent, null)
            }

        }

        @JvmStatic
        private fun restorePurchaseClick(view: SettingsFragment, v: View) {
            // Restore runs only when connected; otherwise a toast explains why nothing happened.
            if (view.isConnected()) {
                view.doRestorePurchase()
            } else {
                view.getFragmentView().context.toast(
                    view.resources.getString(
                        R.string.no_internet_taost_message
                    )
                )
            }
        }

        @JvmStatic
        private fun popBackStackClick(view: SettingsFragment, v: View) {
            view.activity?.supportFragmentManager?.popBackStack()
        }

        @JvmStatic
        private fun subscribeClick(view: SettingsFragment, v: View) {
            // Short haptic pulse confirms the tap before any checks run.
            HapticFeedbackUtil.vibrate(view.requireContext(), 145L)

            // Billing client not ready yet: show the Play Store loading dialog instead
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone()) {
                view.showPlayStoreLoadingDialog()
                view.playStoreIconClickable()
                return
            }

            // Uses selectedPlanId, which stays an empty string until a plan is chosen.
            view.purchaseSubscription(view.selectedPlanId)
        }

        @JvmStatic
        private fun onPurchaseChanged(view: SettingsFragment, purchase: Purchase?) {
            // A null purchase or one with a null or empty token is ignored, so no validation
            // starts.
            if (purchase != null && !purchase.purchaseToken.isNullOrEmpty()) {
                view.viewModel.validatePurchase(
                    purchase,
                    purchase.purchaseToken,
                    purchase.products[0]
                )
                // Observing after the validation call still delivers its results, since LiveData
                // replays the latest value to a new active observer.
                view.viewModel.getPurchaseValidationLiveData().observe(
                    view.viewLifecycleOwner,
                    view.purchaseValidationObserver
                )
            }
        }

        @JvmStatic
        private fun onPurchaseValidationResult(view: SettingsFragment, result: IRNetworkResult?) {
            // A null result, or any other result type, leaves the loading dialog unchanged.
            if (result is IRNetworkResult.Requesting) {
                view.loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                    view.getFragmentView().context.resources
                        .getString(R.string.validating_purchase_loading_text)
                view.showLoadingDialog(true)
            } else if (result is IRNetworkResult.Success) {
                view.showLoadingDialog(false)
                view.updateNagViewStatus()
            } else if (result is IRNetworkResult.Failure) {
                view.showLoadingDialog(false)
                Toast.makeText(
                    view.getFragmentView().context,
                    result.errorMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Builds a link-styled text whose tap forwards to the retry_login view in the Play Store
     * dialog.
     */
    private fun getSignInSpannableString(text: CharSequence): SpannableString {
        return AppUtils.makeLinkSpan(
            text,
            object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    // Drops the default link underline; the color below marks it as tappable
                    // instead.
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    playStoreDialogView.findViewById<TextView>(R.id.retry_login).callOnClick()
                }
            }).apply {
            val foregroundSpan = ForegroundColorSpan(
                ContextCompat.getColor(
                    getFragmentView().context,
                    R.color.login_text_color
                )
            )
            // The color covers the whole text, from 0 to its length, with no span flags.
            setSpan(foregroundSpan, 0, text.length, 0)
        }
    }

    private fun purchaseSubscription(planId: String) {
        // The analytics event records selectedPlanId with "Account" as its source.
        AnalyticsUtils.logSubscribeButtonClicked(getFragmentView().context, selectedPlanId,"Account")


        // The restore observer is registered before the request so the restored purchases are
        // delivered to it.
        IRBillingManager.getInstance(getFragmentView().context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(getFragmentView().context)
            .getPurchaseForRestoreAnyThread(1)
    }

}
