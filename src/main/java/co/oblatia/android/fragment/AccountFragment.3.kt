package co.oblatia.android.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserAccount
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.Purchase
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import java.util.Calendar
import java.util.HashMap

import timber.log.Timber

class AccountFragment : Fragment() {
 lateinit var fragmentView:View
    companion object {
        fun newInstance(): AccountFragment {
            val fragment = AccountFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
    private  var GOOGLE_SIGNIN_REQ_CODE = 100
    private var fromCardToLogin = false
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var callbackManager: CallbackManager
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var loadingView: View
    private var loadingDialog: AlertDialog? =null
    private var isUserLoggedIn = false
    private val purchaseRestoreLiveDataObserver: Observer<HashMap<Int, Purchase>>
    private var selectedPlanId: String? = null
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
            userPrefsHelper.clearTimeStamData()
            viewModel.updateUidToServer()
            viewModel.requestForSyncBooksAndCards()
            selectedPlanId = IRBillingManager.SKU_YEARLY_ID
            updateTextViewsBasedonLoginStatus()
            showLoadingDialog(false)
            /*get user status in app on login*/
            if (isUserLoggedIn && userPrefsHelper.getUserAccount()?.expirationAndroid ?: 0L > 0) {
                IRBillingManager.getInstance(fragmentView.context)
                    .getPurchaseRestoreLiveData().observe(this, purchaseRestoreLiveDataObserver)
                IRBillingManager.getInstance(fragmentView.context)
                    .getPurchaseForRestoreAnyThread(3)
            }
            // let is called even when userAccount is null. Then value is null and the account is
            // shown as not linked to Facebook.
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
            isUserLoggedIn = true
            viewModel.setUserPropertiesForAnalytics(userAccount)
            // Login started from a card returns RESULT_OK to the caller instead of opening the
            // main screen. The flag is cleared so a later login takes the normal path.
            if (fromCardToLogin) {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
                fromCardToLogin = false
            } else {
                // Maps the experiment variant to a tab: variants 0 and 1 open tab 1, variant 2
                // opens tab 5, and any other variant falls back to 0.
                var value: Int = 0
                when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                    0 -> value = 1
                    1 -> value = 1
                    2 -> value = 5
                }

                context?.apply {
                    startActivity(Intent(this, BottomNavigationActivity::class.java).apply {
                        putExtra(TAB_TO_EXPLORE, value)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    })
                }
                // The account screen is closed after the main screen is launched, for both host
                // activities.
                activity?.finish()
            }
        }
        // Runs for every action after its branch, including after the host activity has been asked
        // to finish.
        viewModel.saveInPrefsAndLogAnalyticsEvents(action)
    }



    /*==========================================*/
    //                  GOOGLE LOGIN
    /*==========================================*/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code belongs to Google sign-in. Every other result is passed to the
        // Facebook callback manager.
        if (requestCode == GOOGLE_SIGNIN_REQ_CODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // Server sign-in needs an ID token. A null account or an empty token shows the generic
            // error dialog.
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
            // Failures such as cancellation are only logged, and no dialog is shown.
            Timber.e("signInResult:failed code=" + e.statusCode)
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be a BottomNavigationActivity or an AccountActivity. Any other host makes
        // the cast throw ClassCastException.
        if(context is BottomNavigationActivity) {
            setAppCompatActivity(context)
        } else{
            setAppCompatActivity((context as AccountActivity))
        }
    }


    private fun showLoadingDialog(showLoading: Boolean) {

        // The loading dialog is only built while the fragment is visible. Otherwise the else
        // branch dismisses any dialog that is still showing.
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


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs each time the fragment is shown again by a show or hide transaction, so the
        // screen-view events are logged on every return.
        if (!hidden) {
            AnalyticsUtils.logAccountScreenViewEvent(fragmentView.context,"Account Screen Opened",Calendar.getInstance().time)
            val analyticsEvent = AnalyticsEvent().apply {
                setEventName(AnalyticsDispatcher.SCREEN_VIEW)
                addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Account Fragment")
                addEventProperty(AnalyticsDispatcher.SCREEN_CLASS,AccountFragment::class.java.simpleName)

            }
            AnalyticsUtils.logFragmentEvents(fragmentView.context,analyticsEvent)
            // Login state is derived from the stored email; an empty email means logged out.
            isUserLoggedIn = userPrefsHelper.getEmailFromAccount().isNotEmpty()
            if (isUserLoggedIn && userPrefsHelper.getUserAccount()?.expirationAndroid ?: 0L > 0) {
                IRBillingManager.getInstance(fragmentView.context)
                    .getPurchaseRestoreLiveData()
                    .observe(viewLifecycleOwner, purchaseRestoreLiveDataObserver)
                IRBillingManager.getInstance(fragmentView.context)
                    .getPurchaseForRestoreAnyThread(3)
            }
            updateTextViewsBasedonLoginStatus()
            // A bottom sheet left open from the previous visit is collapsed when the screen is
            // shown again.
            if (view!!.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility == View.VISIBLE) {
                hideBottomSheetPanel()
            }
        }
    }
}
