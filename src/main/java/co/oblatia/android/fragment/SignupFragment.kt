/*
 * Runs an email/password account-creation screen with a restore-purchase path and links to the
 * terms, privacy policy and FAQ pages. The create button checks the input and calls
 * AccountFragViewModel.createAccount. loginResponseObserver handles each result; on HTTP 200,
 * processResponse stores the account and launches UserCreationDetailsActivity for a result, and
 * onActivityResult then chooses the next screen. Restore purchase goes straight to
 * doRestorePurchase when the billing client is connected; otherwise it shows a Play Store dialog
 * whose retry button rebuilds the billing manager and waits on loadSkuLiveData. The shared
 * isConnected flag, fed by the network observer, gates the create button, restore, the FAQ link
 * and the terms and privacy links.
 */
package co.oblatia.android.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.activity.LoaderActivity
import co.oblatia.android.activity.UserCreationDetailsActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.BookViewModel

import com.android.billingclient.api.Purchase

import timber.log.Timber

/**
 * Account creation screen: email/password signup, restore purchase,
 * and links to the terms, privacy policy and subscription FAQ pages.
 */
class SignupFragment() : Fragment() {
    /**
     * Singleton prefs helper taken from the view's context in onCreateView; processResponse and
     * onResume read and write the stored account through it.
     */
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var bookViewModel: BookViewModel
    /**
     * Holds the email-based check in processResponse but is then set to true unconditionally on
     * that same path.
     */
    private var isUserLoggedIn: Boolean = false
    private lateinit var fragmentView: View
    /**
     * Created by showLoadingDialog and only dismissed through it, so it is null until the first
     * loading state is shown.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Inflated once and reused by every loading dialog; showLoadingDialog detaches it from its old
     * parent before each reuse.
     */
    private var loadingView: View? = null
    /**
     * Inflated in onCreateView; showLoginPlayStoreDialog may swap in a fresh inflation, so
     * listeners must be attached after that call.
     */
    private lateinit var playStoreDialogView: View
    private var playStoreLoginDialog: AlertDialog? = null
    /**
     * Starts false, so the guarded actions show the no-internet toast until networkLiveData
     * delivers true.
     */
    var isConnected = false
    /**
     * Read from the "isLoginFromAccountActivity" argument; getBoolean returns false when the key
     * is missing, as with the empty Bundle from newInstance.
     */
    var isLoginFromAccountActivity: Boolean = false
    /**
     * Set to IRBillingManager.SKU_YEARLY_ID when a non-reset account response is processed.
     */
    var selectedPlanId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    /**
     * Inflates the views, sets up the view models and observers and prepares the UI.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_signup, container, false)
        // Inflated without attaching to the container so it can be set as the content view of an
        // AlertDialog later.
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        // ViewModelProvider(this) scopes both view models to this fragment rather than to the host
        // activity.
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // added again on the next onCreateView.
        viewModel.loginResponse.observe(viewLifecycleOwner, loginResponseObserver)
        playStoreDialogView =
            layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        // LiveData passes its latest value to a new observer, so isConnected is refreshed straight
        // away if the helper already holds a status.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
        setOnClickListeners()
        setPrivacyPolicyLinkifyText()
        showDefaultLayoutInputs()
        setImagesBitmap()
        // Arguments are read last; nothing above depends on isLoginFromAccountActivity, which is
        // used only once processResponse runs.
        arguments?.let {
            isLoginFromAccountActivity = it.getBoolean("isLoginFromAccountActivity")
        }
        return fragmentView
    }

    override fun onHiddenChanged(hidden: Boolean) {

        super.onHiddenChanged(hidden)
    }

    /**
     * observer for network status for this fragment
     */
    private val networkObserver = Observer<Boolean> {
        // Every false emission shows the toast again, not just the first one.
        isConnected = it
        if (!isConnected) {
            toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
        }
    }

