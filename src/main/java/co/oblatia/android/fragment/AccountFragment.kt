package co.oblatia.android.fragment

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import com.android.billingclient.api.Purchase
import com.facebook.CallbackManager
import timber.log.Timber

// Members used below that are declared elsewhere in AccountFragment:
//   private fun handleLogoutResponse(result: IRNetworkResult)
//   private fun showDefaultCrateAccLayout()
//   private fun showLoginAccLayout()
//   private fun processResponse(key: String, account: UserAccount?)
//   private fun showLoadingDialog(show: Boolean)
//   private fun hideBottomSheetPanel()
//   private fun updateTryOblatiaBtnText(sku: String)
//   private fun handleImageUrls(list: ArrayList<String>)
//   private fun handlePurchaseValidation(result: IRNetworkResult)
//   private fun handlePurchaseLiveData(purchase: Purchase)
//   private fun purchaseSubscription(sku: String)
//   private fun handlePurchaseRestore(map: HashMap<Int, Purchase>)
//   private fun handleAccountNetwork(loggedIn: Boolean)
//   private fun updateSubscriptionInfoText(sku: String)
//   private fun setDrawableLoadingForButton(show: Boolean)
//   private fun handleRestoreResult(result: IRNetworkResult)
//   fun setSelectedPlanId(selectedPlanId: String)
//   private fun checkInputLayoutErrors(s: String, s1: String, s2: String, s3: String)
class AccountFragment : Fragment() {

    private lateinit var viewModel: AccountFragViewModel
    lateinit var fragmentView: View
    lateinit var appCompatActivity: AppCompatActivity

    private lateinit var loadingView: View
    private lateinit var miniNagVariant1: View
    /**
     * Nullable, unlike miniNagVariant1, so code must not assume it exists.
     */
    private var miniNagVariant0: View? = null
    private var showAllPlansView: View? = null
    private var loadingDialog: AlertDialog? = null
    private var callbackManager: CallbackManager? = null
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var facebookIdLiveData = MutableLiveData<String>()
    private var isFromLogin = false
    private var isFromFBLogin = false
    private var cardsViewModel: CardsViewModel? = null

    private var isUserLoggedIn = false
    private var fromCardToLogin = false
    // The request code can be whatever you like as long as it is unique in your application
    private var GOOGLE_SIGNIN_REQ_CODE = 100

    companion object {
        @JvmStatic
        fun newInstance(): AccountFragment {
            val fragment = AccountFragment()
            // The arguments bundle is empty; newInstance takes no parameters.
            fragment.arguments = Bundle().apply {  }
            return fragment
        }
    }

    private fun showDialogInFragment(alertDialogBuilder: AlertDialog.Builder?) {
        // Shows the dialog only while the fragment is visible; a null builder or a hidden fragment
        // drops the message silently.
        if (isVisible && alertDialogBuilder != null)
            alertDialogBuilder.show()
    }

