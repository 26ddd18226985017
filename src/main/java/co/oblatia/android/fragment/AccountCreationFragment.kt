/*
 * Drives the account entry screen, offering sign-up, email login, Facebook login, Google sign-in,
 * purchase restore and a FAQ link, with each network-dependent button gated by the isConnected
 * flag fed from the session helper's network LiveData. Facebook and Google sign-in produce a token
 * that goes to AccountFragViewModel. Its loginResponse LiveData returns a map of action name to
 * network result to loginResponseObserver, which hands HTTP 200 bodies to processResponse to store
 * the account, start syncing and route to the bottom navigation tabs or finish the host. Purchase
 * restore runs in two stages: purchaseRestoreLiveDataObserver receives purchases from
 * IRBillingManager, then restoreLiveDataObserver receives the server's validation result. onAttach
 * must set appCompatActivity before any Google sign-in click, and one loadingView is shared by
 * every loading dialog.
 */
package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BottomNavigationActivity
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
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

import java.net.HttpURLConnection
import java.util.HashMap

import timber.log.Timber

/**
 * Lives in the R.id.flFragment container. Login and sign-up screens are added over it while it is
 * hidden, so onHiddenChanged runs when they are popped off again.
 */
class AccountCreationFragment : Fragment() {
    /**
     * Root view inflated in onCreateView. Almost every method takes its Context from it, so none
     * of them may run before onCreateView.
     */
    private lateinit var fragmentView: View
    /**
     * One inflated layout reused as the content of every loading dialog; showLoadingDialog
     * detaches it from the previous dialog before attaching it to a new one, because a View can
     * have only one parent.
     */
    private lateinit var loadingView: View

    private lateinit var viewModel: AccountFragViewModel
    private lateinit var bookViewModel: BookViewModel

    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var commonProfileViewModel: CommonProfileViewModel

    private lateinit var callbackManager: CallbackManager
    /**
     * Request code for the Google sign-in activity; onActivityResult acts on results carrying this
     * value only.
     */
    private var GOOGLE_SIGNIN_REQ_CODE = 100

    /**
     * Handed to the view model together with the Facebook token; nothing in this class observes
     * it.
     */
    private var facebookIdLiveData = MutableLiveData<String?>()
    lateinit var appCompatActivity: AppCompatActivity
    /**
     * Starts false and changes only when networkObserver receives a value, so until then every
     * gated button shows the no-internet toast.
     */
    var isConnected = false

    /**
     * Holds only the most recently shown loading dialog, which is the one showLoadingDialog(false)
     * can dismiss.
     */
    private var loadingDialog: AlertDialog? = null
    lateinit var signupFragment: SignupFragment
    /**
     * Read from arguments in onCreateView and forwarded to SignupFragment. When true, login clicks
     * set isLoginFromCardCreation on the session helper, which makes processResponse finish the
     * host activity instead of switching tabs.
     */
    var isLoginFromAccountActivity = false
    /**
     * Set to true only by the Facebook button and never reset here, so later logins on this
     * instance pass true as well.
     */
    private var isFromFBLogin = false
    /**
     * False for the first successful login response and set true right after it, so the key 3
     * purchase check in processResponse runs only on a later login response or after
     * updateTextViewsBasedonLoginStatus has set it from the stored email.
     */
    private var isUserLoggedIn = false

    /**
     * Created fresh each time showLoginPlayStoreDialog runs; the skip button and loadSkuLiveData
     * hide it rather than dismiss it.
     */
    private var playStoreLoginDialog: android.app.AlertDialog? = null
    /**
     * Inflated once in onCreateView without a parent; showLoginPlayStoreDialog either detaches it
     * from an old dialog or replaces it with a new inflation.
     */
    private lateinit var playStoreDialogView: View

    /**
     * Registered against viewLifecycleOwner, so it stops with the view. A toast appears for every
     * false value, including the first one delivered on registration.
     */
    private val networkObserver = Observer<Boolean> {
        isConnected = it
        if (!isConnected) {
            fragmentView.context.toast(
                resources.getString(R.string.no_internet_taost_message)
            )
        }
    }

    /**
     * Set to the yearly SKU after each non-reset login and only read into the bundle in
     * updateTextViewsBasedonLoginStatus.
     */
    var selectedPlanId = ""


