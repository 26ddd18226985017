/*
 * Drives an email-and-password login screen plus a restore-purchase flow that can run before
 * login. A tap on the login button validates the fields and calls AccountFragViewModel.doLogin.
 * Results arrive in loginResponseObserver, which updates the button and loading dialog and, on
 * HTTP 200, hands the account to processResponse to store it, start sync work, optionally check
 * the Play Store subscription and navigate to a tab. A restore tap either opens a Play Store
 * sign-in dialog, whose retry link re-creates IRBillingManager and waits on loadSkuLiveData, or
 * goes straight to doRestorePurchase. fragmentView, set in onCreateView, is shared by every
 * handler, and isConnected gates the network actions.
 */
package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.ForgotPasswordActivity
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel

import com.android.billingclient.api.Purchase

import java.net.HttpURLConnection
import java.util.HashMap

import timber.log.Timber

class LoginFragment : Fragment() {
    /**
     * Set to IRBillingManager.SKU_YEARLY_ID by processResponse after a successful non-reset login
     * and stays empty until then.
     */
    var selectedPlanId = ""


    /**
     * Root of the inflated layout. Every handler looks up its widgets through it, so it must be
     * assigned in onCreateView before setOnClickListeners or any observer runs.
     */
    private lateinit var fragmentView : View
    /**
     * Content view reused by each loading dialog. showLoadingDialog detaches it from any earlier
     * dialog, and restoreLiveDataObserver rewrites its message text.
     */
    private lateinit var loadingView : View
    /**
     * Written only in processResponse: first from whether the saved account has an email, then set
     * to true.
     */
    private  var isUserLoggedIn = false
    private lateinit var userPrefsHelper:UserAccountPrefsHelper
    /**
     * Dialog built around loadingView, or null before the first show. It is only dismissed here
     * and is never reset to null.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Built anew on each showLoginPlayStoreDialog call and closed with hide() by the skip link and
     * the loadSkuLiveData observer.
     */
    private  var playStoreLoginDialog: AlertDialog? = null
    /**
     * Mirrors SessionManagerHelper.networkLiveData. It starts false, so until the first emission
     * every connected-only action shows the no-internet toast.
     */
    var isConnected: Boolean = false
    /**
     * Content of the Play Store sign-in dialog. showLoginPlayStoreDialog may swap it for a fresh
     * inflation, so its click listeners must be set after that call.
     */
    private lateinit var playStoreDialogView: View
    private lateinit var commonProfileViewModel: CommonProfileViewModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    private lateinit var bookViewModel: BookViewModel
    private lateinit var viewModel: AccountFragViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        val rootView:View =  inflater.inflate(
                R.layout.fragment_login,
                container,
                false
        )
        fragmentView = rootView
        // The container is used only for layout params here; the view is later shown inside an
        // AlertDialog, not in this hierarchy.
        loadingView = inflater.inflate(
                R.layout.loading_dialog_layout,
                container,
                false
        )
        // Both view models are scoped to this fragment through ViewModelProvider(this), so they
        // survive configuration changes for as long as the fragment lives.
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java!!)
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        playStoreDialogView = layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Bound to the view lifecycle, so login results stop arriving once the view is destroyed.
        // The observer property already exists because property initializers run at construction.
        viewModel.loginResponse.observe(viewLifecycleOwner, loginResponseObserver)
        // LiveData delivers its latest value once the view is started, so an offline device shows
        // the toast right after the screen appears, and again on each later false.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner) {
            isConnected = it
            if(!isConnected){
                toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
            }
        }
        commonProfileViewModel = ViewModelProvider(this)[CommonProfileViewModel::class.java]
        // Must follow the assignment of fragmentView, which every listener reads.
        setOnClickListeners()
        return rootView
    }




    /**
     * Wires the login, FAQ, forgot-password, back and restore controls. Each lookup goes through
     * the lateinit fragmentView, so calling this before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    fun setOnClickListeners(){

        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).setOnClickListener {
            // Vibrates on every tap before the connectivity check, so an offline tap still gives
            // feedback.
            HapticFeedbackUtil.vibrate(requireContext(), MILLI_SECONDS)
            if (isConnected) {

                // Both fields are trimmed, so input made only of spaces counts as empty.
                val email = fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).editableText.toString().trim()
                val password = fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).editableText.toString().trim()

                        // There are three outcomes. If both fields are filled and the email is
                        // valid, the login is sent. If both are filled but the email is bad, the
                        // email field is marked and both fields are wiped. If any field is empty,
                        // only error marks are set. Example: a valid email with an empty password
                        // clears the email error and sets the password error.
                        if (email.isNotEmpty() && password.isNotEmpty()) {
                            if (AppUtils.isValidEmail(email)) {
                                // With valid input this clears both error marks left from an
                                // earlier attempt.
                                checkInputLayoutErrors(email, password)
                                // The result comes back through loginResponseObserver, which first
                                // sees Requesting and switches the button to its busy state.
                                viewModel.doLogin(email, password)
                                AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView.findViewById(R.id.emailEditText))
                            } else {
                                fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error = "Please enter valid Email"
                                clearAllEditors()
                            }
                        } else {
                            checkInputLayoutErrors(email, password)
                        }

            } else {
                // context is null once the fragment is detached, and then nothing is shown.
                context?.run {
                    toast(this, resources.getString(R.string.no_internet_taost_message))
                }
            }
        }

        fragmentView.findViewById<AppCompatTextView>(R.id.subscriptionFAQLogin).setOnClickListener {
            if (isConnected) {
                openSubscriptionFAQPage()
            } else {
                toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
            }
        }

        // Opens the forgot-password screen whether or not the device is connected.
        fragmentView.findViewById<AppCompatTextView>(R.id.btnforgotPassword).setOnClickListener {
            context?.run {
                val forgotPasswordIntent = Intent(this, ForgotPasswordActivity::class.java)
                forgotPasswordIntent.addFlags(FLAG_ACTIVITY_NEW_TASK)
                startActivity(forgotPasswordIntent, null)
            }
        }

        fragmentView.findViewById<AppCompatImageView>(R.id.backIcon).setOnClickListener{
            activity?.supportFragmentManager?.popBackStack()
        }
        // Restore before login. If the billing client has not connected, the Play Store dialog is
        // shown and its buttons are wired, in that order. Otherwise the purchase lookup starts at
        // once.
        fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchaseBeforeLogin).setOnClickListener {
            if(isConnected) {
                if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                    showLoginPlayStoreDialog()
                    playStoreIconClickable()
                } else {
                    doRestorePurchase()
                }
            } else {
                toast(fragmentView.context, resources.getString(R.string.no_internet_taost_message))
            }
        }
    }


    /**
     * Sets or clears each field's inline error from the given strings. A non-empty email gets an
     * error only when AppUtils.isValidEmail rejects it, and the password gets one only when it is
     * empty.
     */
    private fun checkInputLayoutErrors(email: String, password: String) {

        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error = if (email.isEmpty() || (email.isNotEmpty() && !AppUtils.isValidEmail(email))){
            "Please enter valid Email"
        }
        else{
            null
        }

        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error = if (password.isEmpty()){
            "Please enter password"
        }
        else{
            null
        }
    }

    /**
     * Called after an invalid email so that both fields start empty again.
     */
    private fun clearAllEditors(){

            fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).setText("")
            fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")

    }


    /**
     * Busy state for the login button. true swaps the label to Logging in... and blocks clicks;
     * false restores Login and re-enables clicks. The label changes only when the current text
     * matches the expected one, ignoring case, while clickability toggles in every case.
     */
    private fun setDrawableLoadingForButton(shouldShowDrawable: Boolean){

        if(shouldShowDrawable){
            if ( fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).getText().toString().equals("login", ignoreCase = true)) {
                fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).setText("Logging in...")
            }
            fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).setClickable(false)
        }else{
            if (fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).getText().toString().equals("Logging in...", ignoreCase = true)) {
                fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).setText("Login")
            }
            fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).setClickable(true)
        }
    }

    /**
     * Shows or dismisses the shared loading dialog. Showing is skipped while the fragment is not
     * visible, and dismissing happens only when a dialog is actually on screen.
     */
    private fun showLoadingDialog(shouldShow: Boolean){
        if(shouldShow && isVisible){
            // A View can have only one parent, so loadingView is detached from the previous dialog
            // before a new dialog adds it; adding it while it still has a parent would throw
            // IllegalStateException.
            if (loadingView.parent != null) {
                (loadingView.parent as ViewGroup).removeView(loadingView)
            }
            if (isVisible) {
                val alertBuilder = AppUtils.getLoadingAlertDialog(fragmentView.context, loadingView)
                // Stays null when AppUtils returns no builder.
                loadingDialog = alertBuilder?.show()
            }
        }else{
            if(loadingDialog?.isShowing == true){
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Shows the builder only while the fragment is visible. A null builder or a hidden fragment
     * drops the dialog without any notice.
     */
    private fun showDialogInFragment(alertBuilder: AlertDialog.Builder?) {
        if (isVisible && alertBuilder != null) {
            alertBuilder.show()
        }
    }


    /*handle Login response*/
    private val loginResponseObserver =
            Observer<HashMap<String, IRNetworkResult>> {
                // Each key names the requested action and is passed to processResponse as it is.
                // Every entry in the emitted map is handled on each emission.
                for (key in it.keys) {
                    val value: IRNetworkResult? = it[key]
                    when (value) {
                        is IRNetworkResult.Requesting -> {
                            // For Requesting, only the button's busy state changes; no loading
                            // dialog is opened for login.
                            Log.e("loginresponse","login response $value")
                            setDrawableLoadingForButton(true)
                        }
                        is IRNetworkResult.Success -> {
                            Log.e("loginresponse","login response $value")
                            setDrawableLoadingForButton(false)

                            // Is there a loading dialog? If so, dismiss it
                            if(loadingDialog?.isShowing == true){
                                showLoadingDialog(false)
                            }
                            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)
                            // Only HTTP 200 counts as a login. Any other code inside a Success
                            // result is shown as an error dialog.
                            if (value.response.code() == HttpURLConnection.HTTP_OK) {
                                // The body is cast softly, so a body of another type reaches
                                // processResponse as null.
                                processResponse(key,
                                        value.response.body() as? UserAccount
                                )
                            } else {
                                // A code present in NetworkConstants.errorCodesMap shows its
                                // mapped text, and a missing code falls back to oops_error_text.
                                // Whatever the code, the app's filter status is set to false
                                // afterwards.
                                var message = NetworkConstants.errorCodesMap[value.response.code()]
                                if(message == null) {
                                    message = fragmentView.context.resources.getString(R.string.oops_error_text)
                                }
                                showDialogInFragment(
                                        AppUtils.getAlertDialog(
                                                fragmentView.context,
                                                message!!
                                        )
                                )
                            }
                            (fragmentView.context.applicationContext as OblatiaApp).setFilterStatus(false)
                        }
                        is IRNetworkResult.Failure -> {
                            Log.e("loginresponse","login response $value")
                            Timber.d("Something went wrong...${value.errorMessage}" )
                            // Restores the login button and closes any loading dialog so the user
                            // can try again.
                            setDrawableLoadingForButton(false)
                            // Dismiss the loading dialog if it is showing
                            showLoadingDialog(false)
                            // Single spaces are non-empty, so the password error is cleared. The
                            // email error then depends on how AppUtils.isValidEmail treats a
                            // space.
                            checkInputLayoutErrors(" "," ")
                        }
                        else -> {
                        }
                    }
                }
            }


    /**
     * Shows the progress and outcome of the server-side restore. It is registered in
     * purchaseRestoreLiveDataObserver only after a valid purchase is found.
     */
    private val restoreLiveDataObserver = Observer<IRNetworkResult>{
            it ->
        when(it){
            is IRNetworkResult.Requesting ->{
                // The message is set before the dialog is shown, so the reused loadingView shows
                // restore text rather than whatever an earlier use left in it.
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = fragmentView.context.resources.getString(R.string.restoring_purchase_loading_text)
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success ->{
                if(it.response.code() == HttpURLConnection.HTTP_OK){
                    // A body of another type is passed on as null because of the soft cast.
                    viewModel.saveRequiredUserDetails((it.response.body() as? PurchaseValidationResponse))
                    showLoadingDialog(false)
                    showDialogInFragment(AppUtils.getAlertDialogWithTitle(fragmentView.context, fragmentView.context.resources.getString(R.string.purchase_restored), fragmentView.context.resources.getString(R.string.purchase_restored_message)))
                }else{
                    // A non-200 answer is logged with its code and message, and the only visible
                    // effect is that the loading dialog closes.
                    AnalyticsUtils.logRestorePurchaseFailedEvent(
                            fragmentView.context,
                            it.response.code(),
                            it.response.message()
                    )
                    showLoadingDialog(false)
                }
            }
            is IRNetworkResult.Failure ->{
                showLoadingDialog(false)
                // The error text comes straight from the result and is shown as a short toast.
                Toast.makeText(fragmentView.context, it.errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /* Purchase restore Live Data */
    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase?>> {



        // The key equals the argument passed to getPurchaseForRestoreAnyThread: 0 comes from
        // doRestorePurchase and 3 from processResponse. Key 0 is checked first, so a map holding
        // both keys is handled only as a restore.
        if(it.containsKey(0)){// restore from login case
            // A null purchase means there is nothing to restore. The error dialog appears only
            // while the fragment is visible.
            if(it[0] == null){
                if(isVisible){
                    AppUtils.getAlertDialog(
                            fragmentView.context,
                            fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                    )?.show()
                }
            }else{
                it[0]?.let { it1 ->
                    val isValid = IRBillingManager.getInstance(fragmentView.context)
                            .isValidPurchaseAvailable(it1)
                    if(isValid){
                        // Registered before the request so the Requesting state is seen. LiveData
                        // ignores a repeat registration of the same observer with the same owner.
                        viewModel.restorePurchaseLiveData.observe(viewLifecycleOwner,restoreLiveDataObserver)
                        // The purchase token is sent as the order id, and the purchase's first
                        // product id is sent as the product.
                        val orderId = it1.purchaseToken
                        val productId =  it1.products[0]
                        viewModel.restorePurchase(it1,orderId, productId)
                    }else{
                        if(isVisible){
                            AppUtils.getAlertDialog(
                                    fragmentView.context,
                                    fragmentView.context.resources.getString((R.string.restore_purchase_error_text))
                            )?.show()
                        }
                    }
                }
            }
            // Runs after either key-0 outcome. It removes the observers registered with the
            // fragment itself as owner, such as the one added in processResponse.
            IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.removeObservers(this)
        }else if(it.containsKey(3)){// Fetch current Google Play Store Subscription Status of the user
            // A null purchase under key 3 is ignored. Otherwise the view model validates the
            // current Play Store subscription.
            it[3]?.run {
                viewModel.checkPlaystoreSubscriptionValidation(this)
            }
        }

    }

    /**
     * Reacts to the billing reconnect started by the retry link. On true it hides the Play Store
     * dialog. It then stops observing if the billing client is still not connected, or goes on to
     * doRestorePurchase if it is. false is ignored.
     */
    private val loadSkuLiveData = Observer<Boolean> { loadedSkuDetails ->
        when (loadedSkuDetails) {
            true -> {
                if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                    playStoreLoginDialog?.hide()
                    SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this@LoginFragment)
                } else {
                    playStoreLoginDialog?.hide()
                    doRestorePurchase()
                }
            }
            else -> {}
        }
    }


    /**
     * Starts the key-0 restore. It logs the analytics event, subscribes
     * purchaseRestoreLiveDataObserver, then asks IRBillingManager for the purchase, whose answer
     * arrives under key 0.
     */
    private fun doRestorePurchase(){
        AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
        IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(fragmentView.context).getPurchaseForRestoreAnyThread(0)
    }

    /**
     * Handles an HTTP 200 response for a login-family action. A password reset only shows the
     * result dialog; any other action stores the account, starts sync work and navigates.
     */
    private fun processResponse(
            requestedAction: String,
            resultData: UserAccount?
    ) {
        /**
         * On a password reset nothing is stored in prefs; only the result dialog is shown.
         */
        if (requestedAction.equals(AccountFragViewModel.AccountAction.RESET_PASSWORD.name)) {
            // For a reset this runs here and runs again at the end of the method with the same
            // action.
            viewModel?.saveInPrefsAndLogAnalyticsEvents(requestedAction)
            // The reset message is the text mapped to HTTP 204 in errorCodesMap, or
            // oops_error_text if there is none.
            var message = NetworkConstants.errorCodesMap[HttpURLConnection.HTTP_NO_CONTENT]
            if(message == null) {
                message = fragmentView.context.resources.getString(R.string.oops_error_text)
            }
            showDialogInFragment(
                    AppUtils.getAlertDialog(
                            fragmentView.context,
                            message!!
                    )
            )
        }else {

            // Stored first, because the email and expiration checks below read the account back
            // from userPrefsHelper.
            userPrefsHelper.updateUserAccountInPrefs(resultData)
            userPrefsHelper.updateIsNewLogin(true)
            // Requires a UserAccount body, since resultData is asserted non-null. The library is
            // written to the database only when the account carries one.
            resultData!!.library?.let {
                bookViewModel?.updateLibraryDataInDB(it)
            }

            userPrefsHelper.clearTimeStamData()
            /*
                * 1. Update the Uid to server
           */
            viewModel.updateUidToServer()
            // Server work for the new session: the Uid is pushed just above, then book and card
            // sync is requested.
            viewModel.requestForSyncBooksAndCards()

            selectedPlanId = IRBillingManager.SKU_YEARLY_ID
            /**If loading dialog seen let's close it*/
            showLoadingDialog(false)

            // True when the just-saved account has a non-empty email.
            isUserLoggedIn = userPrefsHelper.emailFromAccount.isNotEmpty()

            // An account whose expirationAndroid is 0 or null skips the check. A positive value
            // asks IRBillingManager for the current purchase under key 3, which
            // purchaseRestoreLiveDataObserver forwards to checkPlaystoreSubscriptionValidation.
            if(isUserLoggedIn && (userPrefsHelper.userAccount?.expirationAndroid ?: 0L) > 0){
                IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(this,purchaseRestoreLiveDataObserver)
                /*Fetch current purchase status and pass it to server for validation*/
                IRBillingManager.getInstance(fragmentView.context).getPurchaseForRestoreAnyThread(3) // Retrieve current Google PlayStore subscription status
            }

            // Set to true regardless of the email check above, which only gated the subscription
            // lookup.
            isUserLoggedIn = true
            viewModel?.setUserPropertiesForAnalytics(resultData)

            // Tab id handed to BottomNavigationActivity. It stays 0 if the experiment variant is
            // not 0, 1 or 2.
            var fragmentId = 0

            // to navigate back to tab view
            if(SessionManagerHelper.getInstance().isLoginFromCardCreation) {
                // A login opened from card creation closes the host activity and refreshes profile
                // data. If the login came from the cards fragment, followers are notified through
                // signInFromCardsFollowing.
                activity?.finish()
                commonProfileViewModel.requestForUserProfileData()
                if (SessionManagerHelper.getInstance().isLoginFromCardsFragment)
                    SessionManagerHelper.getInstance().signInFromCardsFollowing.postValue(true)

            }else {
                // Example: variants 0 and 1 both pick tab 1, and variant 2 picks tab 5.
                when(ExperimentUtils.getExperimentVariantForCardsStandaloneTab()){
                    0 -> {
                        fragmentId = 1
                    }
                    1 -> {
                        fragmentId = 1
                    }
                    2 -> {
                        fragmentId = 5
                    }
                }
                // Inside BottomNavigationActivity the tab is swapped in place and a user-stats
                // refresh is set synchronously. Anywhere else, a new BottomNavigationActivity is
                // started with fragment_id and the current activity is finished.
                if (activity is BottomNavigationActivity) {
                    (activity as BottomNavigationActivity).replaceFragmentUsingTabId(fragmentId)
                    SessionManagerHelper.getInstance().updateUserStats.setValue(true)
                } else {
                    context?.run {
                        val intent = Intent(this, BottomNavigationActivity::class.java).apply {
                            putExtra("fragment_id", fragmentId)
                            // Each flags assignment replaces the previous value, and addFlags then
                            // ORs in NEW_TASK, so the intent ends up with CLEAR_TOP and NEW_TASK.
                            flags = FLAG_ACTIVITY_NEW_TASK
                            flags = FLAG_ACTIVITY_CLEAR_TASK
                            flags = FLAG_ACTIVITY_CLEAR_TOP
                            addFlags(FLAG_ACTIVITY_NEW_TASK)
                        }
                        this.startActivity(intent, null)
                    }
                    activity?.finish()
                }
            }

            // Checked after both navigation branches, so a swipe-like login posts its signal even
            // after the activity is finished.
            if(SessionManagerHelper.getInstance().isLoginFromCardsFragmentSwipe){
                SessionManagerHelper.getInstance().signInFromCardsSwipeLike.postValue(true)
            }

        }
        // Runs for every action, including after the reset dialog.
        viewModel?.saveInPrefsAndLogAnalyticsEvents(requestedAction)
    }

    /**
     * Opens the FAQ page in IRWebViewActivity. Its only caller invokes it when isConnected is
     * true.
     */
    private fun openSubscriptionFAQPage(){
        context?.run{
            val webViewIntentNewSubscription = Intent(this, IRWebViewActivity::class.java).apply {
                this.putExtra("web_url", "https://app.example/faq")
                this.addFlags(FLAG_ACTIVITY_NEW_TASK)
            }
            this.startActivity(webViewIntentNewSubscription, null)
        }


    }

    /**
     * Builds a new dialog around playStoreDialogView on each call. A view that has a parent is
     * detached from the old dialog. A view with no parent, including the copy inflated in
     * onCreateView on the first call, is replaced by a fresh inflation, which drops any listeners
     * set on the old copy.
     */
    private fun showLoginPlayStoreDialog() {
        val builder = AlertDialog.Builder(fragmentView.context)
        playStoreDialogView.parent.let {
            if (it != null) {
                val parentView = it as ViewGroup
                parentView.removeView(playStoreDialogView)
            } else playStoreDialogView = layoutInflater.inflate(
                R.layout.personalized_dialog_play_store_login, null, false
            )
        }
        builder.setView(playStoreDialogView)
        playStoreLoginDialog = builder.create()
        // Sets the retry text on the view instance that is now inside the dialog.
        showDefaultLayoutInputs()
        // The dialog appears only when its content view is visible.
        if (playStoreDialogView.visibility == View.VISIBLE) {
            playStoreLoginDialog?.apply {
                show()
            }
        }
    }

    /**
     * Wires the dialog's buttons on the current playStoreDialogView, so it must run after
     * showLoginPlayStoreDialog has settled which instance that is.
     */
    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store).setSingleOnClickListener {
            // getLaunchIntentForPackage returns null when the Play Store package is not installed
            // or has no launcher entry.
            val launchIntent =
                    fragmentView.context.packageManager.getLaunchIntentForPackage("com.android.vending")
            if (launchIntent != null) {
                startActivity(launchIntent)
            } else Toast.makeText(
                fragmentView.context,
                "There is no play store app available",
                Toast.LENGTH_LONG
            ).show()
        }
        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
            .setSingleOnClickListener {
                // hide() keeps the dialog instance, but the next showLoginPlayStoreDialog builds a
                // new one anyway.
                playStoreLoginDialog?.hide()
            }
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).setSingleOnClickListener {
            // The loadSkuLiveData observer handles the outcome. The billing manager is cleared and
            // then requested again with the extra true argument.
            SessionManagerHelper.getInstance().loadSkuLiveData.observe(viewLifecycleOwner,loadSkuLiveData)
            IRBillingManager.getInstance(fragmentView.context).clear()
            IRBillingManager.getInstance(fragmentView.context, true)

        }
    }

    /**
     * Resets the retry label to the already-signed-in text, followed by a tab and a coloured,
     * clickable retry link.
     */
    fun showDefaultLayoutInputs() {
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).text =
                context?.resources?.getString(R.string.already_signed_in) + "\t"
        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
            .append(getSignInSpannableString(fragmentView.context.resources.getString(R.string.retry)))

    }

    /**
     * Wraps the text in a link span without underline and colours the whole text with
     * login_text_color. Tapping the link forwards to retry_login's own click listener through
     * callOnClick.
     */
    private fun getSignInSpannableString(signInText: CharSequence): SpannableString {
        val signInSpannableText = AppUtils.makeLinkSpan(
            signInText,
            object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }

                override fun onClick(textView: View) {
                    //handle sign in button click
                    playStoreDialogView.findViewById<TextView>(R.id.retry_login).callOnClick()
                }
            })
        val color = ContextCompat.getColor(
            fragmentView.context,
            R.color.login_text_color
        )
        val colorSpan = ForegroundColorSpan(color)
        // The colour span covers index 0 up to the text length, with no flags.
        signInSpannableText.setSpan(colorSpan, 0, signInText.length, 0)
        return signInSpannableText
    }

    /**
     * Value passed to HapticFeedbackUtil.vibrate on each login tap. It is initialized with the
     * instance, so it is set before any click.
     */
    private var MILLI_SECONDS: Long =  101



    companion object {

        @JvmStatic
        fun newInstance() = LoginFragment().apply {
            arguments = Bundle().apply {

            }
        }
    }

}
