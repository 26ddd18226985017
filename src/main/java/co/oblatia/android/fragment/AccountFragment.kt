/*
 * Runs the account screen: email sign-up, login and password reset, Google and Facebook sign-in,
 * Facebook linking and logout. For a logged-in user it also shows a subscription prompt whose
 * layout is picked by an experiment variant, with purchase and restore through IRBillingManager.
 * Clicks call AccountFragViewModel or the billing manager, and results come back through LiveData
 * observers that toggle one shared loading dialog, rewrite labels and swap between the logged-out
 * and logged-in layouts. The fields isUserLoggedIn, isFromLogin, isFromFBLogin and selectedPlanId
 * carry state between those handlers, and several decisions are made by reading the current text
 * of a button or label. onCreateView must run first because it inflates every view and assigns the
 * preferences helper; onViewCreated then creates the view models and registers the response
 * observers the rest of the code relies on.
 */
package co.oblatia.android.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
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
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.adapter.SubscriptionPlansAdapter
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.UniqueIdProvider
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import com.android.billingclient.api.Purchase
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import java.util.Arrays
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Hosted by either BottomNavigationActivity or AccountActivity (see onAttach). One instance serves
 * both the logged-out forms and the logged-in account page, switching between them by view
 * visibility.
 */
class AccountFragment : Fragment() {

    /**
     * Assigned in onViewCreated, so anything that reads it must not run earlier. The LiveData
     * observers registered in onCreateView are only called once the view lifecycle is started,
     * which is after that assignment.
     */
    private lateinit var viewModel: AccountFragViewModel
    /**
     * Root layout from onCreateView. Nearly every method finds its widgets through this view. The
     * mini nag and plans views are added into it at run time, so while they are attached, lookups
     * through it also reach their children.
     */
    lateinit var fragmentView: View
    /**
     * Set in onAttach to the host activity; Google sign-in and sign-out build their clients with
     * it.
     */
    lateinit var appCompatActivity: AppCompatActivity

    /**
     * Content view of the loading dialog. One instance is reused for every dialog, so callers
     * write the loadingMessage text before calling showLoadingDialog(true), and that method
     * detaches the view from the previous dialog.
     */
    private lateinit var loadingView: View
    /**
     * Layout for nag experiment variants 1 and 2. It is inflated once and moved into
     * accountMiniNagLayout by updateTextViewsBasedonLoginStatus.
     */
    private lateinit var miniNagVariant1: View
    /**
     * Layout for nag experiment variant 0, inflated once and moved into accountMiniNagLayout the
     * same way as miniNagVariant1.
     */
    private lateinit var miniNagVariant0: View
    /**
     * Plans list placed inside bottomSheetPanelVew when the variant 1 or 2 show-all-plans button
     * is tapped.
     */
    private lateinit var showAllPlansView: View
    /**
     * Most recent dialog returned by AppUtils.getLoadingAlertDialog(...).show(). It is null until
     * the first one is shown, and it is the one that showLoadingDialog(false) dismisses.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Created in onCreateView before the Facebook callback is registered. onActivityResult hands
     * it each result whose request code is not GOOGLE_SIGNIN_REQ_CODE.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Assigned in onCreateView; the stored account email it returns decides isUserLoggedIn
     * throughout the fragment.
     */
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Passed to the view model for Facebook login, link and unlink. When a link response succeeds,
     * its current value is copied into the stored account, and the link labels follow whether that
     * value is null or empty.
     */
    private var facebookIdLiveData = MutableLiveData<String?>()
    /**
     * Set to true only when setDrawableLoadingForButton sees a login label on submit;
     * showDefaultCrateAccLayout resets it to false. After a failed response it decides which form
     * is shown again.
     */
    private var isFromLogin = false
    /**
     * True when Facebook login starts from the login button and false when it starts from the link
     * row. The shared Facebook callback passes it to useLoginInformationAndSendRequest, so one
     * callback serves both flows.
     */
    private var isFromFBLogin = false
    /**
     * Created in onViewCreated; its local data is deleted on a successful logout.
     */
    private lateinit var cardsViewModel: CardsViewModel

    /**
     * Recomputed from the stored email in onHiddenChanged, onResume and
     * updateTextViewsBasedonLoginStatus. Only onCreateView also counts an unexpired Facebook
     * token.
     */
    private var isUserLoggedIn = false
    /**
     * Read from the FromCardFragment argument. When true, a successful login returns RESULT_OK and
     * finishes the activity instead of opening BottomNavigationActivity, and the flag is then
     * cleared.
     */
    private var fromCardToLogin = false
    // The request code can be whatever you like as long as it is unique in your application
    private var GOOGLE_SIGNIN_REQ_CODE = 100