    /**
     * Order matters here: the views must be inflated before the observers and click listeners are
     * set up, because all of them use fragmentView, loadingView or playStoreDialogView.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        fragmentView = inflater.inflate(R.layout.fragment_account_creation, container, false)
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)

        // Inflated with a null parent so the view is free to be placed in an AlertDialog later.
        playStoreDialogView =
            layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)

        // ViewModelProvider(this) scopes these view models to this fragment, so their LiveData is
        // not shared with the sign-up or login fragments.
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)

        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)

        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)


        // loginResponseObserver is declared further down, but property initializers run during
        // construction, before onCreateView, so it is already set here.
        viewModel.loginResponse.observe(viewLifecycleOwner, loginResponseObserver)

        SessionManagerHelper.getInstance().networkLiveData
            .observe(viewLifecycleOwner, networkObserver)


        commonProfileViewModel =
            ViewModelProvider(this).get(CommonProfileViewModel::class.java)

        setOnClickListners()

        // getBoolean yields false when the key is missing, and newInstance always supplies a
        // Bundle, so the flag defaults to false.
        if (arguments != null) {
            isLoginFromAccountActivity =
                arguments?.getBoolean("isLoginFromAccountActivity") == true
        }

        // Must exist before registerCallback below and before the Facebook click handler passes it
        // to logInWithReadPermissions.
        callbackManager = CallbackManager.Factory.create()

        // Registered again each time the view is created. On success the token goes to the view
        // model, and the server's answer comes back through loginResponseObserver.
        LoginManager.getInstance().registerCallback(callbackManager, object :
            FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                activity?.callingActivity?.equals("known")
                val accessToken = result.accessToken
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage)
                    .setText("Loading....")
                // Shows the loader only while the fragment is visible; see showLoadingDialog.
                showLoadingDialog(true)
                viewModel.useLoginInformationAndSendRequest(
                    accessToken,
                    isFromFBLogin,
                    facebookIdLiveData
                )
            }

            // Cancel leaves the screen unchanged, and errors are only printed to the log with no
            // message for the user.
            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
                error.printStackTrace()
            }
        })

        return fragmentView
    }

    /**
     * When the fragment is shown again after a child login or sign-up screen is popped, a stored
     * email means that login succeeded there. The container is then replaced by
     * CommonProfileFragment, and the whole back stack is popped so that Back cannot return to the
     * login screens.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                activity?.supportFragmentManager?.beginTransaction()?.apply {
                    replace(R.id.flFragment, CommonProfileFragment())
                    commit()
                }
                activity?.supportFragmentManager?.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
        }
    }

    /**
     * Each map entry pairs an action name with its result, and the entries are handled in turn.
     * Example: a Success with code 200 goes to processResponse. A 401 shows errorCodesMap[401] if
     * that key is present, or the generic oops text otherwise. A Failure only logs and hides the
     * loader, while Requesting and null entries do nothing.
     */
    private val loginResponseObserver =
        Observer<HashMap<String, IRNetworkResult>> { actionMap ->
            run {
                var action: String
                for (actionKey in actionMap.keys) {

                    action = actionKey
                    val irNetworkResult = actionMap[actionKey]

                    when (irNetworkResult) {
                        is IRNetworkResult.Success -> {
                            // The loader is dismissed first so that dialogs raised by
                            // processResponse or the error branch are not covered by it.
                            if (loadingDialog?.isShowing == true) {
                                showLoadingDialog(false)
                            }

                            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)
                            if (irNetworkResult.response.code() == 200) {
                                // The body is cast with as?, so a body of another type reaches
                                // processResponse as null.
                                processResponse(action, irNetworkResult.response.body() as? UserAccount)
                            } else {
                                var message =
                                    NetworkConstants.errorCodesMap[irNetworkResult.response.code()]
                                if (message == null) {
                                    message =
                                        fragmentView.context.resources.getString(R.string.oops_error_text)
                                }

                                // Shown only if the fragment is still visible; see
                                // showDialogInFragment.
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
                            // A transport failure is logged and the loader hidden, with no message
                            // shown to the user.
                            Timber.d("Something went wrong..." + irNetworkResult.errorMessage)
                            showLoadingDialog(false)
                        }
                        is IRNetworkResult.Requesting -> {
                        }
                        null -> {
                        }
                    }
                }
            }
        }