    /**
     * Leaves the signup flow and opens the loader screen when a user is already logged in.
     */
    override fun onResume() {
        super.onResume()
        // A non-empty stored email sends the user to LoaderActivity. popBackStack(null,
        // POP_BACK_STACK_INCLUSIVE) then clears every back-stack entry of the host activity, not
        // just this fragment's.
        if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
            fragmentView.context.apply {
                Intent(this, LoaderActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(this, null)
                }
            }
            activity?.supportFragmentManager?.popBackStack(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    /**
     * Sets click listeners for the views in this fragment
     */
    fun setOnClickListeners() {
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).setOnClickListener {
            // Checks run in order: network, then empty fields, then email format, then password
            // length. The first one that fails stops the click.
            HapticFeedbackUtil.vibrate(requireContext(),144)
            if (!isConnected) {
                context?.let {
                    toast(it, resources.getString(R.string.no_internet_taost_message))
                }
                return@setOnClickListener
            }
            val btnTitleName =
                fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text.toString()
            val email =
                fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).text.toString()
                    .trim()
            val password =
                fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString()
                    .trim()
            if (email.isNotEmpty() && password.isNotEmpty()) {
                // An invalid email wipes both fields, but a short password keeps them so the user
                // can correct it.
                if (!AppUtils.isValidEmail(email)) {
                    fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error =
                        "Please enter valid Email"
                    clearAllEditors()
                    return@setOnClickListener
                }
                // Length is counted after trimming; for example, "abc12345" passes with 8, but "
                // abc1234 " trims to 7 and is rejected.
                if (password.length < 8) {
                    fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error =
                        "Please enter minimum 8 characters"
                    return@setOnClickListener
                }
                // The account is only created while the button shows the
                // create_account_latest_btn_text string; during a request it reads "Creating
                // Account..." and is also unclickable.
                if (btnTitleName == context?.getResources()
                        ?.getString(R.string.create_account_latest_btn_text)
                ) {
                    // Both values passed validation here, so this call clears any stale errors on
                    // both fields.
                    checkInputLayoutErrors(email, password)
                    viewModel.createAccount("", "", email, password)
                    AppUtils.hideSoftKeyBoard(fragmentView.context,
                        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText))
                }
            } else {
                // Reached when either field is empty; it sets the error only on the field that is
                // empty or invalid.
                checkInputLayoutErrors(email, password)
            }
        }
        // LoginFragment is added on top and this fragment is hidden in one back-stack transaction,
        // so popping it shows this screen again with its state intact.
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtnLatest).setOnClickListener {
            clearAllEditors()
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.let {
                it.add(
                    R.id.flFragment,
                    LoginFragment(),
                    null
                )
                it.addToBackStack(null)
                it.hide(this)
                it.commit()
            }
        }
        // Pops only the top back-stack entry of the host activity.
        fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }
        fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchaseBeforeSignup).setOnClickListener {
            if (isConnected) {
                // Without a connected billing client, the user is first asked to sign in to the
                // Play Store; the dialog's retry button leads back to doRestorePurchase.
                if (SessionManagerHelper.getInstance().isBillingClientConnectionDone)
                    doRestorePurchase()
                else {
                    showLoginPlayStoreDialog()
                    // Must run after showLoginPlayStoreDialog, because that call may replace
                    // playStoreDialogView and the listeners must go on the view that is shown.
                    playStoreIconClickable()
                }
            } else {
                toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
            }
        }
        fragmentView.findViewById<AppCompatTextView>(R.id.subscriptionFAQSignup)
            .setOnClickListener {
                if (isConnected) openSubscriptionFAQPage() else toast(
                    fragmentView.context,
                    resources.getString(R.string.no_internet_taost_message)
                )
            }
    }

    /**
     * set error on email & password input editTexts if values are missing or invalid
     * @param email String
     * @param password String
     */
    private fun checkInputLayoutErrors(email: String, password: String) {
        // The email error is set when the email is empty or fails AppUtils.isValidEmail. The
        // password error is set only when the password is empty, because length is checked in the
        // click handler.
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error =
            if (email.isEmpty() || !AppUtils.isValidEmail(email)) "Please enter valid Email" else null
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error =
            if (password.isEmpty()) "Please enter password" else null
    }

    /**
     * clear all editors
     */
    private fun clearAllEditors() {
        // Setting empty text leaves any error already set on either field in place.
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")
    }

    /**
     * Observe for login response
     */
    private val loginResponseObserver =
        Observer<HashMap<String, IRNetworkResult>> { networkResultMap ->

            for (key in networkResultMap.keys) {
                // Each emission walks every key in the map, and processResponse treats each key as
                // an AccountAction name. The else branch covers a missing value for a key.
                when (val result = networkResultMap[key]) {
                    is IRNetworkResult.Requesting -> {
                        setDrawableLoadingForButton(true)
                    }
                    is IRNetworkResult.Success -> {
                        Log.e("loginresponse", "login response $result")
                        setDrawableLoadingForButton(false)
                        // The loading dialog is dismissed only if one is showing, because the
                        // account call itself only switches the button into its loading state.
                        if (loadingDialog?.isShowing == true)
                            showLoadingDialog(false)
                        AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)
                        if (result.response.code() == 200) {
                            processResponse(key, result.response.body() as? UserAccount)
                        } else {
                            // A non-200 code with no entry in NetworkConstants.errorCodesMap falls
                            // back to the generic oops text, so errorMessage is non-null when it
                            // is shown.
                            var errorMessage =
                                NetworkConstants.errorCodesMap[result.response.code()]
                            if (errorMessage == null) errorMessage =
                                fragmentView.context.resources.getString(R.string.oops_error_text)
                            showDialogInFragment(
                                AppUtils.getAlertDialog(
                                    fragmentView.context,
                                    errorMessage!!
                                )
                            )
                        }
                        (fragmentView.context.applicationContext as OblatiaApp).setFilterStatus(
                            false
                        )
                    }
                    is IRNetworkResult.Failure -> {
                        Log.e("loginresponse", "login response $result")
                        Timber.d("Something went wrong..." + result.errorMessage)
                        setDrawableLoadingForButton(false)
                        showLoadingDialog(false)
                        // Passing single spaces makes the password count as non-empty, so its
                        // error is cleared; the email error depends on how AppUtils.isValidEmail
                        // judges a blank string.
                        checkInputLayoutErrors(" ", " ")
                    }
                    else -> {}
                }
            }
        }

    /**
     * set loader state based on API call.
     */
    private fun setDrawableLoadingForButton(isLoading: Boolean) {
        val signInBtn = fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg)
        if (isLoading) {
            signInBtn.setText("Creating Account...")
            // Making the button unclickable during a request stops a second createAccount call
            // from the same screen.
            signInBtn.setClickable(false)
        } else {
            // Restores the literal label; the click handler compares the label against the
            // create_account_latest_btn_text resource.
            signInBtn.setText("Create Account")
            signInBtn.setClickable(true)
        }
    }

    /**
     * Check if app is in foreground,
     * if yes - then show the loading dialog
     *
     * @param isShow - Boolean for showing the dialog
     */
    private fun showLoadingDialog(isShow: Boolean) {
        // A show request while the fragment is not visible falls through to the else branch. It
        // dismisses any dialog that is already showing and shows nothing new.
        if (isShow && isVisible) {
            // A View can have only one parent, so the reused loadingView is detached from the
            // previous dialog before a new one takes it.
            if (loadingView!!.parent != null) {
                (loadingView!!.parent as ViewGroup).removeView(loadingView!!)
            }
            if (isVisible) {
                val builder: AlertDialog.Builder? =
                    AppUtils.getLoadingAlertDialog(fragmentView.context, loadingView!!)
                // A new dialog is built on each show, and the field keeps only the latest one for
                // later dismissal.
                loadingDialog = builder?.show()
            }
        } else {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Pass dialog to be shown ONLY when app is in foreground.
     *
     * @param builder - Alert dialog
     */
    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        // isVisible is false while LoginFragment has hidden this fragment or the view is detached,
        // and in that case the builder is simply dropped.
        if (isVisible) {
            builder?.let { alertDialog ->
                alertDialog.show()
            }
        }
    }

    /**
     * set up the privacy policy & terms text links.
     */
    fun setPrivacyPolicyLinkifyText() {
        val termsText = fragmentView.context.resources.getString(R.string.terms_text)
        // The terms link needs the network flag; it passes the intent to SignupTermsExtras and
        // starts IRWebViewActivity from the view's context.
        val termsSpan = AppUtils.makeLinkSpan(termsText, object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (isConnected) {
                    fragmentView.context.apply {
                        Intent(this, IRWebViewActivity::class.java).apply {
                            SignupTermsExtras(this)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(this, null)
                        }
                    }
                } else {
                    toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
                }
            }
        })

        val privacyPolicyText =
            fragmentView.context.resources.getString(R.string.privacy_policy_text)
        val privacyPolicySpan = AppUtils.makeLinkSpan(privacyPolicyText, object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (isConnected) {
                    // Unlike the terms link, this one does nothing once the fragment has no
                    // context.
                    context?.let { ctx ->
                        Intent(ctx, IRWebViewActivity::class.java).apply {
                            SignupPrivacyPolicyExtras(this)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            ctx.startActivity(this, null)
                        }
                    }
                } else {
                    toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
                }
            }
        })

        // The resulting text reads prefix, space, terms link, " and ", privacy link, with each
        // link kept as its own ClickableSpan.
        fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacyPolicy).text =
            TextUtils.concat(
                fragmentView.context.resources.getString(R.string.create_your_account_privacy_policy_text),
                " ",
                termsSpan,
                " and ",
                privacyPolicySpan
            )
        BetterLinkMovementMethod.linkify(
            Linkify.ALL,
            fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacyPolicy)
        )
    }

    /**
     * show default inputs
     */
    fun showDefaultLayoutInputs() {
        // A tab separates the prompt from the clickable login word appended after it.
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtnLatest).apply {
            text = this@SignupFragment.context?.resources?.getString(R.string.already_have_an_acc_login_text) + "\t"
            append(getSignInSpannableString(fragmentView.context.resources.getString(R.string.login_text)))
        }
    }

    /**
     * Clickable span
     *
     * @param text - Span text
     */
    private fun getSignInSpannableString(text: CharSequence): SpannableString {
        // The span only forwards to the toggle view's click listener, so tapping the word runs the
        // same LoginFragment transaction as tapping the view.
        val signInClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtnLatest)
                    .callOnClick()
            }
        }
        val sp = AppUtils.makeLinkSpan(text, signInClickableSpan)
        // The colour span covers the whole text from 0 to text.length, with flags 0.
        sp.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    fragmentView.context,
                    R.color.login_text_color
                )
            ), 0, text.length, 0
        )
        return sp
    }

    /**
     * processResponse
     * @param actionType String
     * @param response UserAccount
     */
    private fun processResponse(actionType: String, response: UserAccount?) {
        // A reset-password result only shows the message mapped to code 204, or the oops text; the
        // account is not stored on this path.
        if (actionType == AccountFragViewModel.AccountAction.RESET_PASSWORD.name) {
            viewModel.saveInPrefsAndLogAnalyticsEvents(actionType)
            showDialogInFragment(
                AppUtils.getAlertDialog(
                    fragmentView.context,
                    NetworkConstants.errorCodesMap[204]
                        ?: fragmentView.context.resources.getString(R.string.oops_error_text)
                )
            )
        } else {
            userPrefsHelper.updateUserAccountInPrefs(response)
            // Library data is written to the database only when the response and its library are
            // non-null.
            response?.library?.let { bookViewModel.updateLibraryDataInDB(it) }
            userPrefsHelper.clearTimeStamData()
            viewModel.updateUidToServer()
            viewModel.requestForSyncBooksAndCards()
            selectedPlanId = IRBillingManager.SKU_YEARLY_ID
            showLoadingDialog(false)

            isUserLoggedIn = userPrefsHelper.emailFromAccount.isNotEmpty()
            if (isUserLoggedIn) {
                // A missing account or expirationAndroid counts as 0L, so the restore check runs
                // only for a positive expiration value.
                if ((userPrefsHelper.userAccount?.expirationAndroid ?: 0L) > 0) {

                    // This registration uses the fragment itself as lifecycle owner, and request 3
                    // routes the fetched purchase to checkPlaystoreSubscriptionValidation in
                    // purchaseRestoreLiveDataObserver.
                    IRBillingManager.getInstance(fragmentView.context)
                        .purchaseRestoreLiveData.observe(
                            this,
                            purchaseRestoreLiveDataObserver
                        );
                    IRBillingManager.getInstance(
                        fragmentView.context
                    ).getPurchaseForRestoreAnyThread(3)
                }
            }

            isUserLoggedIn = true
            viewModel.setUserPropertiesForAnalytics(response)
            // The result comes back with request code TO_CHECK_ISLOGIN_SUCCESS, which
            // onActivityResult uses to pick the next screen.
            startActivityForResult(
                Intent(
                    fragmentView.context,
                    UserCreationDetailsActivity::class.java
                ), TO_CHECK_ISLOGIN_SUCCESS
            )
            if (isLoginFromAccountActivity){
                SessionManagerHelper.getInstance().isLoginFromCardCreation = true
            }

            // signInFromCardsFollowing is posted only when both session flags are set; postValue
            // delivers it asynchronously on the main thread.
            if(SessionManagerHelper.getInstance().isLoginFromCardCreation && SessionManagerHelper.getInstance().isLoginFromCardsFragment){
                SessionManagerHelper.getInstance().signInFromCardsFollowing.postValue(true)

            }
            // Direct assignment uses setValue, which requires the main thread; LiveData observers
            // are called on that thread.
            SessionManagerHelper.getInstance().inCompleteFiled.value =
                true
        }
        // Runs for every action, so a reset-password result reaches this call a second time after
        // the call at the top.
        viewModel.saveInPrefsAndLogAnalyticsEvents(actionType)
    }

    /**
     * Request code shared by startActivityForResult in processResponse and the check in
     * onActivityResult.
     */
    private val TO_CHECK_ISLOGIN_SUCCESS = 101
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves this screen unchanged.
        if (requestCode == TO_CHECK_ISLOGIN_SUCCESS && resultCode == Activity.RESULT_OK) {
            if (activity is BottomNavigationActivity) {
                var selectedPosition = 0
                // The experiment variant chooses the tab: variants 0 and 1 open position 1,
                // variant 2 opens position 5, and any other value keeps 0.
                when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                    0, 1 -> selectedPosition = 1
                    2 -> selectedPosition = 5
                }

                context?.apply {
                    Intent(this, BottomNavigationActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("fragment_id", selectedPosition)
                        startActivity(this, null)
                    }
                }
                // The current host is finished after a fresh BottomNavigationActivity has been
                // started with the chosen tab.
                activity?.finish()
            }

            if (activity is AccountActivity) {
                var selectedPosition = 0
                // When the login began from card creation, the host just finishes and the previous
                // screen is shown again.
                if (SessionManagerHelper.getInstance().isLoginFromCardCreation) {
                    activity?.finish()
                } else {
                    when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                        0, 1 -> selectedPosition = 1
                        2 -> selectedPosition = 5
                    }
                    context?.apply {
                        Intent(this, BottomNavigationActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("fragment_id", selectedPosition)
                            startActivity(this, null)
                        }
                    }

                }
                // Runs in both branches, so the card-creation path calls finish twice.
                activity?.finish()
            }
        }
    }

    private fun doRestorePurchase() {
        AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
        // Observing before the request ensures the emission for key 0 reaches
        // purchaseRestoreLiveDataObserver.
        IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        // Request 0 asks for the purchase to restore; purchaseRestoreLiveDataObserver handles it
        // under map key 0.
        IRBillingManager.getInstance(fragmentView.context).getPurchaseForRestoreAnyThread(0)
    }


    /**
     * observes the purchases fetched from the billing client.
     * Key 0 carries the purchase to restore, key 3 the purchase to validate with the play store.
     */
    private val purchaseRestoreLiveDataObserver =
        Observer<HashMap<Int, Purchase?>> { liveDataHash ->
            if (liveDataHash.containsKey(0)) {

                // A null purchase under key 0 means nothing was found to restore; the error dialog
                // appears only while the fragment is visible.
                if (liveDataHash[0] == null) {
                    if (isVisible) {
                        AppUtils.getAlertDialog(
                            fragmentView.context,
                            fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                        ).show()
                    }
                } else {
                    val purchase = liveDataHash[0]
                    purchase?.let { execPurchase ->
                        if (IRBillingManager.getInstance(
                                fragmentView.context
                            ).isValidPurchaseAvailable(
                                execPurchase
                            )
                        ) {
                            // The server result arrives through restorePurchaseLiveData and is
                            // handled by restoreLiveDataObserver.
                            viewModel.restorePurchaseLiveData.observe(
                                viewLifecycleOwner,
                                restoreLiveDataObserver
                            )
                            val purchaseToken = execPurchase.purchaseToken
                            // Only the first product id of the purchase is sent to the server.
                            val skuId = execPurchase.products[0]
                            viewModel.restorePurchase(execPurchase, purchaseToken, skuId)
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
                // removeObservers(this) detaches observers registered with the fragment itself as
                // owner, as in processResponse, but not those bound to viewLifecycleOwner.
                IRBillingManager.getInstance(
                    fragmentView.context
                ).purchaseRestoreLiveData.removeObservers(this)
            } else if (liveDataHash.containsKey(3)) {
                val purchase = liveDataHash[3]

                // A null purchase under key 3 is ignored with no message.
                purchase?.let {
                    viewModel.checkPlaystoreSubscriptionValidation(it)
                }
            }
        }

    /**
     * observe restore purchase live data here.
     */
    private val restoreLiveDataObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                // The message is set on the shared loadingView before the dialog is built, so the
                // new dialog shows the restore text.
                loadingView?.findViewById<AppCompatTextView>(R.id.loadingMessage)?.text =
                    fragmentView.context.resources.getString(R.string.restoring_purchase_loading_text)
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {

                if (it.response.code() == 200) {
                    // The cast yields null for any other body type, and that null is what
                    // saveRequiredUserDetails receives.
                    val response = it.response.body() as? PurchaseValidationResponse
                    viewModel.saveRequiredUserDetails(response)
                    showLoadingDialog(false)
                    showDialogInFragment(
                        AppUtils.getAlertDialogWithTitle(
                            fragmentView.context, fragmentView.context.resources.getString(
                                R.string.purchase_restored
                            ),
                            fragmentView.context.resources.getString(R.string.purchase_restored_message)
                        )
                    )
                } else {
                    // A non-200 restore is only logged to analytics and the loader closed; the
                    // user sees no message.
                    AnalyticsUtils.logRestorePurchaseFailedEvent(
                        fragmentView.context,
                        it.response.code(),
                        it.response.message()
                    )
                    showLoadingDialog(false)
                }
            }
            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
                Toast.makeText(fragmentView.context, it.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * show play store login dialog:
     */
    private fun showLoginPlayStoreDialog() {
        val builder = AlertDialog.Builder(fragmentView.context)
        // A view still attached from an earlier dialog is detached and reused; otherwise a fresh
        // copy is inflated.
        if (playStoreDialogView.parent != null) {
            (playStoreDialogView.parent as ViewGroup).removeView(playStoreDialogView)
        } else {
            playStoreDialogView =
                layoutInflater.inflate(
                    R.layout.personalized_dialog_play_store_login,
                    null,
                    false
                )
        }
        builder.setView(playStoreDialogView)
        // A new dialog is built on every call and replaces the reference used by the skip and
        // retry buttons.
        playStoreLoginDialog = builder.create()
        showDefaultLayoutInputsDialog()
        // The dialog is shown only when the root of the dialog layout is visible.
        if (playStoreDialogView.visibility == View.VISIBLE) {
            playStoreLoginDialog?.show()
        }
    }

    /**
     * set clickable for play store icon:
     */
    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store).setSingleOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(),143)
            // Asks the package manager for the Play Store's launch intent; a null result means it
            // cannot be launched, and a toast is shown instead.
            val launchIntent =
                fragmentView.context.packageManager.getLaunchIntentForPackage("com.android.vending")
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else {
                Toast.makeText(
                    fragmentView.context,
                    "There is no play store app available",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
            .setSingleOnClickListener {
                // hide keeps the dialog object alive, so the loadSkuLiveData observer can still
                // call hide on it later.
                playStoreLoginDialog?.hide()
            }
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).setSingleOnClickListener {
            // Observing first ensures the completion signal from rebuilding the billing manager
            // reaches loadSkuLiveData.
            SessionManagerHelper.getInstance().loadSkuLiveData.observe(
                viewLifecycleOwner,
                loadSkuLiveData
            )
            // The existing billing manager is cleared before getInstance is called again with the
            // extra true argument.
            IRBillingManager.getInstance(fragmentView.context).clear()
            IRBillingManager.getInstance(fragmentView.context, true)
        }
    }

    /**
     * observe for load sku live data
     */
    private val loadSkuLiveData = Observer<Boolean> { isLoadSkuDone ->
        if (isLoadSkuDone) {
            // A finished SKU load with the billing client still unconnected closes the dialog and
            // stops observing, with no restore attempt.
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                playStoreLoginDialog?.hide()
                // removeObservers(this) targets observers owned by the fragment, while the retry
                // button registers with viewLifecycleOwner.
                SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this)

            } else {
                playStoreLoginDialog?.hide()
                // A connected billing client moves straight on to the restore request.
                doRestorePurchase()
            }
        }

    }

    /**
     * display default inputs for play store login inside the dialog box.
     */
    fun showDefaultLayoutInputsDialog() {
        // Uses the same pattern as the login toggle: the prompt, a tab, then the retry link.
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).apply {
            text = this@SignupFragment.context?.resources?.getString(R.string.already_signed_in) + "\t"
            append(getSignInSpannableStringDialog(fragmentView.context.resources.getString(R.string.retry)))
        }
    }

    /**
     * get the spannable string for text view inside the play store dialog.
     * @param text CharSequence
     * @return SpannableString
     */
    private fun getSignInSpannableStringDialog(text: CharSequence): SpannableString {
        val signInClickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

            // The span calls retry_login's own click listener, so tapping the word behaves like
            // the retry button.
            override fun onClick(widget: View) {
                playStoreDialogView.findViewById<TextView>(R.id.retry_login)
                    .callOnClick()
            }
        }
        val sp = AppUtils.makeLinkSpan(text, signInClickableSpan)
        // Colours the whole retry word with login_text_color, the same colour as the login link.
        sp.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    fragmentView.context,
                    R.color.login_text_color
                )
            ), 0, text.length, 0
        )
        return sp
    }

    private fun setImagesBitmap() {
        // The same drawable is used as the placeholder, so the image slot is filled while Glide
        // loads.
        GlideApp.with(fragmentView.context)
            .load(R.drawable.time_large)
            .placeholder(R.drawable.time_large)
            .into(fragmentView.findViewById<AppCompatImageView>(R.id.appCompatImageView3))
    }

    /**
     * slideAnimations:
     * used to display animation on the views in this fragment.
     */
    fun slideAnimations() {
        // onCreateView does not call this; it needs fragmentView to be set, because reading a
        // lateinit field before that throws.
        AnimationUtils.loadAnimation(fragmentView.context, R.anim.slide_up).also {
            fragmentView.findViewById<AppCompatTextView>(R.id.signup_header).startAnimation(it)
        }
        AnimationUtils.loadAnimation(fragmentView.context, R.anim.slide_left).also {
            fragmentView.findViewById<LinearLayout>(R.id.ll_fieldsHeader).startAnimation(it)
        }
        AnimationUtils.loadAnimation(fragmentView.context, R.anim.rotate).also {
            fragmentView.findViewById<AppCompatImageView>(R.id.appCompatImageView3)
                .startAnimation(it)
        }
    }

    /**
     * companion object to create instance of this fragment.
     */
    companion object {

        /**
         * The empty Bundle makes arguments non-null, so isLoginFromAccountActivity stays false
         * unless a caller adds the key.
         */
        @JvmStatic
        fun newInstance() =
            SignupFragment().apply {
                arguments = Bundle()
            }
    }

    private fun openSubscriptionFAQPage() {
        // Does nothing when the fragment has no context; the intent is passed to
        // SignupSubscriptionFaqExtras before IRWebViewActivity starts.
        context?.apply {
            Intent(this, IRWebViewActivity::class.java).apply {
                SignupSubscriptionFaqExtras(this)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(this, null)
            }
        }
    }
}