    companion object {
        /**
         * The arguments start as an empty Bundle, so FromCardFragment reads false in onCreateView
         * unless a caller adds that key to the arguments first.
         */
        @JvmStatic
        fun newInstance(): AccountFragment {
            val fragment = AccountFragment()
            fragment.arguments = Bundle().apply {  }
            return fragment
        }

        /**
         * Handles each state of the logout request for the given fragment; the instance observer
         * logoutResponseObserver forwards to it. Requesting shows the loading dialog. Success with
         * 200 wipes the session and returns to the logged-out form. Any other status shows a
         * toast, and Failure only logs.
         */
        private fun logoutResponseObserver(
            accountFragment: AccountFragment,
            it: IRNetworkResult
        ) {
            when (it) {
                is IRNetworkResult.Requesting -> {
                    // The loading view is shared by all dialogs, so its message is reset here
                    // before the dialog is shown.
                    accountFragment.loadingView
                        .findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                    accountFragment.showLoadingDialog(true)
                }
                is IRNetworkResult.Success -> {
                    accountFragment.showLoadingDialog(false)
                    // Only status 200 counts as a completed logout; other codes leave the stored
                    // session untouched.
                    when (it.response.code()) {
                        200 -> {
                            // Session state is cleared before the UI is touched: subject, unique
                            // id, subscription flag, stored account and local cards go first, so
                            // any screen reading them afterwards sees a logged-out user.
                            SessionManagerHelper.getInstance().subject = ""
                            UniqueIdProvider.regenerateUniqueId(accountFragment.fragmentView.context)
                            SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value =
                                false
                            accountFragment.userPrefsHelper.apply {
                                clearSessionAndAccount()
                            }
                            accountFragment.cardsViewModel.deleteLocalData()
                            accountFragment.viewModel.requestExperimentsApi()
                            accountFragment.fragmentView
                                .findViewById<NestedScrollView>(R.id.loggedInAccLayout).visibility = View.GONE
                            accountFragment.fragmentView
                                .findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).visibility =
                                View.VISIBLE
                            // Clears the form fields and shows the create-account layout, so the
                            // logged-out page opens on sign-up.
                            accountFragment.showDefaultCrateAccLayout()
                            accountFragment.isUserLoggedIn = false

                            // The application object is cast to OblatiaApp, and the filter status
                            // is switched off after logout, as a login response also does.
                            accountFragment.fragmentView.context.applicationContext.apply {
                                (this as OblatiaApp).setFilterStatus(false)
                            }

                            if (accountFragment.activity is BottomNavigationActivity) {

                                // Tab mapping from the cards-standalone variant: 0 or 1 gives tab
                                // 1, 2 gives tab 5, and any other value keeps tab 0. For example,
                                // variant 2 leads to replaceFragmentUsingTabId(5).
                                var whichTabToShow = 0

                                when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                                    0, 1 -> {
                                        whichTabToShow = 1
                                    }
                                    2 -> {
                                        whichTabToShow = 5
                                    }
                                }

                                if (accountFragment.activity is BottomNavigationActivity) {
                                    (accountFragment.activity as BottomNavigationActivity)
                                        .replaceFragmentUsingTabId(whichTabToShow)
                                } else {
                                    accountFragment.context?.let {
                                        val intent = Intent(it, BottomNavigationActivity::class.java)
                                        intent.putExtra(
                                            "fragment_id",
                                            whichTabToShow
                                        )
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        it.startActivity(intent, null)
                                    }
                                    accountFragment.activity?.finish()
                                }
                            }

                        }
                        else -> {
                            // The toast text is looked up by HTTP status in errorCodesMap, falling
                            // back to the oops text when the code has no entry.
                            Toast.makeText(
                                accountFragment.fragmentView.context,
                                NetworkConstants.errorCodesMap[it.response.code()]
                                    ?: accountFragment.context?.resources?.getString(R.string.oops_error_text),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                is IRNetworkResult.Failure -> {
                    // A transport failure only closes the dialog and logs; the user sees no
                    // message and the stored session stays as it was.
                    accountFragment.showLoadingDialog(false)
                    Timber.d("Something went wrong..." + it.errorMessage)
                }
            }
        }
    }

    /**
     * Shows the builder only while the fragment is visible. With a null builder or a hidden
     * fragment, the dialog is dropped, not queued for later.
     */
    private fun showDialogInFragment(alertDialogBuilder: AlertDialog.Builder?) {
        if (isVisible && alertDialogBuilder != null)
            alertDialogBuilder.show()
    }

    /**
     * Handles both linking and unlinking. Once the request succeeds, the label pair is refreshed
     * from whatever Facebook id facebookIdLiveData holds at that moment.
     */
    private val linkFbResponseObserver = Observer<IRNetworkResult> {
        it?.let { result ->
            when (result) {
                is IRNetworkResult.Requesting ->  {
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                    showLoadingDialog(true)
                }

                is IRNetworkResult.Success ->  {
                    showLoadingDialog(false)
                    // Store the linked Facebook id and refresh the link status texts
                    val savedUserAccount = userPrefsHelper.getUserAccount()
                    // With no stored account, savedUserAccount is null, nothing is assigned, and
                    // null is passed to updateUserAccountInPrefs; the labels then fall to the
                    // not-linked state.
                    savedUserAccount?.facebookId = facebookIdLiveData.value
                    userPrefsHelper.updateUserAccountInPrefs(savedUserAccount)
                    // A null or empty id shows the link label with no status text; any other id
                    // shows the unlink label and the linked status.
                    if(savedUserAccount?.facebookId.isNullOrEmpty()) {
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.link_with_fb_account)
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text  = ""
                    } else {
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text  = fragmentView.context.resources.getString(R.string.link_fb_status)
                    }
                }

                is IRNetworkResult.Failure ->  {
                    // On failure only the dialog closes; labels and the stored account keep their
                    // previous values.
                    showLoadingDialog(false)
                }
            }
        }
    }

    /**
     * The map is keyed by action name (processResponse compares the key with
     * AccountAction.RESET_PASSWORD.name), and each entry present is processed in iteration order.
     */
    private val loginResponseObserver = Observer<HashMap<String, IRNetworkResult>> { result ->
        result.let { loginResponseMap ->
            for(key in loginResponseMap.keys) {
                loginResponseMap[key]?.let { response ->
                    when (response) {
                        is IRNetworkResult.Requesting ->  {
                            // Switches the submit button to a progress label and makes it
                            // unclickable; setDrawableLoadingForButton is also where isFromLogin
                            // gets set.
                            setDrawableLoadingForButton(true)
                        }

                        is IRNetworkResult.Success -> {
                            setDrawableLoadingForButton(false)
                            // The loading dialog may have been opened by the Google or Facebook
                            // flow, so it is dismissed here only if it is still showing.
                            if(loadingDialog?.isShowing == true) { showLoadingDialog(false) }
                            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)

                            when {
                                // Only status 200 reaches processResponse. A body that is not a
                                // UserAccount arrives there as null because of the safe cast.
                                response.response.code() == 200 -> {
                                    processResponse(key,response.response.body() as? UserAccount)
                                }
                                else -> {
                                    // A non-200 code shows an alert with the mapped message,
                                    // rebuilds the form that was submitted (which also clears its
                                    // fields) and focuses the email field.
                                    showDialogInFragment(
                                        AppUtils.getAlertDialog(
                                            fragmentView.context,
                                            NetworkConstants.errorCodesMap[response.response.code()] ?: fragmentView.context.resources.getString(R.string.oops_error_text)
                                        )
                                    )
                                    // isFromLogin was set while the request was Requesting, so a
                                    // failed login returns to the login form and anything else
                                    // returns to the create-account form.
                                    if(isFromLogin)
                                        showLoginAccLayout()
                                    else
                                        showDefaultCrateAccLayout()

                                    fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).requestFocus()
                                }
                            }
                            (fragmentView.context.applicationContext as OblatiaApp).setFilterStatus(false)
                        }

                        is IRNetworkResult.Failure -> {
                            // On a transport failure the button is restored and the dialog closed.
                            // Single spaces count as non-empty, so the password and name errors
                            // are cleared; the email field is flagged only if
                            // AppUtils.isValidEmail rejects a space.
                            Timber.d("Something went wrong..." + response.errorMessage)
                            setDrawableLoadingForButton(false)
                            showLoadingDialog(false)
                            checkInputLayoutErrors(" ", " ", " ", " ")
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds one observer instance so it can be registered against the view lifecycle in
     * onViewCreated.
     */
    private val logoutResponseObserver = Observer<IRNetworkResult> {
        logoutResponseObserver(this, it)
    }

    /**
     * Receives row clicks from SubscriptionPlansAdapter. With nag variant 0, a tap only selects
     * the plan and rewrites the auto-renewal text. With any other variant, it also refreshes the
     * price, info and button texts, closes the bottom sheet and starts the purchase at once.
     */
    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onSubscriptionClick(skuId: String, subscriptionPeriodAsString: String) {
            val isMiniNagExperimentOn = ExperimentUtils.getExperimentVariantForNagViews()
            selectedPlanId = skuId
            if(isMiniNagExperimentOn == 0) {
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                // For example, price "4.99" and period "per month" give " 4.99 per month". It is
                // bolded over its full length and appended after the auto-renewal sentence.
                val priceText = " $skuPrice $subscriptionPeriodAsString"

                val spannableString = SpannableString(priceText)
                spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                fragmentView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text =
                    resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                fragmentView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).append(spannableString)
            } else {
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                val priceText = " $skuPrice"
                val priceTextSpan = SpannableString(priceText)
                priceTextSpan.setSpan(StyleSpan(Typeface.BOLD), 0, priceTextSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                val periodAsStringSpan = SpannableString(subscriptionPeriodAsString)
                // The period is drawn at 65% of the price size, for example a bold " 4.99"
                // followed by a smaller period label. The empty string in concat adds nothing
                // between the two parts.
                periodAsStringSpan.setSpan(RelativeSizeSpan(0.65f), 0, periodAsStringSpan.length, 0)

                miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text = TextUtils.concat(priceTextSpan,"", periodAsStringSpan)

                updateSubscriptionInfoText(skuId)
                updateTryOblatiaBtnText(skuId)
                hideBottomSheetPanel()
                selectedPlanId = skuId
                // The outcome of this billing lookup arrives in purchaseRestoreLiveDataObserver
                // under key 1.
                purchaseSubscription(skuId)
            }
        }
    }

    /**
     * Plan used until another one is selected.
     */
    var selectedPlanId = "oblatia_yearly_plan_v1"

    /**
     * Builds the create-account form. All four fields are shown, the forgot-password link is
     * hidden, the privacy text is shown and the button is labelled create account. The toggle
     * reads the already-have-an-account text followed by a clickable sign-in span. Fields are
     * cleared and isFromLogin is reset.
     */
    private fun showDefaultCrateAccLayout() {
        clearAllEditors()
        isFromLogin = false
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility = View.GONE
        fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy).visibility = View.VISIBLE
        // Plain text plus a tab is set first and the span is appended, so only the sign-in words
        // are coloured and clickable.
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text =
            "${context?.resources?.getString(R.string.already_have_an_acc_login_text)}\t"
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).append(
            getSignInSpannableString(
                fragmentView.context.resources.getString(
                    R.string.signin_text
                )
            )
        )
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text =
            context?.resources?.getString(R.string.create_account_btn_text)
        val subHeader = fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<AppCompatTextView>(R.id.accountSubHeader)
        subHeader.text = resources.getString(R.string.create_your_account_text)

    }

    /**
     * Builds the login form. Name fields are hidden, password and forgot-password are shown, email
     * and password errors are cleared, the privacy text is hidden and the toggle shows the
     * create-account span. isFromLogin is not changed here.
     */
    private fun showLoginAccLayout() {
        clearAllEditors()
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text = getSignInSpannableString(
            fragmentView.context.resources.getString(
                R.string.create_account_btn_text
            )
        )
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text =
            context?.resources?.getString(R.string.login_text)
        val subHeader = fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<AppCompatTextView>(R.id.accountSubHeader)
        subHeader.text = resources.getString(R.string.login_your_account_text)
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error = null
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error = null
        fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy).visibility = View.GONE
    }

    /**
     * Wraps the whole string in a click span without underline and colours it with
     * login_text_color. Tapping the span calls loginToggleBtn.callOnClick, so it runs the same
     * onLoginToggleClick as tapping the view itself.
     */
    private fun getSignInSpannableString(string: CharSequence): SpannableString {
        val ss =
            makeLinkSpan(
                string,
                object :
                    ClickableSpan() {
                    override fun onClick(widget: View) {
                        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).callOnClick()
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                })
        // The colour covers 0 until string.length, the same range as the click span.
        ss.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    fragmentView.context, R.color.login_text_color
                )
            ), 0, string.length, 0
        )
        return ss
    }

    /**
     * Finishes a successful account response. A reset-password action shows a confirmation and
     * then the login form. Any other action stores the account, starts sync and the uid upload,
     * refreshes the UI, and leaves the screen, either back to the card flow or into
     * BottomNavigationActivity.
     */
    private  fun processResponse(action: String, userAccount: UserAccount?) {
        if (action == AccountFragViewModel.AccountAction.RESET_PASSWORD.name) {
            viewModel.saveInPrefsAndLogAnalyticsEvents(action)
            showDialogInFragment(
                AppUtils.getAlertDialog(
                    fragmentView.context,
                    NetworkConstants.errorCodesMap[204]
                        ?: fragmentView.context.resources.getString(R.string.oops_error_text)
                )
            )
            showLoginAccLayout()
        } else {
            /*update prefs helper with the response*/
            userPrefsHelper.updateUserAccountInPrefs(userAccount)
            // The account is stored above before these calls, so updateTextViewsBasedonLoginStatus
            // below reads the new email and sets isUserLoggedIn before the restore check.
            userPrefsHelper.clearTimeStamData()
            viewModel.updateUidToServer()
            viewModel.requestForSyncBooksAndCards()
            // After login the selection goes back to the yearly plan, whatever was picked before.
            selectedPlanId = IRBillingManager.SKU_YEARLY_ID
            updateTextViewsBasedonLoginStatus()
            showLoadingDialog(false)
            /*get user status in app on login*/
            if (isUserLoggedIn && userPrefsHelper.getUserAccount()?.expirationAndroid ?: 0L > 0) {
                // Reached only when the stored expirationAndroid is above 0; a missing account or
                // value counts as 0 and skips this. Lookup code 3 leads
                // purchaseRestoreLiveDataObserver into checkPlaystoreSubscriptionValidation.
                IRBillingManager.getInstance(fragmentView.context)
                    .purchaseRestoreLiveData.observe(this, purchaseRestoreLiveDataObserver)
                IRBillingManager.getInstance(fragmentView.context)
                    .getPurchaseForRestoreAnyThread(3)
            }
            userAccount?.facebookId.let { value ->
                if (value.isNullOrEmpty()) {
                    fragmentView.findViewById<TextView>(R.id.linkWithFBAcc).text =
                        fragmentView.context.resources.getString(R.string.link_with_fb_account)
                    fragmentView.findViewById<TextView>(R.id.linkWithFBAccStatus).text = ""
                } else {
                    fragmentView.findViewById<TextView>(R.id.linkWithFBAcc).text =
                        fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
                    fragmentView.findViewById<TextView>(R.id.linkWithFBAccStatus).text =
                        fragmentView.context.resources.getString(R.string.link_fb_status)
                }
            }
            /*update UI*/
            fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).visibility =
                View.GONE
            // updateTextViewsBasedonLoginStatus already derived this flag from the stored email;
            // here it is made true regardless of that result.
            isUserLoggedIn = true
            viewModel.setUserPropertiesForAnalytics(userAccount)
            // A login started from a card ends by returning RESULT_OK to the caller activity and
            // finishing it. The flag is then cleared for any later login in the same instance.
            if (fromCardToLogin) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
                fromCardToLogin = false
            } else {
                // Same tab mapping as after logout: variants 0 and 1 open tab 1, 2 opens tab 5,
                // and any other value opens tab 0.
                var value: Int = 0
                when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                    0 -> value = 1
                    1 -> value = 1
                    2 -> value = 5
                }

                // The activity is skipped when the fragment has no context, but the current
                // activity is finished in both cases.
                context?.apply {
                    startActivity(Intent(this, BottomNavigationActivity::class.java).apply {
                        putExtra("fragment_id", value)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
                activity?.finish()
            }
        }
        // Analytics and prefs are updated with the action name after either branch.
        viewModel.saveInPrefsAndLogAnalyticsEvents(action)
    }



    /*==========================================*/
    //                  GOOGLE LOGIN
    /*==========================================*/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Google results come back under GOOGLE_SIGNIN_REQ_CODE. Every other request code is
        // handed to the Facebook CallbackManager, which then calls the callback registered in
        // onCreateView.
        if (requestCode == GOOGLE_SIGNIN_REQ_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * getResult throws ApiException when sign-in fails, and that case is only logged. A returned
     * account without an id token shows the oops dialog. Only a non-empty token is sent to
     * signInWithGoogle, with the loading dialog showing.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            if (account != null && !account.idToken.isNullOrEmpty()) {
                loadingView.findViewById<TextView>(R.id.loadingMessage).text = fragmentView.context.resources.getString(R.string.logging_in_loading_text)
                showLoadingDialog(true)
                viewModel.signInWithGoogle(account.idToken ?: "")
            }
            else {
                showDialogInFragment(
                    AppUtils.getAlertDialog(fragmentView.context,fragmentView.context.resources.getString(R.string.oops_error_text)
                    )
                )
            }
        } catch (e: ApiException) {
            Timber.e("signInResult:failed code=" + e.statusCode)
        }

    }

    /**
     * The host must be BottomNavigationActivity or AccountActivity; any other activity makes the
     * cast throw ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is BottomNavigationActivity) {
            appCompatActivity = context
        } else{
            appCompatActivity = (context as AccountActivity)
        }
    }


    /**
     * Shows a fresh loading dialog only while the fragment is visible. In every other case,
     * including a show request while hidden, it dismisses the last dialog if that dialog is
     * showing.
     */
    private fun showLoadingDialog(showLoading: Boolean) {

        if (showLoading && isVisible) {

            // detach the loading view from any previous dialog before reusing it
            loadingView.parent?.let { parentLayout ->
                (parentLayout as ViewGroup).removeView(loadingView)
            }
            if (isVisible) {
                loadingDialog = AppUtils.getLoadingAlertDialog(fragmentView.context,loadingView)?.show()
            }

        }
        else {
            loadingDialog?.apply {
                if (isShowing)
                    dismiss()
            }
        }
    }


    /**
     * Called when a transaction shows or hides the fragment. When the fragment becomes visible, it
     * logs screen-view analytics, recomputes the login state, triggers the validation lookup for
     * logged-in users with a positive expirationAndroid, refreshes the layouts and closes the
     * plans bottom sheet.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            AnalyticsUtils.logAccountScreenViewEvent(fragmentView.context,"Account Screen Opened",Calendar.getInstance().time)
            val analyticsEvent = AnalyticsEvent().apply {
                eventName = AnalyticsDispatcher.SCREEN_VIEW
                addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Account Fragment")
                addEventProperty(AnalyticsDispatcher.SCREEN_CLASS,AccountFragment::class.java.simpleName)

            }
            AnalyticsUtils.logFragmentEvents(fragmentView.context,analyticsEvent)
            isUserLoggedIn = userPrefsHelper.getEmailFromAccount().isNotEmpty()
            // Lookup code 3 ends in the validation branch of purchaseRestoreLiveDataObserver; a
            // null account or expiration counts as 0 and skips it.
            if (isUserLoggedIn && userPrefsHelper.getUserAccount()?.expirationAndroid ?: 0L > 0) {
                IRBillingManager.getInstance(fragmentView.context)
                    .purchaseRestoreLiveData
                    .observe(viewLifecycleOwner, purchaseRestoreLiveDataObserver)
                IRBillingManager.getInstance(fragmentView.context)
                    .getPurchaseForRestoreAnyThread(3)
            }
            updateTextViewsBasedonLoginStatus()
            // An open plans panel is closed when the screen comes back into view.
            if (view!!.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility == View.VISIBLE) {
                hideBottomSheetPanel()
            }
        }
    }

    /**
     * Inflates the main layout and four helper layouts with attachToRoot false, so the helpers
     * stay detached until code adds them. It then reads the arguments, observes connectivity,
     * prepares the link texts, sets the initial login state and Facebook link labels, wires
     * outside-touch closing and the click listeners, and registers the Facebook login callback.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.account_fragment_view, container, false)
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        showAllPlansView = inflater.inflate(R.layout.show_all_plans_dialog, container, false)
        miniNagVariant0 = inflater.inflate(R.layout.account_mini_nag_layout, container, false)
        miniNagVariant1 = inflater.inflate(R.layout.account_mini_nag_variant_1, container, false)

        arguments?.let {
            // Missing arguments or a missing key leave fromCardToLogin false.
            fromCardToLogin = it.getBoolean("FromCardFragment", false)
        }

        // userPrefsHelper and viewModel are not yet assigned at this point. This works because
        // LiveData calls the observer only once the view lifecycle is started, after
        // onViewCreated.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, accountNetworkObserver)
        // Link texts are also written into the detached nag layouts, so they are ready when those
        // layouts are added later.
        setPrivacyPolicyLinkifyText()
        //Initialise preference helper
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Logged in if an account email is stored or a Facebook access token exists and has not
        // expired. A null token compares unequal to false and counts as logged out.
        isUserLoggedIn = (userPrefsHelper.getEmailFromAccount()?.isNotEmpty()) == true || AccessToken.getCurrentAccessToken()?.isExpired == false
        // Configure Google Sign In
        val signInButton = fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).findViewById<SignInButton>(R.id.googleSigninBtn)
        signInButton.setColorScheme(SignInButton.COLOR_DARK)

        // The initial link label comes from the stored account: no id shows the link text with an
        // empty status, and an id shows the unlink text with the linked status.
        val facebookId = userPrefsHelper.getUserAccount()?.facebookId
        if(facebookId.isNullOrEmpty()){
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.link_with_fb_account)
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text=""
        }else{
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
            fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text=fragmentView.context.resources.getString(R.string.link_fb_status)
        }

        val previewLine = fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew)

        // Touches outside the panel's content close the panel
        previewLine.setOnTouchListener { _, event ->
            val outRect = Rect()
            val previewLine = fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew)
            // Only the panel's first child counts as its content. A touch outside that child's
            // on-screen rectangle closes the panel; when the panel has no child, the touch is
            // consumed and nothing closes.
            if (previewLine.getChildAt(0) != null) {
                val previewLine = fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew)
                previewLine.getChildAt(0).getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideBottomSheetPanel()
                }
            }
            // Returning true consumes every touch on the panel, so views beneath it receive none
            // while it is visible.
            true
        }

        setOnClickListeners()

        // Must exist before registerCallback runs and before any Facebook login result reaches
        // onActivityResult.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager!!,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    // A Facebook login result opens the loading dialog and sends the token to the
                    // view model together with isFromFBLogin and facebookIdLiveData, so the same
                    // callback handles both login and link.
                    val accessToken = loginResult.accessToken
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text ="Loading...."
                    showLoadingDialog(true)
                    viewModel.useLoginInformationAndSendRequest(accessToken,isFromFBLogin, facebookIdLiveData)
                }

                // Cancel and error never open the loading dialog, so nothing needs dismissing; the
                // error is only printed.
                override fun onCancel() {}
                override fun onError(exception: FacebookException) {
                    exception.printStackTrace()
                }
            })
        return fragmentView
    }

    /**
     * Only hides the panel; its child stays inside it until the next show-all click clears it.
     */
    private fun hideBottomSheetPanel() {
        val previewLine = fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew)
        previewLine.visibility = View.GONE
    }

    private fun updateTryOblatiaBtnText(mCurrentSKU: String?){
        // The lifetime product gets the one-tap buy label. Any other plan gets the subscribe label
        // for users who have subscribed before and the try label otherwise. Only the button in
        // miniNagVariant1 is changed.
        if(mCurrentSKU== IRBillingManager.SKU_IN_APP_PROD1_ID){
            var oneTimePayTxt = fragmentView.context.resources.getString(R.string.one_tap_buy_text)
            miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text = oneTimePayTxt
        }
        else{
            val buttonToUse = if(IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()){
                resources.getString(R.string.subscribe_btn_text)
            } else {
                resources.getString(R.string.try_oblatia_btn_txt)
            }

            miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text = buttonToUse
        }
    }

    override fun onResume() {
        super.onResume()

        // The three popular-category covers are requested when none are cached, meaning the list
        // is null or empty.
        if (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value == null ||
            SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value?.isEmpty() == true) {
            viewModel.getPopularCategoryTop3Images()
        }

        updateTextViewsBasedonLoginStatus()

        isUserLoggedIn = (userPrefsHelper.getEmailFromAccount()?.isNotEmpty() == true)

        if (isUserLoggedIn) {
            userPrefsHelper.getUserAccount()?.expirationAndroid
        }
    }

    /**
     * Fills the variant 1 cover strip whenever the shared cover list changes; a null list loads as
     * empty.
     */
    private val imageUrlsObserver = Observer<ArrayList<String>?> { top3PopularCategoryBookCoversList ->
        miniNagVariant1.findViewById<LinearLayout>(R.id.popularCatBookCovers)
            .findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout)
            .loadBookCoverImages(top3PopularCategoryBookCoversList ?: arrayListOf())
    }

    // Updates Login & SignUp TextViews Text & Visibility based on user logged in or not
    private fun updateTextViewsBasedonLoginStatus() {
        // Recomputed from the stored email only, so a Facebook token alone does not keep the
        // logged-in layout here.
        isUserLoggedIn = userPrefsHelper.emailFromAccount.isNotEmpty()
        // The container is emptied on each call and one variant view is added back, so repeated
        // calls never stack copies.
        fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).removeAllViews()
        val hasUserSubscribedAtLeastOnce = IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()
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

        // The greeting fills welcome_msg_after_login with the first name, or with "there" when the
        // name is null or empty. The email row shows username, or an empty string when there is
        // none.
        if (isUserLoggedIn) {
            // Sets firstname & email.
            fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(R.id.hiUserView).text =
                String.format(
                    fragmentView.context.resources.getString(R.string.welcome_msg_after_login),
                    if (userPrefsHelper.userAccount?.firstname.isNullOrEmpty()) "there" else userPrefsHelper.userAccount?.firstname
                )
            fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<AppCompatTextView>(R.id.emailIdView).text =
                userPrefsHelper.userAccount?.username ?: ""
            // Variants 1 and 2 use miniNagVariant1 and variant 0 uses miniNagVariant0; any other
            // value leaves the container empty.
            when (ExperimentUtils.getExperimentVariantForNagViews()) {
                1, 2 -> {
                    // A view can have only one parent, so it is removed from any earlier parent
                    // first; addView would otherwise throw IllegalStateException.
                    if (miniNagVariant1.parent != null) (miniNagVariant1.parent as ViewGroup).removeView(miniNagVariant1)
                    fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant1)
                    // The price of selectedPlanId is shown in bold. The period comes from ISO 8601
                    // durations, P1Y for the yearly SKU and P1M for the monthly SKU. Any other
                    // plan, such as the lifetime product, gets no period text.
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
                                SpannableString("")
                            }
                        }
                    // For example, a yearly plan priced 49.99 shows " 49.99" in bold followed by
                    // the year label at 65% size.
                    planText.setSpan(RelativeSizeSpan(0.65f), 0, planText.length, 0)
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text = TextUtils.concat(priceText, "", planText)
                    updateTryOblatiaBtnText(selectedPlanId)
                    updateSubscriptionInfoText(selectedPlanId)
                    // The subscribed check runs after the texts are set, so it can hide the whole
                    // nag for subscribers.
                    updateNagViewStatus()
                    // Loads cached covers unless the cached list is empty; otherwise requests them.
                    if (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value != null && (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value as ArrayList<String>?)?.isEmpty() != true) miniNagVariant1.findViewById<LinearLayout>(R.id.popularCatBookCovers).findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout).loadBookCoverImages(
                        (SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value
                            ?: ArrayList<String>()) as ArrayList<String>
                    ) else viewModel.getPopularCategoryTop3Images()

                    // Reset text.
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).text =
                        fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)
                }

                // Variant 0 shows a single plan line: the yearly price when selectedPlanId is the
                // yearly SKU, and the monthly price for every other id. The inline plans list is
                // collapsed on each refresh, and its toggle label is reset to match.
                0 -> {
                    if (miniNagVariant0.parent != null) (miniNagVariant0.parent as ViewGroup).removeView(miniNagVariant0)
                    fragmentView.findViewById<LinearLayout>(R.id.accountMiniNagLayout).addView(miniNagVariant0)
                    miniNagVariant0.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                        if (hasUserSubscribedAtLeastOnce) {
                            resources.getString(R.string.subscribe_btn_text)
                        } else {
                            resources.getString(R.string.try_oblatia_btn_txt)
                        }
                    val priceText =
                        if (selectedPlanId == IRBillingManager.SKU_YEARLY_ID) {
                            // For example, " 49.99 " followed by the P1Y label, bolded and
                            // appended after the auto-renewal sentence.
                            SpannableString(" ${viewModel.yearlyPlanPrice} ${AppUtils.getSubscriptionPeriodAsString("P1Y")}")
                        } else {
                            SpannableString(" ${viewModel.getMonthlyPlanPrice()} ${AppUtils.getSubscriptionPeriodAsString("P1M")}")
                        }
                    priceText.setSpan(StyleSpan(Typeface.BOLD), 0, priceText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text =
                        resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                    miniNagVariant0.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).append(priceText)
                    updateNagViewStatus()

                    // Reset text.
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).text =
                        fragmentView.context.resources.getString(R.string.got_feedback_for_us_text)

                    // Hide all plans view.
                    miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.GONE
                    miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).text =
                        resources.getString(R.string.show_all_plans_text)
                }
            }
        }
    }

    // Observer for validation of google/purchase using server API.
    private val purchaseValidationObserver =
        Observer<IRNetworkResult> {
            // Registered by purchaseLiveDataObserver after a purchase has been sent for
            // validation.
            when (it) {
                // Show progress dialog to block screen from user interactions.
                is IRNetworkResult.Requesting -> {
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                        fragmentView.context.resources.getString(R.string.validating_purchase_loading_text)
                    showLoadingDialog(true)
                }

                // Done with validation of purchase.
                is IRNetworkResult.Success -> {
                    showLoadingDialog(false)
                    // On success the nag is re-evaluated, so a user who is now subscribed sees the
                    // feedback block instead.
                    updateNagViewStatus()
                }
                // Show error msg using toast.
                is IRNetworkResult.Failure -> {
                    showLoadingDialog(false)
                    Toast.makeText(fragmentView.context, it.errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }

    /**
     * Applies only to logged-in users. For the active variant, a subscribed user has the nag panel
     * hidden and the let-us-know block shown; anyone else gets the reverse. Variants other than 0,
     * 1 and 2 change nothing.
     */
    private fun updateNagViewStatus() {
        if(isUserLoggedIn.not())return
        val variant = ExperimentUtils.getExperimentVariantForNagViews()
        when(variant){
            0->{
                if (viewModel.isSubscribedUser()) {
                    miniNagVariant0.findViewById<LinearLayout>(R.id.accountMiniNagVariant0).visibility = View.GONE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.VISIBLE
                }else{
                    miniNagVariant0.findViewById<LinearLayout>(R.id.accountMiniNagVariant0).visibility = View.VISIBLE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.GONE
                }
            }
            1,
            2->{
                if (viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<LinearLayout>(R.id.accountMiniNagVariant1).visibility = View.GONE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.VISIBLE
                }else{
                    miniNagVariant1.findViewById<LinearLayout>(R.id.accountMiniNagVariant1).visibility = View.VISIBLE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout).findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Offers a restore when a purchase already exists. The positive button runs doRestorePurchase
     * (lookup code 0) and closes the dialog, and cancel only closes it. Like the other dialogs, it
     * is dropped when the fragment is not visible.
     */
    private fun showSubscribedRestoreDialog(context: Context) {
        // context.let always yields a builder, so the non-null assertion below holds.
        val builder: AlertDialog.Builder? = context.let {
            AlertDialog.Builder(it)
        }
        builder?.setMessage(context.resources.getString(R.string.already_subscribed_do_you_want_restore_text))
            ?.setPositiveButton(context.resources.getString(R.string.restore_text)) { dialog, id ->
                doRestorePurchase()
                dialog.dismiss()
            }
            ?.setNegativeButton(
                android.R.string.cancel
            ) { dialog, id ->
                dialog.dismiss()
            }
        showDialogInFragment(builder!!)

    }

    /**
     * Starts the buy flow. It logs the click with selectedPlanId, then asks the billing manager
     * for the existing purchase with code 1. The answer arrives in
     * purchaseRestoreLiveDataObserver, which either launches a new purchase or offers a restore.
     */
    private fun purchaseSubscription(planId: String) {

        val context = fragmentView.context
        AnalyticsUtils.logSubscribeButtonClicked(context, selectedPlanId, "Account")

        // LiveData ignores a second registration of the same observer with the same owner, so
        // repeated taps do not multiply callbacks.
        IRBillingManager.getInstance(context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(context).getPurchaseForRestoreAnyThread(1)
    }

    // Keys: 0 = subscription restore, 1 = subscription purchase, 3 = subscription validation
    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase?>> { purchaseStringRestore ->
        if (purchaseStringRestore.containsKey(0)) {
            // Key 0 is a restore lookup. No purchase, or one the billing manager does not accept
            // as valid, shows the restore error while visible. A valid purchase is sent to
            // restorePurchase with its token and first product id, and the result goes to
            // restoreLiveDataObserver.
            if (purchaseStringRestore[0] == null) {
                if (isVisible) {
                    AppUtils.getAlertDialog(
                        fragmentView.context,
                        fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                    ).show()
                }
            } else {
                val purchaseForRestore = purchaseStringRestore[0]!!
                if (IRBillingManager.getInstance(fragmentView.context).isValidPurchaseAvailable(purchaseForRestore)) {
                    viewModel.restorePurchaseLiveData.observe(viewLifecycleOwner, restoreLiveDataObserver)
                    viewModel.restorePurchase(
                        purchaseForRestore,
                        purchaseForRestore.purchaseToken,
                        purchaseForRestore.products[0]
                    )
                } else if (isVisible) {
                    AppUtils.getAlertDialog(
                        fragmentView.context,
                        fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                    ).show()
                }
            }
        } else if (purchaseStringRestore.containsKey(1)) {
            // Key 1 is a purchase lookup. With no existing purchase, the fragment starts observing
            // purchaseLiveData and hands off to purchaseRestoreObserverFirst on an IO coroutine.
            if (purchaseStringRestore[1] == null) {
                val scope = CoroutineScope(Dispatchers.IO)
                IRBillingManager.getInstance(fragmentView.context).purchaseLiveData.observe(
                    viewLifecycleOwner,
                    purchaseLiveDataObserver
                )
                scope.launch {
                    purchaseRestoreObserverFirst(this@AccountFragment)
                }
            } else {
                val purchase = purchaseStringRestore[1]!!
                // With an existing purchase, a new purchase starts only when the session does not
                // mark the store subscription valid (false or null) and the purchase itself is not
                // valid. Every other case, for example a valid purchase, shows the restore offer
                // instead.
                if (SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value != true) {
                    if (!IRBillingManager.getInstance(fragmentView.context).isValidPurchaseAvailable(purchase)) {
                        // No valid subscription on record: start a new purchase
                        val scope = CoroutineScope(Dispatchers.IO)
                        IRBillingManager.getInstance(fragmentView.context).purchaseLiveData.observe(
                            viewLifecycleOwner,
                            purchaseLiveDataObserver
                        )
                        scope.launch {
                            purchaseRestoreObserverSecond(this@AccountFragment)
                        }
                        // Returns from the observer lambda, so the restore dialog below is
                        // skipped.
                        return@Observer
                    }
                }
                showSubscribedRestoreDialog(fragmentView.context)
            }
        } else if (purchaseStringRestore.containsKey(3) && purchaseStringRestore[3] != null) {
            val purchase = purchaseStringRestore[3]!!
            viewModel.checkPlaystoreSubscriptionValidation(purchase)
        }
    }


    /**
     * Both view models are scoped to this fragment. The login, logout, link and cover observers
     * are tied to the view lifecycle and stop when the view is destroyed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)

        viewModel.loginResponse.observe(this.viewLifecycleOwner, loginResponseObserver)
        viewModel.logoutRespone.observe(this.viewLifecycleOwner, logoutResponseObserver)
        viewModel.linkFbAccountResponse.observe(this.viewLifecycleOwner, linkFbResponseObserver)
        SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.observe(this.viewLifecycleOwner,imageUrlsObserver)

    }

    /**
     * Ignores a null purchase or one without a token. The purchase is sent for validation with its
     * first product id, and then the validation result is observed. LiveData hands its latest
     * value to a newly added active observer, so registering after the call still delivers the
     * current state.
     */
    private val purchaseLiveDataObserver = Observer<Purchase> { purchase ->
        if (purchase != null && !purchase.purchaseToken.isNullOrEmpty()) {
            viewModel.validatePurchase(purchase, purchase.purchaseToken, purchase.products[0])
            viewModel.purchaseValidationLiveData.observe(viewLifecycleOwner, purchaseValidationObserver)
        }
    }


    /**
     * When connected, it hides the no-network overlay, shows the content, refreshes the layouts
     * and checks the SKU list. A false or null value shows the overlay and makes it clickable, so
     * it absorbs taps instead of passing them to the hidden content.
     */
    private val accountNetworkObserver = Observer<Boolean> { isConnected ->
        if (isConnected == true) {
            fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
            fragmentView.findViewById<View>(R.id.noNetworkLayout).isClickable = false
            fragmentView.findViewById<NestedScrollView>(R.id.accountFragMainLayout).visibility = View.VISIBLE
            updateTextViewsBasedonLoginStatus()
            viewModel.checkForAppSkuListToMakeRequest()
        } else {
            fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
            fragmentView.findViewById<View>(R.id.noNetworkLayout).isClickable = true
            fragmentView.findViewById<NestedScrollView>(R.id.accountFragMainLayout).visibility = View.GONE
        }
    }

  /**
   * Builds the terms and privacy links once and places them in three texts: the create-account
   * privacy line and the footer of each mini nag layout. Each link opens IRWebViewActivity with
   * extras set by termsTextExtras or privacyPolicyExtras.
   */
  private fun setPrivacyPolicyLinkifyText() {
    val termsText = fragmentView.context.resources.getString(R.string.terms_text)
    val spanText1 = makeLinkSpan(termsText, object : ClickableSpan() {
      override fun onClick(widget: View) {
        // The terms link uses the context of fragmentView; the privacy link below uses the
        // fragment context and does nothing while the fragment is detached.
        val context = fragmentView.context
        val intent = Intent(context, IRWebViewActivity::class.java)
        termsTextExtras(intent)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, null)
      }
    })

    val privacyText =
      fragmentView.context.resources.getString(R.string.privacy_policy_text)
    val spanText2 = makeLinkSpan(privacyText, object : ClickableSpan() {
      override fun onClick(widget: View) {
        context?.run {
          val intent = Intent(this, IRWebViewActivity::class.java)
          privacyPolicyExtras(intent)
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          this.startActivity(intent, null)
        }
      }
    })

    // Runs from onCreateView, before viewModel exists, so the lifetime-plan branch of
    // updateSubscriptionInfoText, which reads viewModel, must not be reached from this call.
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

    // TextUtils.concat keeps the spans of its parts, so the same terms and privacy links stay
    // clickable in each text.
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

  /**
   * The lifetime product shows the lifetime price line. Any other plan shows the subscription info
   * sentence, with the yearly label for the yearly SKU and the monthly label for everything else,
   * followed by a link to the cancellation instructions page.
   */
  private fun updateSubscriptionInfoText(selectedPlanId: String?) {
    if(selectedPlanId == IRBillingManager.SKU_IN_APP_PROD1_ID) {
      // Reads viewModel, so this branch needs onViewCreated to have run.
      val lifetimePlanPrice = viewModel.inAppProductLifetimePlanPrice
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
    // Picks the progress label from the current button label. "login" in any letter case gives
    // "Logging in..." and sets isFromLogin, the reset label gives "Sending email..", and anything
    // else gives "Creating Account...". isFromLogin starts false on each request.
    if (isLoading) {
      isFromLogin = false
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
      // The button stays unclickable while the request runs, so a second tap cannot submit again.
      fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).isClickable = false
    } else {
      // Restores the label by matching the progress text: "Logging in..." goes back to "Login",
      // and any other label becomes "Create Account".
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

  /**
   * The span covers the whole text. SPAN_INCLUSIVE_EXCLUSIVE lets it grow over text inserted at
   * its start but not at its end.
   */
  private fun makeLinkSpan(text: CharSequence, listener: ClickableSpan): SpannableString {
    val link = SpannableString(text)
    link.setSpan(listener, 0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return link
  }

  /**
   * Opens the subscription FAQ in IRWebViewActivity; nothing happens while the fragment has no
   * context.
   */
  private fun openSubscriptionFAQPage() {
    context?.run {
      val intent = Intent(this, IRWebViewActivity::class.java)
      faqPageExtras(intent)
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      this.startActivity(intent, null)
    }
  }

  /**
   * The "web_url" page is the only difference between these web view launches.
   */
  private fun termsTextExtras(intent: Intent) {
    TermsOfUseLinkLambda(intent)
  }

  private fun privacyPolicyExtras(intent: Intent) {
    PrivacyPolicyLinkLambda(intent)
  }

  private fun instructionsExtras(intent: Intent) {
    FreeTrialCancelFaqLambda(intent)
  }

  private fun faqPageExtras(intent: Intent) {
    SubscriptionFaqPageLambda(intent)
  }

  /**
   * Handles the result of restorePurchase. Status 200 stores the returned user details, confirms
   * with a titled dialog and re-evaluates the nag. Any other status is only logged to analytics
   * with its code and message, and a failure shows its message as a toast.
   */
  private val restoreLiveDataObserver = Observer<IRNetworkResult> { result ->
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
        if (result.response.code() == 200) {
          // A body that is not a PurchaseValidationResponse reaches saveRequiredUserDetails as
          // null.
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

  /**
   * The restore event is logged before the lookup. Code 0 routes the result to the restore branch
   * of purchaseRestoreLiveDataObserver.
   */
  private fun doRestorePurchase() {
    AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
    IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(
      viewLifecycleOwner,
      purchaseRestoreLiveDataObserver
    )
    IRBillingManager.getInstance(fragmentView.context).getPurchaseForRestoreAnyThread(0)
  }

    /**
     * Wires the controls once, from onCreateView, including those inside the detached nag and
     * plans layouts; the listeners stay on those view objects when they are moved between parents.
     */
    private fun setOnClickListeners() {
        fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<SignInButton>(R.id.googleSigninBtn)
            .setOnClickListener { view -> onGoogleSignInClick(view) }
        miniNagVariant0.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
            .setOnClickListener { view -> onFirstPlanClick(view) }
        miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn)
            .setOnClickListener { view -> onSecondPlanClick(view) }
        miniNagVariant0.findViewById<AppCompatTextView>(R.id.restorePurchase)
            .setOnClickListener { view -> onRestorePurchaseClick1(view) }
        miniNagVariant1.findViewById<AppCompatTextView>(R.id.restorePurchase)
            .setOnClickListener { view -> onRestorePurchaseClick2(view) }
        fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<AppCompatTextView>(R.id.restorePurchaseBeforeLogin)
            .setOnClickListener { view -> onRestorePurchaseClick3(view) }

        fragmentView.findViewById<AppCompatTextView>(R.id.subscriptionFAQ).setSingleOnClickListener {
            openSubscriptionFAQPage()
        }

        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<View>(R.id.accountLetusKnowLayout)
            .findViewById<AppCompatButton>(R.id.letUsKnowButton)
            .setSingleOnClickListener {
                AnalyticsUtils.logAccountScreenLetUsKnowClickEvent(fragmentView.context)
                context?.let {
                    val intent = Intent(it, CannotFindBookFeedbackActivity::class.java)
                    LetUsKnowExtraLambda(intent)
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
            .setOnClickListener { view -> onFeedbackClick(view) }

        // Expands or collapses the inline plans list of the first mini nag variant
        miniNagVariant0.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).setSingleOnClickListener {
            // Each tap builds a new adapter from the sorted SKU list. Expanding preselects the row
            // whose productId equals selectedPlanId exactly, with case counting; with no match,
            // row 0 stays selected. For example, a sorted list [monthly, yearly] with the yearly
            // id selected gives position 1.
            val list = AppUtils.sortPlans(viewModel.appSkusList)
            val adapter = SubscriptionPlansAdapter(
                list,
                ExperimentUtils.getExperimentVariantForNagViews(),
                subscriptionClickListener
            )
            if (miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility == View.GONE) {
                AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)
                var selectedPos = 0
                // If several rows match, the last one wins.
                list.forEachIndexed { index, productDetails ->
                    if (productDetails.productId.equals(selectedPlanId, false)) {
                        selectedPos = index
                    }
                }
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).adapter = adapter
                adapter.selectedItemPos = selectedPos
                miniNagVariant0.findViewById<RecyclerView>(R.id.allPlansRecyclerView).visibility = View.VISIBLE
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
            // Ignored while the panel is already visible. Otherwise the panel is cleared,
            // showAllPlansView is moved into it and the panel is shown at the bottom. Variant 2
            // lays the rows out in a three-column grid and other variants in a vertical list, with
            // the current plan preselected as in variant 0.
            val list = AppUtils.sortPlans(viewModel.appSkusList)
            val experimentVariantForNagViews = ExperimentUtils.getExperimentVariantForNagViews()
            val listener: SubscriptionClickListener = subscriptionClickListener
            val adapter = SubscriptionPlansAdapter(list, experimentVariantForNagViews, listener)
            if (fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility == View.VISIBLE) {
                return@setSingleOnClickListener
            }
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).removeAllViews()
            // Removed from its earlier parent first, because a view can have only one parent.
            if (showAllPlansView.parent != null) {
                (showAllPlansView.parent as ViewGroup).removeView(showAllPlansView)
            }
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).addView(showAllPlansView)
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility = View.VISIBLE
            fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).gravity = Gravity.BOTTOM
            AnalyticsUtils.logShowAllPlansClickedEvent(fragmentView.context)
            var selectedPos = 0
            list.forEachIndexed { index, productDetails ->
                if (productDetails.productId.equals(selectedPlanId, false)) {
                    selectedPos = index
                }
            }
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
            .setOnClickListener { view -> onFacebookLoginClick(view) }
        showAllPlansView.findViewById<AppCompatTextView>(R.id.showAllPlansCloseIcon)
            .setOnClickListener { view -> onHideBottomSheetClick(view) }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.shareOblatiaApp)
            .setOnClickListener { view -> onShareClick(view) }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp)
            .setOnClickListener { view -> onFacebookLikeClick(view) }
        fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
            .findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp)
            .setOnClickListener { view -> onTwitterClick(view) }
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
            .setOnClickListener { view -> onSubmitClick(view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn)
            .setOnClickListener { view -> onLoginToggleClick(view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.logoutBtn)
            .setOnClickListener { view -> onLogoutClick(view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword)
            .setOnClickListener { view -> showResetPasswordForm(view) }
        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc)
            .setOnClickListener { view -> onLinkFacebookClick(view) }
    }

    /**
     * Requesting the id token with default_web_client_id is what makes account.idToken available
     * in handleGoogleSignInResult. Starting the intent from the fragment routes the result to this
     * fragment's onActivityResult.
     */
    private fun onGoogleSignInClick(view:View){
        val options=GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(fragmentView.context.resources.getString(R.string.default_web_client_id))
            .requestEmail().build()
        val signInClient=GoogleSignIn.getClient(appCompatActivity,options)
        startActivityForResult(signInClient.signInIntent,GOOGLE_SIGNIN_REQ_CODE)
    }

    private fun onFirstPlanClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),122)
        // Both plan buttons buy whatever selectedPlanId holds, not a plan fixed to the
        // button. Only the vibrate argument differs.
        purchaseSubscription(selectedPlanId)
    }

    private fun onSecondPlanClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),123)
        purchaseSubscription(selectedPlanId)
    }

    private fun onRestorePurchaseClick1(view:View){
       doRestorePurchase()
    }
    private fun onRestorePurchaseClick2(view:View){
        doRestorePurchase()
    }
    private fun onRestorePurchaseClick3(view:View){
        doRestorePurchase()
    }

    /**
     * Opens CannotFindBookFeedbackActivity with extras from NeedSupportExtraLambda; skipped while
     * the fragment is detached.
     */
    private fun onFeedbackClick(view:View){
        AnalyticsUtils.logFeedbackOpenEvent(fragmentView.context)
        context?.let {
            val spintent=Intent(it,CannotFindBookFeedbackActivity::class.java)
            NeedSupportExtraLambda(spintent)
            spintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(spintent,null)
        }
    }

    /**
     * Acts as a toggle. With no current access token, it starts Facebook login with the email and
     * public_profile permissions, and the result reaches the callback registered in onCreateView.
     * With a token present, it logs out instead. isFromFBLogin marks the login as coming from this
     * button.
     */
    private  fun onFacebookLoginClick(view: View){
        HapticFeedbackUtil.vibrate(requireContext(),124)
        isFromFBLogin=true
        if(AccessToken.getCurrentAccessToken()==null){
            LoginManager.getInstance().logInWithReadPermissions(
                this,
                listOf("email","public_profile"))
            return
        }
        performLogout()
    }

    private fun onHideBottomSheetClick(view:View){
        hideBottomSheetPanel()
    }

    /**
     * Offers the share text through the system chooser with a plain-text ACTION_SEND intent.
     */
    private fun onShareClick(view:View){
        val shareIntent=Intent()
        shareIntent.action=Intent.ACTION_SEND
        shareIntent.type="text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,fragmentView.context.resources.getString(R.string.share_oblatia_app_text))
        startActivity(Intent.createChooser(shareIntent,"Share via"))
    }

    /**
     * Logs the like event, then opens the fixed Facebook page address.
     */
    private fun onFacebookLikeClick(view: View){
        AnalyticsUtils.logLikeOnFacebookEvent(fragmentView.context)
        AppUtils.launchActionUrl(fragmentView.context,"https://www.facebook.com/exampleapp/")
    }

    private fun onTwitterClick(view:View){
        AppUtils.launchActionUrl(fragmentView.context,"https://twitter.com/exampleapp")
    }

    // The button label decides whether this resets the password, creates an account or logs in
    private fun onSubmitClick(view:View){
        // A reset runs only when the email is non-empty and the label is the reset text. An empty
        // email on the reset form falls through to the general checks below.
        HapticFeedbackUtil.vibrate(requireContext(),125)
        val btnText=fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text.toString()
        val userEnteredEmail=fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).editableText.toString().trim()
        if(userEnteredEmail.isNotEmpty()&&btnText==context?.resources?.getString(R.string.reset_pwd_text)){
            if(!AppUtils.isValidEmail(userEnteredEmail)){
                fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error="Please enter valid Email"
                clearAllEditors()
            }else{
                viewModel.doResetPassword(userEnteredEmail)
            }
            return
        }

        val userFirstName=fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).editableText.toString().trim()
        val userLastName=fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).editableText.toString().trim()
        val userEnteredPassword=fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).editableText.toString().trim()
        // Create and login both need an email and a password; if either is missing, all four
        // fields are checked and marked.
        if(userEnteredEmail.isEmpty()||userEnteredPassword.isEmpty()){
            checkInputLayoutErrors(userEnteredEmail,userEnteredPassword,userFirstName,userLastName)
            return
        }
        if(!AppUtils.isValidEmail(userEnteredEmail)){
            fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error="Please enter valid Email"
            clearAllEditors()
            return
        }
        // Creating an account needs both names. With the create label and a missing name, the code
        // falls past the login check to the error lines at the end. For example, a filled first
        // name and an empty last name give only the last-name error there.
        if(btnText==context?.resources?.getString(R.string.create_account_btn_text)&&userFirstName.isNotEmpty()&&userLastName.isNotEmpty()){
            checkInputLayoutErrors(userEnteredEmail,userEnteredPassword,userFirstName,userLastName)
            viewModel.createAccount(userFirstName,userLastName,userEnteredEmail,userEnteredPassword)
            AppUtils.hideSoftKeyBoard(fragmentView.context,fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText))
            return
        }
        if(btnText==context?.resources?.getString(R.string.login_text)){
            // Spaces are passed for the names and count as non-empty, so a login clears their
            // errors.
            checkInputLayoutErrors(userEnteredEmail,userEnteredPassword," "," ")
            viewModel.doLogin(userEnteredEmail,userEnteredPassword)
            AppUtils.hideSoftKeyBoard(fragmentView.context,fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText))
            return
        }
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error=if(userEnteredPassword.isEmpty()) "Please enter password" else null
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).error=if(userFirstName.isEmpty()) "Please enter first name" else null
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).error=if(userLastName.isEmpty()) "Please enter last name" else null
    }

    /**
     * Picks the form from the toggle's own text: text containing "Sign In", in any letter case,
     * switches to the login form, and anything else switches to the create-account form. Fields
     * are cleared in both cases.
     */
    private fun onLoginToggleClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),126)
        clearAllEditors()
        if(fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text.contains("Sign In",true)){
            fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text=
                getSignInSpannableString(fragmentView.context.resources.getString(R.string.create_account_btn_text))
            fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text=context?.resources?.getString(R.string.login_text)
            fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).findViewById<AppCompatTextView>(R.id.accountSubHeader).text=
                resources.getString(R.string.login_your_account_text)
            fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility=View.GONE
            fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility=View.GONE
            fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility=View.VISIBLE
            fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility=View.VISIBLE
            fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error=null
            fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error=null
            fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy).visibility=View.GONE
        }else{
            showDefaultCrateAccLayout()
        }
    }

    /**
     * Logs out of the account first, including a Google sign-out when a Google account is
     * remembered, then ends an unexpired Facebook session.
     */
    private fun onLogoutClick(view:View){
        performLogout()
        (AccessToken.getCurrentAccessToken())?.let {
            if(!it.isExpired)
                LoginManager.getInstance().logOut()
        }
    }

    /**
     * Turns the form into the reset form. Only the email field stays visible, the button gets the
     * reset label that onSubmitClick checks for, forgot-password is hidden and the toggle offers
     * sign-in. The privacy line and isFromLogin are left as they were.
     */
    @SuppressLint("SetTextI18n")
    private fun showResetPasswordForm(view: View) {

        //Change UI to reset form by making visible & invisible some layouts
        clearAllEditors()
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text =
            context?.resources?.getString(R.string.reset_pwd_text)
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility = View.GONE

        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text =
            context?.resources?.getString(R.string.already_have_an_acc_login_text)
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).append(" ")
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn)
            .append(getSignInSpannableString(fragmentView.context.resources.getString(R.string.signin_text)))
    }


    /**
     * isFromFBLogin is cleared so the shared Facebook callback treats the coming result as a link.
     * The branch follows the label: the link text starts Facebook login. Anything else unlinks the
     * stored id, or an empty string when none is stored, and ends the Facebook session.
     */
    private fun onLinkFacebookClick(view: View) {
        isFromFBLogin =
            false;
        if (fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text ==
            fragmentView.context.resources.getString(R.string.link_with_fb_account)
        ) {
            // Link user account with Facebook account
            LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("email", "public_profile")
            )

        } else {
            val fbId = userPrefsHelper.getUserAccount()?.facebookId ?: ""
            viewModel.doUnLinkWithFbAccount(fbId, facebookIdLiveData)
            LoginManager.getInstance().logOut()
        }
    }

    /**
     * With a remembered Google account, it signs out of Google and, when that task completes,
     * revokes access and asks the server to log out; revokeAccess is not awaited. Without one, the
     * server logout starts at once. Both paths end in logoutResponseObserver.
     */
    private fun performLogout() {
        val googleSignInClient = GoogleSignIn.getLastSignedInAccount(fragmentView.context)

        if (googleSignInClient != null) {
            //Handling google login
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(fragmentView.context.resources.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()


            val googleClient = GoogleSignIn.getClient(appCompatActivity, gso)
            googleClient.signOut().addOnCompleteListener {
                googleClient.revokeAccess()
                viewModel.doLogout()
            }

        } else {
            viewModel.doLogout()
        }
    }

    /**
     * Empties the four fields; their error markers are set separately by checkInputLayoutErrors
     * and the form builders.
     */
    private fun clearAllEditors() {
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).setText("")
    }


    /**
     * Sets or clears an error on each field from the given values: an empty or invalid email, and
     * any empty password or name, is flagged. Callers pass " " for a field they want left clear,
     * since a space is not empty.
     */
    private fun checkInputLayoutErrors(
        email: String,
        password: String,
        firstName: String,
        lastName: String
    ) {

        val emailText = fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText)
        emailText.error = if (email.isEmpty() || !AppUtils.isValidEmail(email)) {
            "Please enter valid Email"
        } else {
            null
        }

        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).setError(
            if (password.isEmpty()) {
                "Please enter password"
            } else {
                null
            }
        )

        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).setError(
            if (firstName.isEmpty()) {
                "Please enter first name"
            } else {
                null
            }
        )

        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).setError(
            if (lastName.isEmpty()) {
                "Please enter last name"
            } else {
                null
            }
        )
    }
}