    /**
     * Wires every button on the screen and must run after fragmentView is inflated. Each handler
     * first calls HapticFeedbackUtil.vibrate with its own value, and the social login, restore and
     * FAQ handlers check isConnected before doing anything else.
     */
    fun setOnClickListners() {

        fragmentView.findViewById<AppCompatButton>(R.id.accountSignUp).setOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 117)
            // The new SignupFragment receives the same isLoginFromAccountActivity flag through its
            // arguments.
            signupFragment =
                SignupFragment.newInstance()
            val bundle = Bundle()
            bundle.putBoolean("isLoginFromAccountActivity", isLoginFromAccountActivity)
            signupFragment.arguments = bundle

            // add plus hide, rather than replace, keeps this fragment and its state alive. Popping
            // the back stack shows it again, which triggers onHiddenChanged.
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                add(R.id.flFragment, signupFragment)
                addToBackStack(null)
                hide(this@AccountCreationFragment)
                commit()
            }
        }
        fragmentView.findViewById<AppCompatButton>(R.id.accountlogin).setOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 118)
            if (isLoginFromAccountActivity) {
                // This session flag is what processResponse later reads to decide whether to
                // finish the host activity.
                SessionManagerHelper.getInstance().isLoginFromCardCreation = true
            }
            activity?.supportFragmentManager?.beginTransaction()?.apply {
                add(R.id.flFragment, LoginFragment())
                addToBackStack(null)
                hide(this@AccountCreationFragment)
                commit()
            }
        }
        fragmentView.findViewById<RelativeLayout>(R.id.facebookLoginbutton)
            .setOnClickListener {
                HapticFeedbackUtil.vibrate(requireContext(), 119)
                if (isConnected) {
                    isFromFBLogin = true
                    if (isLoginFromAccountActivity) {
                        SessionManagerHelper.getInstance().isLoginFromCardCreation = true
                    }
                    // If a Facebook token already exists, the click runs performLogout and does
                    // not start a new Facebook login.
                    val accessToken = AccessToken.getCurrentAccessToken()
                    if (accessToken == null) {
                        LoginManager.getInstance().logInWithReadPermissions(
                            this,
                            callbackManager,
                            listOf("email", "public_profile")
                        )
                    } else {
                        performLogout()
                    }
                } else {
                    fragmentView.context.toast(
                        resources.getString(R.string.no_internet_taost_message)
                    )
                }
            }

        fragmentView.findViewById<RelativeLayout>(R.id.googleSigninButton)
            .setOnClickListener {
                HapticFeedbackUtil.vibrate(requireContext(), 120)
                if (isConnected) {
                    if (isLoginFromAccountActivity) {
                        SessionManagerHelper.getInstance().isLoginFromCardCreation = true
                    }
                    // An ID token is requested for the web client id because
                    // handleGoogleSignInResult rejects accounts without one.
                    val gso = GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(
                            fragmentView.context.resources.getString(
                                R.string.default_web_client_id
                            )
                        )
                        .requestEmail()
                        .build()
                    // Uses the host activity stored by onAttach.
                    val mGoogleSignInClient = GoogleSignIn.getClient(
                        appCompatActivity,
                        gso
                    )

                    val signInIntent = mGoogleSignInClient.signInIntent
                    // The result comes back through onActivityResult under GOOGLE_SIGNIN_REQ_CODE.
                    startActivityForResult(
                        signInIntent, GOOGLE_SIGNIN_REQ_CODE
                    )
                } else {
                    fragmentView.context.toast(
                        resources.getString(R.string.no_internet_taost_message)
                    )
                }
            }

        fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchaseBeforeLoginLatest)
            .setOnClickListener {
                HapticFeedbackUtil.vibrate(requireContext(), 121)

                if (isConnected) {
                    // If the billing client has not connected, the Play Store login dialog is
                    // shown and its buttons are wired, in that order, because showing the dialog
                    // may replace playStoreDialogView. Otherwise the restore starts directly.
                    if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                        showLoginPlayStoreDialog()
                        playStoreIconClickable()
                    } else {
                        doRestorePurchase()
                    }
                } else {
                    fragmentView.context.toast(
                        resources.getString(R.string.no_internet_taost_message)
                    )
                }
            }

        fragmentView.findViewById<AppCompatTextView>(R.id.subscriptionFAQAcc)
            .setOnClickListener {
                if (isConnected) {
                    openSubscriptionFAQPage()
                } else {
                    fragmentView.context.toast(
                        resources.getString(R.string.no_internet_taost_message)
                    )
                }
            }

    }

    /**
     * Only the Google sign-in request code is handled; any other request code falls through with
     * no action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GOOGLE_SIGNIN_REQ_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
    }

    /**
     * Shows the loader only while the fragment is visible, first detaching loadingView from any
     * earlier dialog. A false argument, or a true one while the fragment is hidden, dismisses the
     * current dialog if it is showing.
     */
    private fun showLoadingDialog(show: Boolean) {
        if (show && isVisible) {
            if (loadingView.parent != null) {
                (loadingView.parent as ViewGroup).removeView(loadingView)
            }

            if (isVisible) {
                loadingDialog = AppUtils.getLoadingAlertDialog(
                    fragmentView.context,
                    loadingView
                )?.show()
            }
        } else {
            if (loadingDialog?.isShowing == true) {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * When a Google account is signed in, it is signed out first, and revokeAccess and the view
     * model logout both run in the completion listener. Without a Google account, the view model
     * logout runs at once.
     */
    private fun performLogout() {
        val account = GoogleSignIn.getLastSignedInAccount(fragmentView.context);
        if (account != null) {
            val gso = GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(
                    fragmentView.context.resources.getString(
                        R.string.default_web_client_id
                    )
                )
                .requestEmail()
                .build()
            val googleSignInClient = GoogleSignIn.getClient(appCompatActivity, gso)
            googleSignInClient.signOut().addOnCompleteListener {
                googleSignInClient.revokeAccess()
                viewModel.doLogout()
            }
        } else {
            viewModel.doLogout()
        }
    }

    /**
     * The host must be BottomNavigationActivity or AccountActivity; any other host makes the cast
     * in the else branch throw ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        appCompatActivity = if (context is BottomNavigationActivity) {
            context as AppCompatActivity
        } else {
            context as AccountActivity
        }
    }


    /**
     * getResult throws ApiException when sign-in failed or was cancelled; that case is only
     * logged. A null account or an empty ID token shows the generic error dialog, and a valid
     * token is sent to the view model with the loader showing.
     */
    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)

            if (account != null && !account.idToken.isNullOrEmpty()) {

                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage)
                    .setText(fragmentView.context.resources.getString(R.string.logging_in_loading_text))
                showLoadingDialog(true)
                viewModel.signInWithGoogle(
                    account.idToken ?: ""
                )
            } else {
                showDialogInFragment(
                    AppUtils.getAlertDialog(
                        fragmentView.context,
                        fragmentView.context.resources.getString(R.string.oops_error_text)
                    )
                )
            }

        } catch (e: ApiException) {
            Timber.e("signInResult:failed code=" + e.statusCode)
        }
    }

    /**
     * Builders are dropped silently when the fragment is not visible or the builder is null.
     */
    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        if (isVisible && null != builder) {
            builder.show()
        }
    }

    /**
     * A password reset only shows the message that errorCodesMap holds for 204. Every other action
     * stores the account, marks a new login, writes the library to the DB, clears the stored
     * timestamps, sends the UID, starts book and card sync, may check a stored subscription, sets
     * analytics properties and then navigates. Both branches end with
     * saveInPrefsAndLogAnalyticsEvents.
     */
    private fun processResponse(action: String, userAccount: UserAccount?) {
        if (action == AccountFragViewModel.AccountAction.RESET_PASSWORD.name) {
            viewModel.saveInPrefsAndLogAnalyticsEvents(action)
            var message =
                NetworkConstants.errorCodesMap[HttpURLConnection.HTTP_NO_CONTENT]
            if (message == null) {
                message =
                    fragmentView.context.resources.getString(R.string.oops_error_text)
            }
            showDialogInFragment(
                AppUtils.getAlertDialog(
                    fragmentView.context,
                    message!!
                )
            )
        } else {
            // userAccount is stored before the non-null assertion below, so a null account is
            // passed to the prefs helper first.
            userPrefsHelper.updateUserAccountInPrefs(userAccount)
            userPrefsHelper.updateIsNewLogin(true)
            //Updating the Library data in the DB
            userAccount!!.library?.let {
                bookViewModel.updateLibraryDataInDB(it)
            }

            userPrefsHelper.clearTimeStamData()
            viewModel.updateUidToServer()
            viewModel.requestForSyncBooksAndCards()
            selectedPlanId = IRBillingManager.SKU_YEARLY_ID
            showLoadingDialog(false)

            if (isUserLoggedIn) {
                // A null expirationAndroid counts as 0, so the check runs only for a positive
                // value, for example 1 passes and 0 is skipped.
                if (userPrefsHelper.userAccount?.expirationAndroid ?: 0 > 0) {
                    // This is observed with the fragment's own lifecycle, not the view's. Key 3
                    // routes the result to checkPlaystoreSubscriptionValidation in
                    // purchaseRestoreLiveDataObserver.
                    IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData
                        .observe(this, purchaseRestoreLiveDataObserver)
                    IRBillingManager.getInstance(fragmentView.context)
                        .getPurchaseForRestoreAnyThread(3)
                }
            }

            isUserLoggedIn = true

            viewModel.setUserPropertiesForAnalytics(userAccount)

            // Stays 0 when the experiment variant is not 0, 1 or 2. Variant 0 or 1 gives tab 1,
            // and variant 2 gives tab 5.
            var fragmentNumber = 0

            //Login was started from card creation
            if (SessionManagerHelper.getInstance().isLoginFromCardCreation) {
                //Finish the hosting activity
                activity?.finish()

                //Directly requesting for profile data
                commonProfileViewModel.requestForUserProfileData()

                // Each origin flag posts true to its own LiveData so that observers elsewhere can
                // resume the card action that needed login.
                if (SessionManagerHelper.getInstance().isLoginFromCardsFragment) {
                    SessionManagerHelper.getInstance().signInFromCardsFollowing.postValue(true)
                }
                if (SessionManagerHelper.getInstance().isLoginFromCardsFragmentSwipe) {
                    SessionManagerHelper.getInstance().signInFromCardsSwipeLike.postValue(true)
                }

            } else {
                //Pick the tab to show based on the cards standalone tab experiment
                when (ExperimentUtils.experimentVariantForCardsStandaloneTab) {
                    0, 1 -> fragmentNumber = 1
                    2 -> fragmentNumber = 5
                }

                //Switch the tab directly when already in Bottom Navigation Activity, otherwise launch it
                if (activity is BottomNavigationActivity) {
                    (activity as BottomNavigationActivity).replaceFragmentUsingTabId(fragmentNumber)
                    // Uses setValue and not postValue, so this line has to run on the main thread,
                    // as click and LiveData callbacks here do.
                    SessionManagerHelper.getInstance().updateUserStats.value = true
                } else {
                    context?.let { context ->
                        val intent = Intent(context, BottomNavigationActivity::class.java)
                        intent.putExtra("fragment_id", fragmentNumber)
                        // Starts BottomNavigationActivity as the root of a fresh task, clearing
                        // the current one, and then the host activity finishes.
                        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(intent, null)
                    }
                    activity?.finish()
                }
            }
        }
        // Runs after both branches, with the same action name that selected the branch.
        viewModel.saveInPrefsAndLogAnalyticsEvents(action)

    }

    /**
     * Sets isUserLoggedIn from whether an email is stored and resets the Facebook button label.
     * When logged in, it adds CommonProfileFragment over the container without a back stack entry.
     */
    private fun updateTextViewsBasedonLoginStatus() {
        isUserLoggedIn = userPrefsHelper.emailFromAccount.isNotEmpty()
        val hasSubAtleastOnce =
            IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()

        fragmentView.findViewById<RelativeLayout>(R.id.facebookLoginbutton)
            .findViewById<TextView>(R.id.loginFacebookText)
            .setText(resources.getString(R.string.login_with_facebook_text))

        if (isUserLoggedIn) {
            val bundle = Bundle()
            bundle.putSerializable("userdata", userPrefsHelper.userAccount)
            bundle.putBoolean("anySubscriptions", hasSubAtleastOnce)
            bundle.putString("selectedPlanId", selectedPlanId)

            activity?.supportFragmentManager?.beginTransaction()?.apply {
                add(R.id.flFragment, CommonProfileFragment())
                commit()
            }
        }
    }

    /**
     * The observer is attached before the request so that the key 0 result is not missed.
     * purchaseRestoreLiveDataObserver removes it after handling that key.
     */
    private fun doRestorePurchase() {
        //Track purchase event restored
        AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
        IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData
            .observe(viewLifecycleOwner, purchaseRestoreLiveDataObserver)
        IRBillingManager.getInstance(fragmentView.context)
            .getPurchaseForRestoreAnyThread(0)
    }

    /**
     * Opens the subscription FAQ inside IRWebViewActivity; NEW_TASK is set because the launch goes
     * through a plain Context.
     */
    private fun openSubscriptionFAQPage() {
        context?.let { context ->
            val intent = Intent(context, IRWebViewActivity::class.java)
            intent.putExtra(
                "web_url",
                "https://company.example/faq"
            )
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent, null)
        }
    }

    /**
     * Popup to login in Play Store before requesting for purchase details
     */
    private fun showLoginPlayStoreDialog() {
        // When the view still sits in an earlier dialog it is detached and reused; otherwise a
        // fresh copy is inflated. Any fresh copy has no listeners, so playStoreIconClickable must
        // be called after this method.
        val dialogBuilder = android.app.AlertDialog.Builder(fragmentView.context)
        if (playStoreDialogView.parent != null) {
            // Remove View from old Parent
            (playStoreDialogView.parent as ViewGroup).removeView(playStoreDialogView)
        } else {
            playStoreDialogView =
                layoutInflater.inflate(
                    R.layout.personalized_dialog_play_store_login,
                    null,
                    false
                )
        }
        dialogBuilder.setView(playStoreDialogView)

        playStoreLoginDialog = dialogBuilder.create()
        // Resets the retry text on the current view before the dialog is shown.
        showDefaultLayoutInputs()
        // The dialog is shown only when the layout's root view is VISIBLE.
        if (playStoreDialogView.visibility == View.VISIBLE) {
            playStoreLoginDialog?.show()
        }
    }

    /**
     * Wires the three dialog controls on the current playStoreDialogView. setSingleOnClickListener
     * replaces each listener rather than adding one, so repeated calls do not stack handlers.
     */
    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store).let {
            it.setSingleOnClickListener {
                // getLaunchIntentForPackage returns null when the Play Store app is not installed
                // or not launchable, and that case falls to the toast.
                val launchIntent =
                    fragmentView.context.packageManager.getLaunchIntentForPackage("com.android.vending")
                if (launchIntent != null) {
                    startActivity(launchIntent)
                    //null pointer check in case package name was not found
                } else {
                    Toast.makeText(
                        fragmentView.context,
                        "There is no play store app available",
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }

        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore).let {
            it.setSingleOnClickListener {
                // hide keeps the dialog object, so playStoreLoginDialog can still be hidden again
                // by loadSkuLiveData.
                playStoreLoginDialog?.hide()
            }
        }

        playStoreDialogView.findViewById<TextView>(R.id.retry_login).let {
            it.setSingleOnClickListener {
                // The observer is attached before the billing manager is cleared and rebuilt, so
                // loadSkuLiveData sees the outcome of the new connection attempt.
                SessionManagerHelper.getInstance().loadSkuLiveData
                    .observe(viewLifecycleOwner, loadSkuLiveData)
                IRBillingManager.getInstance(fragmentView.context).clear()
                IRBillingManager.getInstance(fragmentView.context, true)
            }
        }
    }

    /**
     * Builds the retry line as the localized already-signed-in text, a tab, then a coloured
     * clickable retry link appended by getSignInSpannableString.
     */
    fun showDefaultLayoutInputs() {

        playStoreDialogView.findViewById<TextView>(R.id.retry_login).text =
            context?.resources?.getString(R.string.already_signed_in) + "\t"
        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
            .append(getSignInSpannableString(fragmentView.context.resources.getString(R.string.retry)))
    }

    /**
     * Returns the given text as a coloured link that triggers the retry action.
     *
     * @param signInPlainText String
     * @return Spannable
     */
    private fun getSignInSpannableString(signInPlainText: CharSequence): SpannableString {
        // Tapping the link calls callOnClick on retry_login, so the link runs the same retry
        // listener as tapping the whole TextView. updateDrawState removes the underline.
        val spannedSignInText = AppUtils.makeLinkSpan(
            signInPlainText,
            object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    playStoreDialogView.findViewById<TextView>(R.id.retry_login).callOnClick()
                }
            })

        val colorCodeDark: Int = ContextCompat.getColor(
            fragmentView.context,
            R.color.login_text_color
        )

        // The colour span covers the whole text, from index 0 to its length, with no span flags.
        spannedSignInText.setSpan(
            ForegroundColorSpan(colorCodeDark), 0, signInPlainText.length,
            0
        )
        return spannedSignInText
    }



    companion object {

        /**
         * Supplies an empty Bundle so that arguments is never null, which leaves
         * isLoginFromAccountActivity false.
         */
        @JvmStatic
        fun newInstance() =
            AccountCreationFragment().apply {
                arguments = Bundle()
            }
    }

    /**
     * Handles the server's validation of a restored purchase. Code 200 saves the returned user
     * details and shows the purchase-restored dialog, while any other code logs a failure event
     * with its code and message. A Failure toasts its message, and Requesting shows the loader
     * with the restoring text.
     */
    private val restoreLiveDataObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Success -> {
                if (it.response.code() == 200) {

                    val response = it.response.body() as? PurchaseValidationResponse
                    viewModel.saveRequiredUserDetails(response)

                    showLoadingDialog(false)
                    showDialogInFragment(
                        AppUtils.getAlertDialogWithTitle(
                            fragmentView.context,
                            fragmentView.context.resources.getString(R.string.purchase_restored),
                            fragmentView.context.resources.getString(R.string.purchase_restored_message)
                        )
                    )
                } else {
                    AnalyticsUtils.logRestorePurchaseFailedEvent(
                        fragmentView.context, it.response.code(), it.response.message()
                    )
                    showLoadingDialog(false)
                }
            }

            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
                Toast.makeText(
                    fragmentView.context,
                    (it as IRNetworkResult.Failure).errorMessage,
                    Toast.LENGTH_SHORT
                ).show()
            }
            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage)
                    .setText(fragmentView.context.resources.getString(R.string.restoring_purchase_loading_text))
                showLoadingDialog(true)
            }
        }
    }
    /**
     * Key 0 comes from doRestorePurchase and key 3 from processResponse; if both keys are present,
     * only key 0 is handled. For key 0, a missing or invalid purchase shows the restore error
     * dialog while visible, and a valid one is sent to the server together with its token and
     * first product id.
     */
    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase?>> {
        if (it.containsKey(0)) {
            when (val purchase = it[0]) {
                null -> {
                    if (isVisible) {
                        AppUtils.getAlertDialog(
                            fragmentView.context,
                            fragmentView.context.resources.getString(R.string.restore_purchase_error_text)
                        ).show()
                    }
                }
                else -> {
                    if (IRBillingManager.getInstance(fragmentView.context)
                            .isValidPurchaseAvailable(purchase)
                    ) {
                        // Registered before the request is sent so that restoreLiveDataObserver
                        // receives the Requesting state and shows the loader.
                        viewModel.restorePurchaseLiveData.observe(
                            viewLifecycleOwner,
                            restoreLiveDataObserver
                        )
                        viewModel.restorePurchase(
                            purchase,
                            purchase.purchaseToken,
                            purchase.products[0] as String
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
            // This detaches the observer after any key 0 outcome, so a later restore works only
            // because doRestorePurchase observes again first.
            IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.removeObservers(
                viewLifecycleOwner
            )
        } else if (it.containsKey(3)) {
            when (val purchase = it[3]) {
                null -> {
                    // A null key 3 purchase means no stored subscription to check, so nothing
                    // happens.
                    return@Observer
                }
                else -> {
                    viewModel.checkPlaystoreSubscriptionValidation(
                        purchase
                    )
                }
            }
        }
    }

    /**
     * Acts only on true. If the billing client is still not connected, the dialog is hidden and
     * the observers this fragment holds are removed. If it is connected, the dialog is hidden and
     * the restore starts.
     */
    private val loadSkuLiveData = Observer<Boolean> {
        if (it) {
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                playStoreLoginDialog?.hide()
                SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this)
            } else {
                playStoreLoginDialog?.hide()
                doRestorePurchase()
            }

        }
    }


}
