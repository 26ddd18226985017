/*
 * Drives the account settings screen: notification, haptic and appearance switches, Facebook
 * linking, logout, support and social links, and a subscription offer whose layout depends on an
 * experiment variant. onCreateView inflates the main view plus several detached helper views
 * (loading dialog content, plan list, two mini nag layouts, Play Store dialog), binds
 * fragment-scoped view models and observers, then fills the screen and wires the clicks. Requests
 * go through view models and IRBillingManager and return as IRNetworkResult or LiveData values,
 * which observers here turn into loading dialogs, snackbars, toasts and view changes. Purchases
 * and restores share one billing LiveData map keyed 1 or 0, and onPurchaseRestoreChanged routes
 * each key to validation or restore. Connection state from SessionManagerHelper gates most click
 * handlers.
 */
package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.Typeface.BOLD
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.activity.DarkModeActivity
import co.oblatia.android.activity.DeleteAccountActivity
import co.oblatia.android.activity.ForgotPasswordActivity
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.adapter.SubscriptionPlansAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.UniqueIdProvider
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.DarkModeprefHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.NotificationSettings
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.Constants
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.NetworkUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.switchmaterial.SwitchMaterial
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber
import java.util.Arrays
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implements OnDayNightStateChanged so a host can push a day or night state into
 * onDayNightApplied. Most lateinit fields below are set in onAttach or onCreateView, so any member
 * that reads them must not run before those callbacks; reading one earlier throws
 * UninitializedPropertyAccessException.
 */
class SettingsFragment : Fragment(), OnDayNightStateChanged {
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var bookViewModel: BookViewModel
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var darkPrefsHelper: DarkModeprefHelper
    /**
     * Read once in onCreateView from IRBillingManager; the variant 0 button label in
     * updateTextViewsSettings uses this cached value, while updateTryOblatiaBtnText asks
     * IRBillingManager again every time it runs, so the two labels can disagree until the screen
     * is recreated.
     */
    private var anySubscriptions = false
    /**
     * Set in onAttach to the host activity; performLogout hands it to GoogleSignIn.getClient, so
     * it must be assigned before logout can run.
     */
    lateinit var appCompatActivity: AppCompatActivity

    /**
     * Holds the dialog returned by the last show in showLoadingDialog so a later call with false
     * can dismiss it; each new show overwrites the reference, and only the newest dialog can be
     * dismissed through it.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Created in showPlayStoreLoadingDialog; the skip button only hides it, while the
     * loadSkuLiveData observer dismisses it once the plans have loaded.
     */
    private var playStoreLoginDialog: AlertDialog?=null
    /**
     * Passed to the view model for linking and unlinking alike; linkFbResponseObserver copies its
     * current value into the stored account on success, so a null or empty value there turns the
     * row back to the link text and makes the next tap start a login.
     */
    private var facebookIdLiveData = MutableLiveData<String?>()

    /**
     * Content view shared by every loading dialog; callers set its loadingMessage text before each
     * showLoadingDialog(true), otherwise the previous message stays.
     */
    private lateinit var loadingView: View
    private lateinit var showAllPlansView: View
    /**
     * Mini nag layouts for the two experiment groups; updateTextViewsSettings attaches one of them
     * to accountMiniNagLayout, but both stay referenced and hidePlayStoreDependent and
     * onDayNightApplied change miniNagVariant1 even when it is not on screen.
     */
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View
    /**
     * Content of the Play Store dialog; showPlayStoreLoadingDialog may replace it with a fresh
     * inflation, so click listeners on it must be set after that call or they stay on the
     * discarded view.
     */
    private lateinit var playStoreDialogView: View

    /**
     * Working copy of the saved profile, loaded in onViewCreated; the notification switch
     * listeners write into its notification_setting, and sendProfileNotificationsData builds the
     * request from this copy rather than from prefs.
     */
    lateinit var profileDataPref: profileDataPref
    /**
     * Stays false until networkLiveData delivers a value, so until then every click handler that
     * checks isConnected treats the device as offline and shows the no-internet toast.
     */
    private var isConnected = false
    /**
     * Kotlin allows a function to share a property's name; the companion helpers call this as
     * view.isConnected() to read the private flag.
     */
    private fun isConnected() = isConnected


    /**
     * Created in onCreateView and fed by onActivityResult, which relays the Facebook login result
     * to the callback registered alongside it.
     */
    private lateinit var callbackManager: CallbackManager

    private val repository: SessionAccountRepository by lazy { SessionAccountRepository() }

    lateinit var fragmentView: View
    /**
     * The lateinit property already produces a JVM getter called getFragmentView, so this function
     * needs another JVM name to avoid a signature clash; Kotlin callers still write
     * getFragmentView(). Calling it before onCreateView throws because fragmentView is not yet
     * set.
     */
    @JvmName("getFragmentViewFun") fun getFragmentView(): View = fragmentView
    /**
     * Keeps isConnected in step with the shared network LiveData and toasts on every false value,
     * including the first delivery when the screen opens while offline.
     */
    private val networkObserver = Observer<Boolean> { isConnected = it
        if(!isConnected){
            fragmentView.context.toast(resources.getString(R.string.no_internet_taost_message))
        }
    }

    /**
     * Plan id read by subscribeClick, the purchase analytics event and the plan list selection;
     * updateTextViewsSettings overwrites it with a fixed yearly id for variants 1 and 2, and each
     * plan tap sets it again.
     */
    var selectedPlanId:String= ""