    private val linkFbResponseObserver = Observer<IRNetworkResult> {
        it?.let { result ->
            when (result) {
                is IRNetworkResult.Requesting ->  {
                    // The message is set before the dialog is shown so it never appears with stale
                    // text.
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                    showLoadingDialog(true)
                }

                is IRNetworkResult.Success ->  {
                    showLoadingDialog(false)
                    // Store the linked Facebook id and refresh the link status texts
                    val savedUserAccount = userPrefsHelper.getUserAccount()
                    // With no saved account nothing is stored, and the status below then shows the
                    // "link" texts.
                    savedUserAccount?.setFacebookId(facebookIdLiveData.value)
                    userPrefsHelper.updateUserAccountInPrefs(savedUserAccount)
                    // A null or empty id from facebookIdLiveData also puts the labels back to the
                    // "link" state.
                    if(savedUserAccount?.facebookId.isNullOrEmpty()) {
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.link_with_fb_account)
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text  = ""
                    } else {
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text = fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
                        fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text  = fragmentView.context.resources.getString(R.string.link_fb_status)
                    }
                }

                is IRNetworkResult.Failure ->  {
                    showLoadingDialog(false)
                }
            }
        }
    }

    /**
     * Each key in the map is handled on its own, and the key is what processResponse receives, so
     * several pending logins can finish in one emission.
     */
    private val loginResponseObserver = Observer<HashMap<String, IRNetworkResult>> { result ->
        result.let { loginResponseMap ->
            for(key in loginResponseMap.keys) {
                loginResponseMap[key]?.let { response ->
                    when (response) {
                        is IRNetworkResult.Requesting ->  {
                            setDrawableLoadingForButton(true)
                        }

                        is IRNetworkResult.Success -> {
                            setDrawableLoadingForButton(false)
                            // Dismisses only a dialog that is actually showing.
                            if(loadingDialog?.isShowing == true) { showLoadingDialog(false) }
                            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)

                            when {
                                response.response.code() == 200 -> {
                                    // The safe cast gives null when the body is not a UserAccount,
                                    // so processResponse must accept a null account.
                                    processResponse(key,response.response.body() as? UserAccount)
                                }
                                else -> {
                                    // Codes missing from NetworkConstants.errorCodesMap fall back
                                    // to the generic error text.
                                    showDialogInFragment(
                                        AppUtils.getAlertDialog(
                                            fragmentView.context,
                                            NetworkConstants.errorCodesMap[response.response.code()] ?: fragmentView.context.resources.getString(R.string.oops_error_text)
                                        )
                                    )
                                    // Restores whichever form the user submitted, so the failed
                                    // login or signup can be corrected in place.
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

    private val logoutResponseObserver = Observer<IRNetworkResult> {
        handleLogoutResponse(it)
    }

    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onSubscriptionClick(skuId: String, subscriptionPeriodAsString: String) {
            val isMiniNagExperimentOn = ExperimentUtils.getExperimentVariantForNagViews()
            setSelectedPlanId(skuId)
            // Variant 0 only rewrites the auto-renewal line; every other variant also refreshes
            // the plan texts, closes the bottom sheet and starts the purchase at once.
            if(isMiniNagExperimentOn == 0) {
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                // The leading space separates the price from the renewal text it is appended to;
                // for a price "4.99" and period "per month" this gives " 4.99 per month", all
                // bold.
                val priceText = " $skuPrice $subscriptionPeriodAsString"

                val spannableString = SpannableString(priceText)
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the bold from spreading to text inserted at
                // either edge.
                spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The text is set first and the styled price appended, so only the price part is
                // bold.
                fragmentView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).text =
                    resources.getString(R.string.subscription_auto_renewal_text_book_overview)
                fragmentView.findViewById<AppCompatTextView>(R.id.autoRenewalYearlyText).append(spannableString)
            } else {
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                val priceText = " $skuPrice"
                val priceTextSpan = SpannableString(priceText)
                priceTextSpan.setSpan(StyleSpan(Typeface.BOLD), 0, priceTextSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                val periodAsStringSpan = SpannableString(subscriptionPeriodAsString)
                // The period is drawn at 65% of the price size.
                periodAsStringSpan.setSpan(RelativeSizeSpan(0.65f), 0, periodAsStringSpan.length, 0)

                // Concatenating with an empty string puts the period right after the price with no
                // gap; TextUtils.concat keeps both spans.
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).text = TextUtils.concat(priceTextSpan,"", periodAsStringSpan)

                updateSubscriptionInfoText(skuId)
                updateTryOblatiaBtnText(skuId)
                hideBottomSheetPanel()
                setSelectedPlanId(skuId)
                purchaseSubscription(skuId)
            }
        }
    }

    private val imageUrlsObserver = Observer<ArrayList<String>> {
        handleImageUrls(it)
    }

    private val purchaseValidationObserver = Observer<IRNetworkResult> {
        handlePurchaseValidation(it)
    }

    private val purchaseLiveDataObserver = Observer<Purchase> {
        handlePurchaseLiveData(it)
    }

    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase>> {
        handlePurchaseRestore(it)
    }

    private val accountNetworkObserver = Observer<Boolean> {
        handleAccountNetwork(it)
    }

    private val restoreLiveDataObserver = Observer<IRNetworkResult> {
        handleRestoreResult(it)
    }

    /**
     * Plan used until setSelectedPlanId picks another one.
     */
    private var selectedPlanId = "oblatia_yearly_plan_v1"

}
