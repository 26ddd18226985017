package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.android.billingclient.api.Purchase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SettingsFragment : Fragment(), OnDayNightStateChanged {
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var loadingView: View
    private var playStoreLoginDialog: AlertDialog? = null

    var selectedPlanId = ""

    private val restoreLiveDataObserver = Observer<IRNetworkResult> { onRestoreResultChanged(it) }
    private lateinit var purchaseLiveDataObserver: Observer<Purchase>
    private val purchaseRestoreLiveDataObserver =
        Observer<HashMap<Int, Purchase>> { onPurchaseRestoreChanged(it) }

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

    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        // Dialogs are dropped silently while the fragment is not visible, so a result that arrives
        // in the background gives no feedback.
        if (isVisible) {
            builder?.show()
        }
    }

    private fun onRestoreResultChanged(result: IRNetworkResult) {
        when (result) {

            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                    fragmentView.context.resources.getString(R.string.restoring_purchase_loading_text)
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                // A response other than 200 counts as a failure. It is logged, and the only
                // visible effect is that the loader is hidden.
                if (result.response.code() == 200) {
                    // If the body has a different type, this yields null, and null is what gets
                    // saved.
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

    private fun doRestorePurchase() {
        AnalyticsUtils.logPurchaseRestoredEvent(fragmentView.context)
        // The observer is registered before the restore lookup starts. The 0 passed below is the
        // request kind that onPurchaseRestoreChanged reads under key 0.
        IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(fragmentView.context)
            .getPurchaseForRestoreAnyThread(0)
    }

    /**
     * Only one request kind is handled per map. If both keys are present, key 0 wins and key 1 is
     * ignored.
     */
    private fun onPurchaseRestoreChanged(restorePurchase: HashMap<Int, Purchase>) {
        // Key 0 holds a restore request, key 1 a purchase request
        if (restorePurchase.containsKey(0)) {
            // A null value under key 0 means no purchase was found to restore, so the user sees
            // the restore error.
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
                        // The observer is registered before the request starts, so the result
                        // reaches onRestoreResultChanged. Registering the same observer again for
                        // the same owner has no effect in LiveData.
                        viewModel.restorePurchaseLiveData.observe(
                            viewLifecycleOwner,
                            restoreLiveDataObserver
                        )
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
            if (restorePurchase[1] == null) {
                val scope = CoroutineScope(Dispatchers.IO)
                // purchaseLiveDataObserver is lateinit and must already be assigned when this path
                // runs, or the access throws.
                IRBillingManager.getInstance(fragmentView.context)
                    .purchaseLiveData
                    .observe(viewLifecycleOwner, purchaseLiveDataObserver)
                // This scope is not tied to the fragment lifecycle. The work continues on the IO
                // dispatcher after the view is destroyed.
                scope.launch {
                    AppUtils.restoreAndSaveGooglePurchase(fragmentView.context)
                }

            } else {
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
                            AppUtils.restoreAndSaveGooglePurchase(fragmentView.context)
                        }
                    }
                }
            }
        }
    }


    /**
     * False values are ignored. The purchase starts only when the billing client connection is
     * done.
     */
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
            // This removes every observer this view owner has on loadSkuLiveData, so the handler
            // runs once per registration.
            SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(viewLifecycleOwner)
        }
    }


    private fun performLogout() {
        if (GoogleSignIn.getLastSignedInAccount(fragmentView.context) != null) {
            val gso =
                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(fragmentView.context.resources.getString(R.string.default_web_client_id))
                    .requestEmail().build()

            val googleSignInClient: GoogleSignInClient =
                GoogleSignIn.getClient(appCompatActivity, gso)

            // Local logout waits for Google sign-out to complete, whether it succeeded or not.
            // revokeAccess is not awaited.
            googleSignInClient.signOut().addOnCompleteListener {
                googleSignInClient.revokeAccess()
                viewModel.doLogout()
            }
        } else {
            viewModel.doLogout()

        }
        // This runs right away, before the asynchronous logout above finishes.
        userPrefsHelper.updatehaticpref(false)
    }

    private fun hideBottomSheetPanel() {
        fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew).visibility =
            View.GONE
    }



    private fun openSubscriptionFAQPage() {
        // Nothing happens if the fragment is detached.
        context?.let {
            val intent = Intent(it, IRWebViewActivity::class.java)
            SubscriptionFaqIntentSetup(intent)
            // This flag is required when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent, null)
        }
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