    /**
     * Handles the reply to sendProfileNotificationsData. Only a 200 response whose body parses as
     * UserProfileMain with a non-null userprofile refreshes the saved profile and the switches;
     * any other success code, a body of another type, and any failure all show the same snackbar
     * text.
     */
    val sendNotificationsObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
            showLoadingDialog(true)
        }
        if (result is IRNetworkResult.Success) {
            showLoadingDialog(false)
            val profileDataResponse = result.response.body() as? UserProfileMain
            if (result.response.code() == 200 && profileDataResponse?.userprofile != null) {
                updateProfileDataPref(profileDataResponse.userprofile)
            } else {
                AppUtils.getSnackBar(
                    fragmentView.findViewById<LinearLayout>(R.id.ll_settings),
                    getString(R.string.notification_enabled)
                ).show()
            }
        }
        // A failure closes the loading dialog, hides the release progress bar and shows the switch
        // again; the switch keeps the position the user chose, and the saved prefs are not
        // touched, so the screen and prefs can differ until the next successful update.
        if (result is IRNetworkResult.Failure) {
            showLoadingDialog(false)
            fragmentView.findViewById<ProgressBar>(R.id.progressBarRelease).visibility = View.GONE
            fragmentView.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch).visibility =
                View.VISIBLE
            AppUtils.getSnackBar(
                fragmentView.findViewById<LinearLayout>(R.id.ll_settings),
                getString(R.string.notification_enabled)
            ).show()
        }
    }

   

    /**
     * Receives a plan tap from SubscriptionPlansAdapter. Variant 0 only records the plan and
     * rewrites the auto-renewal sentence, leaving the purchase to the try button; every other
     * variant refreshes the variant 1 price, info text and button, closes the bottom sheet and
     * starts the purchase at once with the tapped id.
     */
    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onSubscriptionClick(skuId: String, subscriptionPeriodAsString: String) {
            val experimentVariantForNagViews = ExperimentUtils.getExperimentVariantForNagViews()
            selectedPlanId = skuId
            if (experimentVariantForNagViews == 0) {
                // Variant 0 only shows the selected plan's price in the auto-renewal text
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                // With price P and period text Q this builds " P Q", all bold. Setting the
                // sentence text first and then appending replaces whatever price an earlier tap
                // appended, so repeated taps never stack prices.
                val priceText = SpannableString(" $skuPrice $subscriptionPeriodAsString")
                priceText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    priceText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                fragmentView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text =
                    resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                fragmentView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText)
                    .append(priceText)
            } else {
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                val priceText = SpannableString(" $skuPrice")
                priceText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    priceText.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The period is shrunk to 65% of the text size and joined to the bold price with
                // an empty string, so the result reads " P" immediately followed by a smaller
                // period label, with no space between them.
                val periodText = SpannableString(subscriptionPeriodAsString)
                periodText.setSpan(RelativeSizeSpan(0.65f), 0, periodText.length, 0)
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text =
                    TextUtils.concat(priceText, "", periodText)
                updateSubscriptionInfoText(skuId)
                updateTryOblatiaBtnText(skuId)
                hideBottomSheetPanel()
                selectedPlanId = skuId
                purchaseSubscription(skuId)
            }
        }
    }

    /**
     * Companion helpers compile to static methods and reach the fragment's private members through
     * the instance passed as view, which Kotlin allows because the companion belongs to the same
     * class. Each click handler in setOnClickListeners passes this.
     */
    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

        /**
         * Logs the feedback event, then opens CannotFindBookFeedbackActivity with extras added by
         * SettingsNeedSupportExtras and FLAG_ACTIVITY_NEW_TASK. When the fragment has no context
         * the let block is skipped and nothing opens, though the event has already been logged.
         */
        @JvmStatic
        private fun openFeedbackActivity(view: SettingsFragment, v: View) {
            AnalyticsUtils.logFeedbackOpenEvent(view.getFragmentView().context)
            view.context?.let {
                val intent = Intent(it, CannotFindBookFeedbackActivity::class.java)
                    .apply {
                        SettingsNeedSupportExtras(this)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                it.startActivity(intent, null)
            }
        }

        /**
         * Starts DeleteAccountActivity in a new task with no extras; the let block skips the start
         * when the fragment has no context.
         */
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

        /**
         * Sends the share text as a plain-text ACTION_SEND through a system chooser titled "Share
         * via", so the user picks the target app on every share and no app becomes the default.
         */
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
            view.startActivity(Intent.createChooser(shareIntent, "Share via"))
        }

        /**
         * Logs the event, then hands a fixed page address to AppUtils.launchActionUrl; the social
         * and newsletter helpers below follow the same two steps, each with its own event label
         * passed to logFollowOnSocialEvent.
         */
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

        /**
         * Uses the linkWithFBAcc label as the link state. When it equals the link text the user
         * goes through Facebook login; any other text unlinks the stored id and clears the SDK
         * session. updateTextViewsSettings and linkFbResponseObserver keep the label in step, so
         * changing those strings or their resources changes this decision. Offline taps stop at
         * the toast.
         */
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
            if (view.getFragmentView().findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text
                    .equals(
                        view.getFragmentView().context.resources
                            .getString(R.string.link_with_fb_account)
                    )
            ) {
                // The login result returns through onActivityResult to callbackManager and then to
                // the FacebookCallback registered in onCreateView, which shows the loading dialog
                // and passes the token on to the view model.
                LoginManager.getInstance()
                    .logInWithReadPermissions(
                        view, Arrays.asList(
                            "email", "public_profile"
                        )
                    )
            } else {
                // An account without a stored facebookId sends an empty id; the SDK logout runs
                // right after the request starts, without waiting for the server reply in
                // linkFbResponseObserver.
                view.viewModel.doUnLinkWithFbAccount(
                    (view.userPrefsHelper.getUserAccount()?.facebookId ?: ""),
                    view.facebookIdLiveData
                )
                LoginManager.getInstance().logOut()
            }
        }

        /**
         * Reached from the logout confirmation dialog. performLogout starts the Google and server
         * logout, whose result arrives in logoutResponseObserver; the Facebook session is cleared
         * only when a current, non-expired access token exists, so a missing or expired token
         * skips that step.
         */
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

        /**
         * Opens ForgotPasswordActivity from the change-password row in a new task; without a
         * context nothing happens.
         */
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

        /**
         * Offline taps only show the toast; online taps start the restore flow in
         * doRestorePurchase, which asks the billing manager with key 0.
         */
        @JvmStatic
        private fun restorePurchaseClick(view: SettingsFragment, v: View) {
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

        /**
         * Try button handler. If the billing connection has not finished, it opens the Play Store
         * dialog and only afterwards wires its buttons, because showPlayStoreLoadingDialog can
         * swap in a newly inflated view that has no listeners yet. Once connected, it starts the
         * purchase flow for selectedPlanId.
         */
        @JvmStatic
        private fun subscribeClick(view: SettingsFragment, v: View) {
            HapticFeedbackUtil.vibrate(view.requireContext(), 145L)

            // Billing client not ready yet: show the Play Store loading dialog instead
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                view.showPlayStoreLoadingDialog()
                view.playStoreIconClickable()
                return
            }

            view.purchaseSubscription(view.selectedPlanId)
        }

        /**
         * Purchase step after queryPurchasesAsync: a purchase with a non-empty token is sent for
         * server validation under its first product id, so a purchase with an empty product list
         * would throw here. The reply arrives through purchaseValidationObserver. A null purchase
         * or empty token does nothing. Calling observe again with the same observer and owner does
         * not add a second subscription in LiveData.
         */
        @JvmStatic
        private fun onPurchaseChanged(view: SettingsFragment, purchase: Purchase?) {
            if (purchase != null && !purchase.purchaseToken.isNullOrEmpty()) {
                view.viewModel.validatePurchase(
                    purchase,
                    purchase.purchaseToken,
                    purchase.products[0]
                )
                view.viewModel.purchaseValidationLiveData.observe(
                    view.viewLifecycleOwner,
                    view.purchaseValidationObserver
                )
            }
        }

        /**
         * A null result matches none of the branches and is ignored. Success only closes the
         * loading dialog and reruns updateNagViewStatus, which hides the mini nag once
         * isSubscribedUser reports true; a failure shows the error text as a short toast.
         */
        @JvmStatic
        private fun onPurchaseValidationResult(view: SettingsFragment, result: IRNetworkResult?) {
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

        /**
         * Runs on the IO scope that logoutResponseObserver launches, so the library database
         * delete happens off the main thread.
         */
        private suspend fun logoutResponseObserverCoroutine(settingsFragment: SettingsFragment) {
            settingsFragment.bookViewModel.deleteLibraryDataInDB()
        }
    }

    /**
     * Inflates the screen and the detached helper views, binds view models and observers, fills
     * the screen and registers the Facebook callback. Order matters: updateTextViewsSettings needs
     * the view models, prefs helpers and mini nag views already set, and setOnClickListeners runs
     * after it so that lookups through fragmentView can find buttons inside the mini nag it
     * attached.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing container with attachToRoot false gives the helper views layout params from the
        // container without adding them to it; each is attached later by the method that shows it.
        fragmentView = inflater.inflate(R.layout.fragment_settings, container, false)
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        showAllPlansView = inflater.inflate(R.layout.show_all_plans_dialog, container, false)
        miniNagVariant0 = inflater.inflate(R.layout.account_mini_nag_layout, container, false)
        miniNagVariant1 = inflater.inflate(R.layout.account_mini_nag_variant_1, container, false)
        // Inflated with no parent because it is only ever placed inside an AlertDialog by
        // showPlayStoreLoadingDialog.
        playStoreDialogView = inflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        anySubscriptions =
            IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        darkPrefsHelper = DarkModeprefHelper.getInstance(fragmentView.context)
        // ViewModelProvider(this) scopes these view models to this fragment, so they survive
        // configuration changes but are not shared with the host activity or other fragments.
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        // Observers registered with viewLifecycleOwner stop when the view is destroyed and are
        // registered again when a new view is created.
        viewModel.logoutRespone.observe(viewLifecycleOwner) { logoutResponseObserver(it) }
        viewModel.linkFbAccountResponse.observe(viewLifecycleOwner) { linkFbResponseObserver(it) }
        commonProfileViewModel.sendUserProfileResponse.observe(
            viewLifecycleOwner,
            sendNotificationsObserver
        )
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner,networkObserver)
        updateTextViewsSettings()
        // Until the billing client has connected, the restore, show-all, price and subscription
        // info views stay hidden; the loadSkuLiveData observer passes its value to
        // hidePlayStoreDependent later.
        if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
           hidePlayStoreDependent(true)
        }else{
           hidePlayStoreDependent(false)
        }
        setOnClickListeners()
        // callbackManager must exist before any Facebook login starts, since onActivityResult
        // forwards to it unconditionally.
        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                // Shows the loading dialog and passes the token to the view model with
                // isNewAccount false and facebookIdLiveData, the same holder
                // linkFbResponseObserver reads. A cancelled login leaves the screen unchanged and
                // an error is only printed, so neither path opens a dialog.
                override fun onSuccess(loginResult: LoginResult) {
                    val accessToken = loginResult.accessToken
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                        "Loading...."
                    showLoadingDialog(true)
                    viewModel.useLoginInformationAndSendRequest(
                        accessToken,
                        isNewAccount = false,
                        facebookIdLiveData
                    )
                }

                override fun onCancel() {
                }

                override fun onError(exception: FacebookException) {
                    exception.printStackTrace()
                }
            })
        return fragmentView
    }
    /**
     * Copies the server profile into a fresh profileDataPref, turning null text fields into empty
     * strings while login_id and the two notification flags may stay null. It saves that profile
     * and both notification prefs, then shows both switches and checks them, with a null flag
     * shown as off. The fragment's own profileDataPref field is not replaced here.
     */
    fun updateProfileDataPref(sendResponse: profileDataPref) {
        val notificationSettings = NotificationSettings(
            social = sendResponse.notification_setting?.social,
            new_book = sendResponse.notification_setting?.new_book
        )
        val userprofileData = profileDataPref(
            description = sendResponse.description ?: "",
            firstname = sendResponse.firstname ?: "",
            lastname = sendResponse.lastname ?: "",
            login_id = sendResponse.login_id,
            profile_picture = sendResponse.profile_picture ?: "",
            userhandle = sendResponse.userhandle ?: "",
            website = sendResponse.website ?: "",
            notification_setting = notificationSettings
        )
        userPrefsHelper.updateProfileDataInPrefs(userprofileData)
        userPrefsHelper.updateNotifications(
            AppConstants.RELEASE_NOTIFICATIONS,
            sendResponse.notification_setting?.new_book
        )
        userPrefsHelper.updateNotifications(
            AppConstants.SOCIAL_NOTIFICATIONS,
            sendResponse.notification_setting?.social
        )
        // setChecked fires the listeners set in notificationSwitchChanges whenever the state
        // actually changes; a state equal to the current one fires nothing.
        val releaseswitch = fragmentView.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
        releaseswitch.setVisibility(View.VISIBLE)
        releaseswitch.setChecked(sendResponse.notification_setting?.new_book ?: false)
        val socialSwitch = fragmentView.findViewById<SwitchMaterial>(R.id.btnSocialSwitch)
        socialSwitch.setVisibility(View.VISIBLE)
        socialSwitch.setChecked(sendResponse.notification_setting?.social ?: false)
    }

    /**
     * Restores switch states and the appearance label from prefs, tints the row icons for the
     * current theme, then attaches the switch listeners last, so the initial setChecked calls here
     * do not send profile updates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        // Falls back to a default profileDataPref when nothing is saved. If its
        // notification_setting is null the switches show off, and the switch listeners' null-safe
        // writes into it are skipped.
        profileDataPref = userPrefsHelper.getProfileDataInPref() ?: profileDataPref()

       val releaseismenuVisible = getView()!!.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
        releaseismenuVisible.setChecked( profileDataPref.notification_setting?.new_book?:false )

        val socialenuVisible = getView()!!.findViewById<SwitchMaterial>(R.id.btnSocialSwitch)
        socialenuVisible.setChecked(profileDataPref.notification_setting?.social?:false)

        // The haptic preference is stored inverted relative to the switch state
        val hapticismenuVisible = getView()!!.findViewById<SwitchMaterial>(R.id.btnHapticSwitch)
        hapticismenuVisible.setChecked(!userPrefsHelper.gethapticpref())

        val apperance_mode = getView()!!.findViewById<AppCompatTextView>(R.id.apperance_mode)
        apperance_mode.text = darkPrefsHelper.getDarkStatusText()

        val context = requireContext()

        // ThemeHelper.isDarkMode picks white icons on a dark theme and the black colour otherwise;
        // onDayNightApplied applies the same tints when the state changes later.
        if (ThemeHelper.isDarkMode(context)) {
            setDrawableTint(fragmentView.findViewById(R.id.nottext1), R.drawable.alarm_bell, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.password), R.drawable.iconly_light_lock, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.not2), R.drawable.social_notification, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.haptictext), R.drawable.haptic_feedback, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.txtDarkModeHeader), R.drawable.ic_apperence, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.newslettersubscribe), R.drawable.email_outline, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.logoutBtn), R.drawable.logout_icon, R.color.colorWhite)
        } else {
            setDrawableTint(fragmentView.findViewById(R.id.nottext1), R.drawable.alarm_bell, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.password), R.drawable.iconly_light_lock, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.not2), R.drawable.social_notification, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.haptictext), R.drawable.haptic_feedback, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.txtDarkModeHeader), R.drawable.ic_apperence, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.newslettersubscribe), R.drawable.email_outline, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.logoutBtn), R.drawable.logout_icon, R.color.bg_color_black)
        }

        notificationSwitchChanges()
    }

    /**
     * Refreshes the appearance label because the appearance row opens DarkModeActivity, and the
     * preference may have changed by the time the user returns here.
     */
    override fun onResume() {
        super.onResume()
        val apperance_mode = getView()!!.findViewById<AppCompatTextView>(R.id.apperance_mode)
        apperance_mode.text = darkPrefsHelper.getDarkStatusText()

    }

    /**
     * Sets the same label again when the fragment pauses, reading the preference once more.
     */
    override fun onPause() {
        super.onPause()
        val apperance_mode = getView()!!.findViewById<AppCompatTextView>(R.id.apperance_mode)
        apperance_mode.text =  darkPrefsHelper.getDarkStatusText()
    }

    /**
     * Attaches change listeners to the haptic, release and social switches. Release and social
     * changes are written into profileDataPref and sent at once when online; offline, the switch
     * is put back to the stored value and a toast is shown.
     */
    fun  notificationSwitchChanges() {
        val hapticswitch = getView()!!.findViewById<SwitchMaterial>(R.id.btnHapticSwitch)
        hapticswitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected()) {
                // The haptic pref is stored inverted: a checked switch writes false and an
                // unchecked one writes true, matching how onViewCreated turns the pref into the
                // switch state.
                if (isChecked){
                    userPrefsHelper.updatehaticpref(false)
                }else{
                    userPrefsHelper.updatehaticpref(true)
}

            } else {
                context?.let { toast(it, getResources().getString(R.string.no_internet_taost_message)) }
                userPrefsHelper.updatehaticpref(false)

            }

        }
        val notificationSwitch = getView()!!.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
        notificationSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected())
            {
                // A null notification_setting skips this assignment, and
                // sendProfileNotificationsData then sends an empty notification map along with the
                // profile fields.
                profileDataPref.notification_setting?.new_book = isChecked
                sendProfileNotificationsData()
            }
            else {
                // Offline: revert the switch to the stored value
                context?.let { toast(it, getResources().getString(R.string.no_internet_taost_message)) }
                // This setChecked re-enters the listener once with the restored value; that pass
                // is offline too, and its own setChecked matches the current state, so no further
                // call follows.
                getView()!!.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
                    .setChecked(profileDataPref.notification_setting?.new_book?:false)
            }
        }

        val socialSwitch = getView()!!.findViewById<SwitchMaterial>(R.id.btnSocialSwitch)
        socialSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected())
            {
                // Same flow as the release switch: the flag is written into the working profile,
                // then the whole profile is sent.
                profileDataPref.notification_setting?.social = isChecked
                sendProfileNotificationsData()
            }
            else {
                // Offline: revert the switch to the stored value
                context?.let { toast(it, getResources().getString(R.string.no_internet_taost_message)) }
                getView()!!.findViewById<SwitchMaterial>(R.id.btnSocialSwitch).setChecked(
                    profileDataPref.notification_setting?.social
                        ?: false)
            }

        }

    }

    /**
     * Observed only after the retry link in the Play Store dialog is tapped. Both values go to
     * hidePlayStoreDependent first; false then rewires the dialog buttons, and true dismisses the
     * Play Store dialog.
     */
    private val loadSkuLiveData = Observer<Boolean> { isLoadedSkuDetails ->
        hidePlayStoreDependent(isLoadedSkuDetails)
        if (!isLoadedSkuDetails) {
            playStoreIconClickable()
        } else
            playStoreLoginDialog?.dismiss()
    }

    /**
     * Builds the body for sendProfileData from profileDataPref: five profile text fields plus a
     * nested notification_setting map in which null flags become false. Example: social null and
     * new_book true send social false and new_book true. The reply arrives in
     * sendNotificationsObserver, which refreshes prefs and switches on success.
     */
    fun sendProfileNotificationsData() {
        val userDataPatchRequestApp = hashMapOf<String, Any?>()
        val notificationSettings = hashMapOf<String, Any?>()

        profileDataPref.notification_setting?.let {
            notificationSettings["social"] = it.social ?: false
            notificationSettings["new_book"] = it.new_book ?: false
        }
        userDataPatchRequestApp["firstname"] = profileDataPref.firstname
        userDataPatchRequestApp["lastname"] = profileDataPref.lastname
        userDataPatchRequestApp["description"] = profileDataPref.description
        userDataPatchRequestApp["website"] = profileDataPref.website
        userDataPatchRequestApp["userhandle"] = profileDataPref.userhandle
        userDataPatchRequestApp["notification_setting"] = notificationSettings
        commonProfileViewModel.sendProfileData(userDataPatchRequestApp as HashMap<String, Any>)
    }

    
    
    /**
     * Any host other than BottomNavigationActivity is cast to AccountActivity, so attaching this
     * fragment to a different activity throws ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is BottomNavigationActivity -> {
                appCompatActivity = context
            }
            else -> {
                appCompatActivity = context as AccountActivity
            }
        }
    }


    
    /**
     * Handles both link and unlink replies. A 500 code, even when delivered as Success, shows the
     * failure snackbar and leaves the stored account untouched; any other success code copies
     * facebookIdLiveData into the stored account and sets both row labels from it, which in turn
     * decides what the next tap in facebookLinkClick does.
     */
    private fun linkFbResponseObserver(result: IRNetworkResult) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                if (result.response.code() == 500) {
                    showLoadingDialog(false)
                    AppUtils.getSnackBar(
                        fragmentView.findViewById<LinearLayout>(R.id.ll_settings),
                        getString(R.string.facebook_linked_failed)
                    ).show()
                    return
                }
                showLoadingDialog(false)
                val userAccount = userPrefsHelper.userAccount
                // With no stored account userAccount is null, nothing is copied, and the labels
                // fall back to the link text because a null account has no facebookId.
                userAccount?.let { it.facebookId = facebookIdLiveData.value }
                userPrefsHelper.updateUserAccountInPrefs(userAccount)
                if (userAccount?.facebookId.isNullOrEmpty()) {
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text =
                        fragmentView.context.resources.getString(R.string.link_with_fb_account)
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text = ""
                } else {
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text =
                        fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text =
                        fragmentView.context.resources.getString(R.string.link_fb_status)
                }
            }
            is IRNetworkResult.Failure -> {
                // A failed request only closes the loading dialog; labels and the stored account
                // stay as they were.
                showLoadingDialog(false)
            }
        }
    }

    
    
    /**
     * Shows or hides the shared loading dialog. With show true it acts only while the fragment is
     * visible; when it is not visible, the call falls through to the else branch and dismisses any
     * dialog still open. With show false it dismisses the dialog only if it is showing, so
     * repeated hide calls do nothing.
     */
    private fun showLoadingDialog(show: Boolean) {
        if (show && this.isVisible) {
            // A View can have one parent only, and loadingView may still sit in an earlier dialog,
            // so it is detached before the new dialog takes it; adding an attached view would
            // throw IllegalStateException.
            if (loadingView.parent != null) {
                val parentViewGroup = loadingView.parent as ViewGroup
                parentViewGroup.removeView(loadingView)
            }
            if (this.isVisible)
                loadingDialog =
                    AppUtils.getLoadingAlertDialog(
                        fragmentView.context,
                        loadingView
                    )?.show()
        } else if (loadingDialog?.isShowing == true) {
            loadingDialog!!.dismiss()
        }
    }

    
    /**
     * Builds a fresh AlertDialog around playStoreDialogView on every call. An attached view is
     * detached and reused with its listeners; an unattached one is replaced by a new inflation,
     * which drops any listeners set on the old view. showDefaultLayoutInputs fills the retry text
     * before the dialog is shown.
     */
    private fun showPlayStoreLoadingDialog() {
        val builder: AlertDialog.Builder = fragmentView.context.let {
            AlertDialog.Builder(it)
        }
        if (playStoreDialogView.parent != null) {
            // Remove the view from the parent ViewGroup
            val parentViewGroup = playStoreDialogView.parent as ViewGroup
            parentViewGroup.removeView(playStoreDialogView)
        } else
            playStoreDialogView =
                layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)

        builder.setView(playStoreDialogView)
        playStoreLoginDialog = builder.create()
        showDefaultLayoutInputs()
        playStoreLoginDialog?.show()
    }

    /**
     * Wires the three actions on playStoreDialogView: open the Play Store, skip, and retry. It
     * must run after showPlayStoreLoadingDialog so the listeners land on the view actually inside
     * the dialog.
     */
    private fun playStoreIconClickable() {
        val subScribeBtn = playStoreDialogView.findViewById<Button>(R.id.login_play_store)
        subScribeBtn.setSingleOnClickListener {
            val packageManager = fragmentView.context.packageManager
            // getLaunchIntentForPackage returns null when the Play Store app is missing or has no
            // launcher entry, which leads to the long toast instead of a start.
            val intent = packageManager.getLaunchIntentForPackage("com.android.vending")
            if (intent != null) {
                startActivity(intent)
            } else {
                Toast.makeText(
                    fragmentView.context,
                    "There is no play store app available",
                    Toast.LENGTH_LONG
                ).show()
            }

        }

        val skipForNow = playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
        // Skip only hides the dialog, so playStoreLoginDialog keeps the same instance until the
        // next showPlayStoreLoadingDialog creates another.
        skipForNow.setSingleOnClickListener {
            playStoreLoginDialog?.apply {
                hide()
            }
        }

        val loginTextView = playStoreDialogView.findViewById<TextView>(R.id.retry_login)
        loginTextView.setSingleOnClickListener {
            // Reset billing and reconnect so the SKUs are queried again
            SessionManagerHelper.getInstance().loadSkuLiveData.observe(
                viewLifecycleOwner,
                loadSkuLiveData
            )
            // The observer is added first, then clear() runs before getInstance(context, true), so
            // the loadSkuLiveData observer above sees the outcome of the new connection.
            IRBillingManager.getInstance(fragmentView.context).clear()
            IRBillingManager.getInstance(
                fragmentView.context,
                true
            )
        }
    }

    
    /**
     * Sets the retry row to the already-signed-in text, a tab, then the clickable retry span.
     * Setting text first drops any span appended by an earlier call, so every dialog shows exactly
     * one retry link.
     */
    fun showDefaultLayoutInputs() {
        val loginTextView = playStoreDialogView.findViewById<TextView>(R.id.retry_login)
        loginTextView.text = "${context?.resources?.getString(R.string.already_signed_in)}\t"
        loginTextView.append(getSignInSpannableString(resources?.getString(R.string.retry)!!))
    }


    /**
     * True hides and false shows the same four views: restore and show-all found through
     * fragmentView, and price and subscription info inside miniNagVariant1. The miniNagVariant1
     * views change even while variant 0 is on screen.
     */
    private fun hidePlayStoreDependent(flag: Boolean) {
        if (flag) {
            fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchase).visibility =
                View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).visibility =
                View.GONE
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).isVisible = false
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).isVisible =
                false
        } else {
            fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchase).visibility =
                View.VISIBLE
            fragmentView.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).visibility =
                View.VISIBLE
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).isVisible = true
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).isVisible =
                true
        }
    }
    
    /**
     * Opens DarkModeActivity; onResume updates the appearance label when the user comes back.
     */
    fun navigateToMyActivity() {
        val intent = Intent(requireContext(), DarkModeActivity::class.java)
        startActivity(intent)
    }

    fun openDarkModal() {
        navigateToMyActivity()
    }

    /**
     * Binds every row, link and button on the screen and in the detached helper views. Lookups
     * through fragmentView also search the mini nag attached by updateTextViewsSettings, which is
     * why onCreateView calls that method first; ids such as tryOblatiaBtn and showAllPlansBtn
     * occur in both mini nag layouts.
     */
    fun setOnClickListeners() {
        fragmentView.findViewById<RelativeLayout>(R.id.btndarkMode).setOnClickListener {
            openDarkModal()
        }

        // The let-us-know button vibrates and logs first, then opens
        // CannotFindBookFeedbackActivity with extras from SettingsContactFeedbackExtras, unlike
        // the need-support row, which uses SettingsNeedSupportExtras.
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<View>(R.id.accountLetusKnowLayout)
            .findViewById<AppCompatButton>(R.id.letUsKnowButton).setSingleOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 146L)
            AnalyticsUtils.logAccountScreenLetUsKnowClickEvent(fragmentView.context)
            context?.let { it1 ->
                val feedbackIntent =
                    Intent(it1, CannotFindBookFeedbackActivity::class.java).apply {
                        SettingsContactFeedbackExtras(this)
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

            openFeedbackActivity(this, it)
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.deleteAccount).setOnClickListener {

            openDeleteAccount(this, it)
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.shareOblatiaApp).setOnClickListener {
            shareApp(this, it)
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp).setOnClickListener {
            likeOnFacebook(this, it)
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp).setOnClickListener {
            followTwitter(this, it)
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.newslettersubscribe).setOnClickListener {
            subscribeNewsletter(this, it)
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followYoutubeOblatiaApp).setOnClickListener {
            followYoutube(this, it)
        }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followInstagramOblatiaApp).setOnClickListener {
            followInstagram(this, it)
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followLinkedinOblatiaApp).setOnClickListener {
            followLinkedIn(this, it)
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).setOnClickListener {
            facebookLinkClick(this, it)
        }

        // Logout requires NetworkUtil.isGooglePlayConnected before the confirmation dialog
        // appears; after the user confirms, logoutClick checks isConnected again before logging
        // out.
        fragmentView.findViewById<AppCompatTextView>(R.id.logoutBtn).setOnClickListener {
            if (NetworkUtil.isGooglePlayConnected(requireContext())) {
                showConfirmationDialog()
            } else {
                NetworkUtil.showNoConnection(requireContext(), requireActivity())
            }
        }
        // Variant 0 toggles an inline plan list. A new adapter over the sorted
        // viewModel.appSkusList is built on every tap, including the tap that hides the list, so
        // an open list shows the plans as they were when it was opened.
        miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            val skusList = AppUtils.sortPlans(viewModel.appSkusList)
            val subscriptionPlansAdapter = SubscriptionPlansAdapter(
                skusList, ExperimentUtils.getExperimentVariantForNagViews(), subscriptionClickListener
            )

            // GONE means closed: opening logs the event, attaches the adapter, marks the selected
            // plan, shows the list and switches the label to the hide text; the other branch only
            // hides the list and restores the show label.
            if (miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility == View.GONE) {
                AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)

                // Position of the last plan whose id matches the selected plan, 0 if none
                var rvSelectionPosition = 0
                // Example: plans sorted as A, B, C with selectedPlanId B give position 1; with no
                // match the position stays 0, so the first plan appears selected.
                skusList.forEachIndexed { index, productDetails ->
                    if (productDetails.productId.equals(selectedPlanId, ignoreCase = false)) rvSelectionPosition = index
                }
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = subscriptionPlansAdapter
                subscriptionPlansAdapter.selectedItemPos = rvSelectionPosition
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.VISIBLE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                    resources.getString(R.string.hide_all_plans_text)

            } else {
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                    resources.getString(R.string.show_all_plans_text)
            }
        }
        // Variants 1 and 2 open the plan list in the bottomSheetPanelVew panel instead. A tap
        // while the panel is already visible does nothing, so closing goes through the close icon
        // or a plan tap.
        miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            val skusList = AppUtils.sortPlans(viewModel.appSkusList)
            val subscriptionPlansAdapter =
                SubscriptionPlansAdapter(skusList, ExperimentUtils.getExperimentVariantForNagViews(), subscriptionClickListener)
            if (fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility != View.VISIBLE) {
                // Clearing the panel and detaching showAllPlansView from any earlier parent lets
                // the same view be added again without a second-parent error.
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).removeAllViews()
                if (showAllPlansView.parent != null) (showAllPlansView.parent as ViewGroup).removeView(showAllPlansView)
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).addView(showAllPlansView)
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility = View.VISIBLE
                fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).gravity = Gravity.BOTTOM
                AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)
                var rvSelectionPosition = 0
                skusList.forEachIndexed { index, productDetails ->
                    if (productDetails.productId.equals(selectedPlanId, ignoreCase = false)) rvSelectionPosition = index
                }
                // Variant 2 lays the plans out in a three-column vertical grid; variant 1 uses a
                // single vertical list.
                showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).layoutManager =
                    if (ExperimentUtils.getExperimentVariantForNagViews() == 2) GridLayoutManager(
                        fragmentView.context, 3, RecyclerView.VERTICAL, false
                    )
                    else LinearLayoutManager(fragmentView.context, RecyclerView.VERTICAL, false)
                showAllPlansView.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = subscriptionPlansAdapter
                subscriptionPlansAdapter.selectedItemPos = rvSelectionPosition
            }
        }

        // Closing removes the plan view and hides the panel; hideBottomSheetPanel, used after a
        // plan tap, only hides it and leaves the view inside.
        showAllPlansView.findViewById<AppCompatTextView>(R.id.showAllPlansCloseIcon).setOnClickListener {
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).removeAllViews()
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility = View.GONE
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.changePassword).setOnClickListener {
            openForgotPassword(this, it)
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchase).setOnClickListener {
            restorePurchaseClick(this, it)
        }
        // The back arrow goes through the activity's back handling rather than popping this
        // fragment's back stack directly.
        fragmentView.findViewById<AppCompatImageView>(R.id.setting_back).setOnClickListener {
            requireActivity().onBackPressed()
        }
      // Binds the first tryOblatiaBtn found under fragmentView, which includes the one inside the
      // attached mini nag.
      fragmentView.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).setOnClickListener {
            subscribeClick(this, it)
        }

    }

    /**
     * Kept in a field so repeated observe calls from onPurchaseChanged pass the same observer
     * instance.
     */
    private val purchaseValidationObserver = Observer<IRNetworkResult> { result ->
        onPurchaseValidationResult(this, result)
    }

    /**
     * Wraps text in a link span whose tap calls the retry row's click listener, so the link and
     * the row act the same; the tap does nothing until playStoreIconClickable has set that
     * listener. The underline is removed and the whole text takes the login colour.
     */
    private fun getSignInSpannableString(text: CharSequence): SpannableString {
        return AppUtils.makeLinkSpan(
            text,
            object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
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
            setSpan(foregroundSpan, 0, text.length, 0)
        }
    }

    /**
     * Starts a purchase by asking IRBillingManager for existing purchases with key 1.
     * onPurchaseRestoreChanged then either offers a restore for a subscription that is already
     * valid or queries purchases so onPurchaseChanged can validate a new one. The analytics event
     * records selectedPlanId with the source "Account".
     */
    private fun purchaseSubscription(planId: String) {
        AnalyticsUtils.logSubscribeButtonClicked(getFragmentView().context, selectedPlanId,"Account")


        IRBillingManager.getInstance(getFragmentView().context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(getFragmentView().context)
            .getPurchaseForRestoreAnyThread(1)
    }

    /**
     * Observers kept as fields so each observe call reuses one instance per LiveData and does not
     * stack duplicates.
     */
    private val restoreLiveDataObserver = Observer<IRNetworkResult> { onRestoreResultChanged(it) }
    private val purchaseLiveDataObserver = Observer<Purchase> { onPurchaseChanged(this, it) }
    private val purchaseRestoreLiveDataObserver =
        Observer<HashMap<Int, Purchase?>> { onPurchaseRestoreChanged(it) }

    /**
     * Shown when the purchase check finds a subscription that is already valid; Restore runs
     * doRestorePurchase, which goes through the key 0 path, and Cancel only closes the dialog.
     */
    private fun showSubscribedRestoreDialog(context: Context) {
        showDialogInFragment(
            AlertDialog.Builder(context)
                .setMessage(context.resources.getString(R.string.already_subscribed_do_you_want_restore_text))
                .setPositiveButton(context.resources.getString(R.string.restore_text)) { dialog, _ ->
                    doRestorePurchase()
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
        )
    }

    // Asks before logging out; logoutClick then checks the connection and logs out.
    private fun showConfirmationDialog() {
        showDialogInFragment(
            AlertDialog.Builder(fragmentView.context)
                .setMessage(fragmentView.findViewById<AppCompatTextView>(R.id.logoutBtn).text)
                .setPositiveButton(android.R.string.ok) { dialog, _ ->
                    logoutClick(this, fragmentView)
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }
        )
    }

    /**
     * Shows the dialog only while the fragment is visible; otherwise the builder is dropped and
     * nothing appears. A null builder is ignored.
     */
    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        if (isVisible) {
            builder?.show()
        }
    }

    /**
     * Handles the server restore reply. Only code 200 saves the returned details, shows the
     * restored dialog and reruns updateNagViewStatus; other codes are logged with their code and
     * message and only close the loading dialog, with no message to the user.
     */
    private fun onRestoreResultChanged(result: IRNetworkResult) {
        when (result) {

            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                    fragmentView.context.resources.getString(R.string.restoring_purchase_loading_text)
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                if (result.response.code() == 200) {
                    // as? turns a body of another type into null, and that null is still passed to
                    // saveRequiredUserDetails.
                    val response = result.response.body() as? PurchaseValidationResponse
                    viewModel.saveRequiredUserDetails(response)
                    showLoadingDialog(false)
                    showDialogInFragment(
                        AppUtils.getAlertDialogWithTitle(
                            fragmentView.context,
                            fragmentView.context.resources.getString(R.string.purchase_restored),
                            fragmentView.context.resources.getString(R.string.purchase_restored_message)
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
                Toast.makeText(
                    fragmentView.context,
                    result.errorMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Restore path: observes purchaseRestoreLiveData, then asks for existing purchases with key 0,
     * which onPurchaseRestoreChanged answers.
     */
    private fun doRestorePurchase() {
        AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
        IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(fragmentView.context)
            .getPurchaseForRestoreAnyThread(0)
    }

    /**
     * Routes billing answers by key. Key 0 is checked first, so a map holding both keys is treated
     * as a restore only. A null purchase under 0, or one IRBillingManager does not accept, shows
     * the restore error while visible; an accepted purchase goes to the server restore, answered
     * in onRestoreResultChanged.
     */
    private fun onPurchaseRestoreChanged(restorePurchase: HashMap<Int, Purchase?>) {
        // Key 0 holds a restore request, key 1 a purchase request
        if (restorePurchase.containsKey(0)) {
            if (restorePurchase[0] == null) {
                if (isVisible) {
                    AppUtils.getAlertDialog(
                        fragmentView.context,
                        fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                    ).show()
                }
            } else {
                restorePurchase[0]?.let { purchase ->
                    if (IRBillingManager.getInstance(fragmentView.context)
                            .isValidPurchaseAvailable(purchase)
                    ) {
                        viewModel.restorePurchaseLiveData.observe(
                            viewLifecycleOwner,
                            restoreLiveDataObserver
                        )
                        // Only the first product id of the purchase is sent, so the purchase must
                        // list at least one product.
                        viewModel.restorePurchase(
                            purchase,
                            purchase.purchaseToken,
                            purchase.products[0]
                        )
                    } else {
                        if (isVisible) {
                            AppUtils.getAlertDialog(
                                fragmentView.context,
                                fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                            ).show()
                        }
                    }
                }
            }
        } else if (restorePurchase.containsKey(1)) {
            // Key 1 with no purchase observes purchaseLiveData and queries subscriptions on a new
            // IO scope; the resulting purchase reaches onPurchaseChanged for validation.
            if (restorePurchase[1] == null) {
                // This scope is not tied to the fragment lifecycle, so the query keeps running
                // after the view is gone.
                val scope = CoroutineScope(Dispatchers.IO)
                IRBillingManager.getInstance(fragmentView.context)
                    .purchaseLiveData
                    .observe(viewLifecycleOwner, purchaseLiveDataObserver)
                scope.launch {
                    IRBillingManager.getInstance(fragmentView.context).queryPurchasesAsync(BillingClient.ProductType.SUBS)
                }

            } else {
                // A purchase counts as an existing subscription when the session flag already says
                // valid or IRBillingManager accepts it; the user is then offered a restore instead
                // of a new purchase. Otherwise the same query path as a null key 1 runs.
                restorePurchase[1]?.let { purchase ->
                    if (SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value == true || IRBillingManager.getInstance(
                            fragmentView.context
                        ).isValidPurchaseAvailable(purchase)
                    ) {
                        showSubscribedRestoreDialog(fragmentView.context)
                    } else {
                        val scope = CoroutineScope(Dispatchers.IO)
                        IRBillingManager.getInstance(fragmentView.context)
                            .purchaseLiveData
                            .observe(viewLifecycleOwner, purchaseLiveDataObserver)
                        scope.launch {
                            IRBillingManager.getInstance(fragmentView.context).queryPurchasesAsync(BillingClient.ProductType.SUBS)
                        }
                    }
                }
            }
        }
    }


    private fun onSkuLiveDataChanged(skuLoaded: Boolean) {
        if (skuLoaded) {
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                playStoreLoginDialog?.hide()
            } else {
                hidePlayStoreDependent(false)
                updateTextViewsSettings()
                playStoreLoginDialog?.hide()
                purchaseSubscription(selectedPlanId)
            }
            SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(viewLifecycleOwner)
        }
    }


    /**
     * Signs out of Google first when an account is signed in, and only in the completion listener
     * revokes access and calls doLogout, so the server logout waits for the Google sign-out.
     * Without a Google account doLogout runs at once. The haptic pref is reset to false
     * immediately, before any of this completes; onViewCreated shows false as a checked switch.
     */
    private fun performLogout() {
        if (GoogleSignIn.getLastSignedInAccount(fragmentView.context) != null) {
            val gso =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(fragmentView.context.resources.getString(R.string.default_web_client_id))
                    .requestEmail().build()

            val googleSignInClient: GoogleSignInClient =
                GoogleSignIn.getClient(appCompatActivity, gso)

            googleSignInClient.signOut().addOnCompleteListener {
                googleSignInClient.revokeAccess()
                viewModel.doLogout()
            }
        } else {
            viewModel.doLogout()

        }
        userPrefsHelper.updatehaticpref(false)
    }

    private fun hideBottomSheetPanel() {
        fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility =
            View.GONE
    }



    /**
     * Opens IRWebViewActivity with extras from SettingsSubscriptionFaqExtras in a new task;
     * without a context nothing happens.
     */
    private fun openSubscriptionFAQPage() {
        context?.let {
            val intent = Intent(it, IRWebViewActivity::class.java)
            SettingsSubscriptionFaqExtras(intent)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent, null)
        }
    }

    // Refreshes the settings screen: profile image, greeting, email, mini nag variant,
    // plan prices and Facebook link text.
    fun updateTextViewsSettings() {
        // A null picture path still goes to Glide, which then shows the placeholder drawable in
        // the round image.
        GlideApp.with(fragmentView.context).load(userPrefsHelper.profileDataInPref?.profile_picture)
            .placeholder(R.drawable.bg_with_dummyprofile)
            .into(fragmentView.findViewById<CircleImageView>(R.id.settingsRoundedImg))

        // An empty or missing first name greets the user with "there" in the welcome format.
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(
            R.id.hiUserView
        ).text = String.format(
            fragmentView.context.resources.getString(R.string.welcome_msg_after_login),
            if (userPrefsHelper.profileDataInPref?.firstname.isNullOrEmpty()) "there" else userPrefsHelper.profileDataInPref?.firstname
        )

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(
            R.id.emailIdView
        ).text = (userPrefsHelper.userAccount?.username ?: "")

        // Only variants 0, 1 and 2 attach a mini nag; any other value leaves accountMiniNagLayout
        // as it was and skips updateNagViewStatus.
        when (ExperimentUtils.getExperimentVariantForNagViews()) {
            1,
            2 -> {
                // Variants 1 and 2 always start on a fixed yearly plan id, overwriting any earlier
                // selection each time this method runs.
                selectedPlanId = "oblatia_yearly_plan_v1"
                // Detaching first lets a later call re-add the same view instead of throwing for a
                // second parent.
                if (miniNagVariant1.parent != null) {
                    (miniNagVariant1.parent as ViewGroup).removeView(miniNagVariant1)
                }
                fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant1)

                val skuPriceText = " " + IRBillingManager.getInstance(fragmentView.context).getSkuPrice(selectedPlanId)
                val styledPriceText = SpannableString(skuPriceText)
                styledPriceText.setSpan(StyleSpan(BOLD), 0, styledPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)
                // The period label follows the SKU_YEARLY_ID and SKU_MONTHLY_ID constants; an id
                // matching neither gives an empty period, so the price shows alone.
                val subscriptionPeriod2 = when (selectedPlanId) {
                    IRBillingManager.SKU_YEARLY_ID -> SpannableString(AppUtils.getSubscriptionPeriodAsString("P1Y"))
                    IRBillingManager.SKU_MONTHLY_ID -> SpannableString(AppUtils.getSubscriptionPeriodAsString("P1M"))
                    else -> SpannableString("")
                }
                // Example: a bold " P" followed by the period shrunk to 65% of the text size,
                // joined with no space between them.
                subscriptionPeriod2.setSpan(RelativeSizeSpan(0.65f), 0, subscriptionPeriod2.length, 0)
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text = TextUtils.concat(styledPriceText, "", subscriptionPeriod2)

                updateTryOblatiaBtnText(selectedPlanId)
                updateSubscriptionInfoText(selectedPlanId)
                updateNagViewStatus()

                (if (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value != null && SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value?.isEmpty() != true) {
                    // Book covers come from the cached top three list when it holds at least one
                    // entry; a null or empty list asks the view model to load them instead, and no
                    // covers are drawn in this call.
                    miniNagVariant1.findViewById<LinearLayout>(R.id.popularCatBookCovers).findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout).loadBookCoverImages(SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value ?: ArrayList())
                }
                else {
                    viewModel.getPopularCategoryTop3Images()
                })

                fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).findViewById<AppCompatTextView>(R.id.noSearchResults).text = fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)
            }
            0 -> {
                if (miniNagVariant0.parent != null) {
                    (miniNagVariant0.parent as ViewGroup).removeView(miniNagVariant0)
                }
                fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant0)

                // Variant 0 uses the subscription status cached in onCreateView to choose the
                // subscribe or try text.
                miniNagVariant0.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text = (if (anySubscriptions) resources.getString(R.string.subscribe_btn_text) else resources.getString(R.string.try_oblatia_btn_txt))

                // Price choice: SKU_YEARLY_ID gives the yearly price with the P1Y period; any
                // other selectedPlanId gives the monthly price with P1M.
                val styledPriceText = if (selectedPlanId == IRBillingManager.SKU_YEARLY_ID) SpannableString(" ${viewModel.yearlyPlanPrice} ${AppUtils.getSubscriptionPeriodAsString("P1Y")}") else SpannableString(" ${viewModel.getMonthlyPlanPrice()} ${AppUtils.getSubscriptionPeriodAsString("P1M")}")
                styledPriceText.setSpan(StyleSpan(BOLD), 0, styledPriceText.length, SPAN_EXCLUSIVE_EXCLUSIVE)

                miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text = resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).append(styledPriceText)

                updateNagViewStatus()

                fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).findViewById<AppCompatTextView>(R.id.noSearchResults).text = fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)

                // Each refresh collapses the inline plan list and resets its toggle label, so a
                // list left open is closed.
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text = resources.getString(R.string.show_all_plans_text)
            }
        }
        // The Facebook row labels follow the stored facebookId; facebookLinkClick compares this
        // label text to choose between link and unlink.
        if (userPrefsHelper.userAccount?.facebookId.isNullOrEmpty()) {
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.link_with_fb_account)
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text = ""
        }
        else {
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text = fragmentView.context.resources.getString(R.string.link_fb_status)
        }
    }

    /**
     * updates experiments specific elements.
     */
    private fun updateNagViewStatus() {

        // Shows the mini nag to non-subscribers and the let-us-know block to subscribers, never
        // both at once; variant 0 toggles miniNagVariant0's inner layout, variants 1 and 2 toggle
        // miniNagVariant1's, and any other variant leaves both untouched.
        when (ExperimentUtils.getExperimentVariantForNagViews()) {
            0 -> {
                if (viewModel.isSubscribedUser()) {
                    miniNagVariant0.findViewById<LinearLayout>(R.id.accountMiniNagVariant0).visibility =
                        View.GONE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility =
                        View.VISIBLE
                } else {
                    miniNagVariant0.findViewById<LinearLayout>(R.id.accountMiniNagVariant0).visibility =
                        View.VISIBLE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.GONE
                }
            }

            1,
            2,
            -> {
                if (viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<LinearLayout>(R.id.accountMiniNagVariant1).visibility =
                        View.GONE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility =
                        View.VISIBLE
                } else {
                    miniNagVariant1.findViewById<LinearLayout>(R.id.accountMiniNagVariant1).visibility =
                        View.VISIBLE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Update text in Subscription info text view.
     */
    private fun updateSubscriptionInfoText(prodId: String) {
        // Tapping the learn-more link opens IRWebViewActivity in a new task with extras from
        // SettingsFreeTrialCancelFaqExtras.
        val learnMoreSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                context?.let {
                    val intent = Intent(it, IRWebViewActivity::class.java)
                    SettingsFreeTrialCancelFaqExtras(intent)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(intent, null)
                }
            }

        }

        // The in-app product shows a lifetime price sentence with no link; every other id gets the
        // subscription sentence followed by the learn-more link.
        when (prodId) {
            IRBillingManager.SKU_IN_APP_PROD1_ID -> {
                val inAppProductLifetimePlanPrice = viewModel.inAppProductLifetimePlanPrice
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).text =
                    String.format(
                        fragmentView.context.resources.getString(R.string.lifetime_plan_price_info_text),
                        inAppProductLifetimePlanPrice
                    )
            }
            else -> {
                val learnMoreSpannable = AppUtils.makeLinkSpan(
                    fragmentView.context.resources.getString(R.string.subscription_instructions_text), learnMoreSpan
                )

                // Any id other than SKU_YEARLY_ID is labelled monthly.
                val productPlanTypeLabel = when (prodId) {
                    IRBillingManager.SKU_YEARLY_ID -> fragmentView.context.resources.getString(
                        R.string.yearly_text
                    )
                    else -> fragmentView.context.resources.getString(R.string.monthly_text)
                }
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).text =
                    TextUtils.concat(
                        String.format(
                            fragmentView.context.resources.getString(R.string.subscription_info_text),
                            productPlanTypeLabel
                        ), " ", learnMoreSpannable
                    )

                // Runs after the text is set so matching works on the final text; Linkify.ALL
                // covers web, email and phone patterns.
                BetterLinkMovementMethod.linkify(
                    Linkify.ALL,
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
                )
            }
        }
    }

    /**
     * update text for try oblatia button
     */
    private fun updateTryOblatiaBtnText(prodId: String) {
        // The in-app product gets the one-tap text. Any other id asks IRBillingManager live
        // whether the user ever subscribed, unlike variant 0, which uses the cached
        // anySubscriptions.
        when (prodId) {
            IRBillingManager.SKU_IN_APP_PROD1_ID -> {

                miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                    fragmentView.context.resources.getString(R.string.one_tap_buy_text)
            }
            else -> {

                miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                    when (IRBillingManager.getInstance(
                        fragmentView.context
                    ).hasSubscribedAtLeastOnce()) {
                        true -> resources.getString(R.string.subscribe_btn_text)
                        else -> resources.getString(R.string.try_oblatia_btn_txt)
                    }
            }
        }
    }

    /**
     * Forwards every activity result to the Facebook callbackManager, which ignores results that
     * do not belong to its login request.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    // sets drawable tint (utility method)
    fun setDrawableTint(tv: AppCompatTextView, drawableId: Int, colorId: Int) {
        // Loads the drawable, tints it with the resolved colour and sets it as the start compound
        // drawable at its intrinsic size, clearing top, end and bottom; a null drawable leaves the
        // start side empty.
        val vectorDrawable = ContextCompat.getDrawable(tv.context, drawableId)
        val mutateDrawable = vectorDrawable
        val color = ContextCompat.getColor(tv.context, colorId)
        mutateDrawable?.setTint(color)
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(mutateDrawable, null, null, null)
    }

    /**
     * Completes logout after the server replies. On 200 it hands over the session subject,
     * regenerates the unique id, marks the Play Store subscription invalid, clears session,
     * account, card and library data, refreshes experiments and resets the app's filter flag, then
     * shows the bottom-navigation tab chosen by the cards experiment. Other codes show mapped or
     * generic error text; failures are only logged.
     */
    private fun logoutResponseObserver(addCardResp: IRNetworkResult) {

        when (addCardResp) {

            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                showLoadingDialog(true)
            }

            is IRNetworkResult.Success -> {
                showLoadingDialog(false)

                (addCardResp)?.let {
                    if (it.response.code() == 200) {
                        // The current subject must be copied into unLinkSubjectId before
                        // subject = "" below clears it. Reversing these two lines would store
                        // the empty value.
                        SessionManagerHelper.getInstance().unLinkSubjectId =
                            SessionManagerHelper.getInstance().subject
                        SessionManagerHelper.getInstance().subject = ""


                        UniqueIdProvider.regenerateUniqueId(fragmentView.context)
                        SessionManagerHelper.getInstance()
                            .playstoreSubscriptionIsValid.value = false
                        userPrefsHelper.clearSessionAndAccount()
                        cardsViewModel.deleteLocalData()


                        // Library data is deleted on a new IO scope not tied to the fragment, so
                        // the delete can finish after the screen is replaced below.
                        CoroutineScope(Dispatchers.IO).launch {

                            logoutResponseObserverCoroutine(this@SettingsFragment)
                        }

                        viewModel.requestExperimentsApi()


                        (fragmentView.context.applicationContext as OblatiaApp).filterStatus =
                            false
                        // dynamic tab for A/B test
                        var whichTabToShow = 0

                        // Cards-standalone variants 0 and 1 open tab 1; any other variant keeps
                        // tab 0.
                        when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                            0, 1 -> {
                                whichTabToShow = 1
                            }
                        }

                        // check for if the container of this fragment is activity
                        // or the bottom navigation host fragment.
                        if (activity is BottomNavigationActivity) {
                            (activity as BottomNavigationActivity).replaceFragmentUsingTabId(
                                whichTabToShow
                            )
                        } else {
                            // container being activity. start the bottom navigation host activity.

                            context?.let { context ->
                                val intent =
                                    Intent(context, BottomNavigationActivity::class.java).also {

                                        // When hosted by another activity,
                                        // BottomNavigationActivity starts with the tab in
                                        // fragment_id and NEW_TASK, CLEAR_TASK and CLEAR_TOP set,
                                        // which clears the existing task; this activity then
                                        // finishes.
                                        it.putExtra(
                                            "fragment_id",
                                            whichTabToShow
                                        )

                                        // Assigning NEW_TASK first and then or-ing the other two
                                        // leaves all three bits set; the addFlags call below sets
                                        // NEW_TASK again with no further effect.
                                        it.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                        it.flags =
                                            it.flags or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        it.flags =
                                            it.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(
                                    intent, null
                                )
                            }

                            activity?.finish()
                        }
                    } else {

                        // errorCodesMap supplies text for known codes; an unknown code falls back
                        // to the generic error string.
                        Toast.makeText(
                            fragmentView.context,
                            NetworkConstants.errorCodesMap[it.response.code()]
                                ?: context?.resources?.getString(R.string.oops_error_text), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            is IRNetworkResult.Failure -> {

                showLoadingDialog(false)
                Timber.d(
                    "Something went wrong..." + (addCardResp as IRNetworkResult.Failure).errorMessage
                )
            }
        }
    }

    // Applies the day (state 1) or night colours to the text, icons and mini nag views.
    override fun onDayNightApplied(state: Int) {
        Log.d("KOD","$state in sett")
        // State 1 selects the day colours; every other value selects the night colours.
        if (state == 1) {
            fragmentView.apply {
                findViewById<AppCompatTextView>(R.id.password).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.nottext1).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.hiUserView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.emailIdView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.account_name_color
                    )
                )
                findViewById<AppCompatTextView>(R.id.not2).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
                findViewById<AppCompatTextView>(R.id.not3).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
                findViewById<AppCompatTextView>(R.id.haptictext).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtDarkModeHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtNotificationHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.apperance_mode).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.linkWithFBAcc).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.shareOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.newslettersubscribe).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )


                findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )


                findViewById<AppCompatTextView>(R.id.followYoutubeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )


                findViewById<AppCompatTextView>(R.id.followInstagramOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.followLinkedinOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.needSupport).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.deleteAccount).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.subscriptionFaqLogin).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.logoutBtn).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatImageView>(R.id.setting_back).setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                // Day puts a white background behind the black text, and night the reverse.
                findViewById<NestedScrollView>(R.id.loggedInAccLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )

                findViewById<NestedScrollView>(R.id.loggedInAccLayout).let {
                    it.findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.account_name_color
                            )
                        )
                }

                // These tints repeat those from onViewCreated so a later theme switch keeps icons
                // matching the text colour.
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.nottext1),
                    R.drawable.alarm_bell,
                    R.color.bg_color_black
                )

                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.password),
                    R.drawable.iconly_light_lock,
                    R.color.bg_color_black
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.not2),
                    R.drawable.social_notification,
                    R.color.bg_color_black
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.haptictext),
                    R.drawable.haptic_feedback,
                    R.color.bg_color_black
                )

                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.txtDarkModeHeader),
                    R.drawable.ic_apperence,
                    R.color.bg_color_black
                )

                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.newslettersubscribe),
                    R.drawable.email_outline,
                    R.color.bg_color_black
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.logoutBtn),
                    R.drawable.logout_icon,
                    R.color.bg_color_black
                )


                // The mini nag texts are recoloured only for non-subscribers, whose mini nag
                // updateNagViewStatus shows; miniNagVariant1 is recoloured even when variant 0 is
                // on screen.
                if (!viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.bg_color_black
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_sub_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.subscription_sub_text
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.bg_color_black
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.restorePurchase)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.body_text_color
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.body_text_color
                                )
                            )
                        }

                }
            }


        } else {
            fragmentView.apply {
                findViewById<AppCompatTextView>(R.id.nottext1).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.not2).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.not3).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.haptictext).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtDarkModeHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtNotificationHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.apperance_mode).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.linkWithFBAcc).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.shareOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.newslettersubscribe).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followYoutubeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followInstagramOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followLinkedinOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.needSupport).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.deleteAccount).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.subscriptionFaqLogin).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.logoutBtn).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.password).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.hiUserView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.emailIdView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.darkaccount_name_color
                    )
                )
                findViewById<AppCompatImageView>(R.id.setting_back).setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                // Night puts a black background behind the white text.
                findViewById<NestedScrollView>(R.id.loggedInAccLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<NestedScrollView>(R.id.loggedInAccLayout).let {
                    it.findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.darkaccount_name_color
                            )
                        )
                }
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.nottext1),
                    R.drawable.alarm_bell,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.password),
                    R.drawable.iconly_light_lock,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.not2),
                    R.drawable.social_notification,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.haptictext),
                    R.drawable.haptic_feedback,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.txtDarkModeHeader),
                    R.drawable.ic_apperence,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.newslettersubscribe),
                    R.drawable.email_outline,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.logoutBtn),
                    R.drawable.logout_icon,
                    R.color.colorWhite
                )


                // Same non-subscriber condition as the day branch, with white and dark sub-text
                // colours.
                if (!viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_sub_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.dark_subscription_sub_text
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.restorePurchase)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                }
            }
        }
    }
}
