package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccountFragment : Fragment() {
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var fragmentView: View
    private var isUserLoggedIn = false
    private lateinit var miniNagVariant0:View
    private lateinit var miniNagVariant1:View
    private var selectedPlanId: String? = null

    private lateinit var linkFbResponseObserver: Observer<IRNetworkResult>
    private lateinit var loginResponseObserver: Observer<HashMap<String, IRNetworkResult>>
    private lateinit var logoutResponseObserver: Observer<IRNetworkResult>
    private lateinit var imageUrlsObserver: Observer<ArrayList<String>>
    private lateinit var purchaseValidationObserver: Observer<IRNetworkResult>
    private lateinit var restoreLiveDataObserver: Observer<IRNetworkResult>

    private fun updateNagViewStatus() {
        // Nag views only apply to logged-in users. Variants 1 and 2 share one layout, and any
        // other variant leaves visibility unchanged.
        if(isUserLoggedIn.not())return
        val variant = ExperimentUtils.getExperimentVariantForNagViews()
        when(variant){
            0->{
                // Subscribers see the feedback layout in place of the mini nag; non-subscribers
                // see the reverse.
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

    private fun showSubscribedRestoreDialog(context: Context) {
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


    companion object {
        fun newInstance(): AccountFragment {
            // The arguments bundle is empty; it is attached so that arguments is never null.
            val bundle = Bundle()
            val accountFragment = AccountFragment()
            accountFragment.arguments = bundle
            return accountFragment
        }
    }

    private fun purchaseSubscription(planId: String) {

        val context = fragmentView.context
        AnalyticsUtils.logSubscribeButtonClicked(context, selectedPlanId, "Account")

        // The observer is registered before the query starts, so the answer it posts is handled by
        // purchaseRestoreLiveDataObserver.
        IRBillingManager.getInstance(context).purchaseRestoreLiveData.observe(
            viewLifecycleOwner,
            purchaseRestoreLiveDataObserver
        )
        IRBillingManager.getInstance(context).getPurchaseForRestoreAnyThread(1)
    }

    // Keys: 0 = subscription restore, 1 = subscription purchase, 3 = subscription validation
    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase?>> { purchaseStringRestore ->
        if (purchaseStringRestore.containsKey(0)) {
            // Key 0 with no purchase means there is nothing to restore. The error dialog only
            // appears while the fragment is visible, so a hidden fragment shows nothing.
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
                    // The restore result observer is attached before the request is made. It is
                    // bound to the view lifecycle, so it goes away with the view.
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
            // No existing purchase was found, so the billing flow starts straight away for
            // selectedPlanId. purchaseLiveData is observed first so the outcome of the flow is
            // picked up.
            if (purchaseStringRestore[1] == null) {
                val scope = CoroutineScope(Dispatchers.IO)
                IRBillingManager.getInstance(fragmentView.context).purchaseLiveData.observe(
                    viewLifecycleOwner,
                    purchaseLiveDataObserver
                )
                scope.launch {
                    IRBillingManager.getInstance(fragmentView.context).launchBillingFlow(requireActivity(), selectedPlanId)
                }
            } else {
                val purchase = purchaseStringRestore[1]!!
                // A new purchase only starts when the session does not already mark the Play Store
                // subscription valid and this purchase is not valid either. In every other case
                // the user is offered a restore instead.
                if (SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value != true) {
                    if (!IRBillingManager.getInstance(fragmentView.context).isValidPurchaseAvailable(purchase)) {
                        // No valid subscription on record: start a new purchase
                        val scope = CoroutineScope(Dispatchers.IO)
                        IRBillingManager.getInstance(fragmentView.context).purchaseLiveData.observe(
                            viewLifecycleOwner,
                            purchaseLiveDataObserver
                        )
                        scope.launch {
                            IRBillingManager.getInstance(fragmentView.context).launchBillingFlow(requireActivity(), selectedPlanId)
                        }
                        // Returning here skips the restore dialog, because a purchase flow has
                        // just been launched.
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


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the view models outlive view recreation.
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)

        // These lateinit observers must be assigned before this runs, or access throws. Observing
        // with viewLifecycleOwner drops them when the view is destroyed.
        viewModel.loginResponse.observe(this.viewLifecycleOwner, loginResponseObserver)
        viewModel.logoutRespone.observe(this.viewLifecycleOwner, logoutResponseObserver)
        viewModel.linkFbAccountResponse.observe(this.viewLifecycleOwner, linkFbResponseObserver)
        SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.observe(this.viewLifecycleOwner,imageUrlsObserver)

    }

    private val purchaseLiveDataObserver = Observer<Purchase> { purchase ->
        if (purchase != null && !purchase.purchaseToken.isNullOrEmpty()) {
            viewModel.validatePurchase(purchase, purchase.purchaseToken, purchase.products[0])
            // LiveData hands its latest value to a newly active observer, so a validation result
            // posted before this line is still delivered.
            viewModel.purchaseValidationLiveData.observe(viewLifecycleOwner, purchaseValidationObserver)
        }
    }


    private val accountNetworkObserver = Observer<Boolean> { isConnected ->
        if (isConnected == true) {
            fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
            // The offline overlay is made non-clickable when hidden and clickable when shown, so
            // it takes taps only while visible.
            fragmentView.findViewById<View>(R.id.noNetworkLayout).isClickable = false
            fragmentView.findViewById<NestedScrollView>(R.id.accountFragMainLayout).visibility = View.VISIBLE
            // On reconnect, the login-dependent text and the SKU list request are refreshed.
            updateTextViewsBasedonLoginStatus()
            viewModel.checkForAppSkuListToMakeRequest()
        } else {
            fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
            fragmentView.findViewById<View>(R.id.noNetworkLayout).isClickable = true
            fragmentView.findViewById<NestedScrollView>(R.id.accountFragMainLayout).visibility = View.GONE
        }
    }



}
