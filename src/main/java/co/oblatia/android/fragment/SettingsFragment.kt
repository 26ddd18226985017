package co.oblatia.android.fragment

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.adapter.SubscriptionClickListener
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.DarkModeprefHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.SessionAccountRepository
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsFragment : Fragment(), OnDayNightStateChanged {
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var bookViewModel: BookViewModel
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var darkPrefsHelper: DarkModeprefHelper
    private var anySubscriptions = false
    lateinit var appCompatActivity: AppCompatActivity

    private var loadingDialog: AlertDialog? = null
    private var playStoreLoginDialog: AlertDialog?=null
    private var facebookIdLiveData = MutableLiveData<String>()

    private lateinit var loadingView: View
    private lateinit var showAllPlansView: View
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View
    private lateinit var playStoreDialogView: View

    lateinit var profileDataPref: profileDataPref
    var isConnected = false


    private lateinit var callbackManager: CallbackManager

    private val repository: SessionAccountRepository by lazy { SessionAccountRepository() }

    lateinit var fragmentView: View
    /**
     * The latest connectivity value is kept in isConnected, and the toast appears only when it
     * turns false.
     */
    private val networkObserver = Observer<Boolean> { isConnected = it
        if(!isConnected){
            fragmentView.context.toast(resources.getString(R.string.no_internet_taost_message))
        }
    }

    private var selectedPlanId:String= ""



    /**
     * This observer and the two below read fragmentView and loadingView, so those lateinit views
     * must be inflated in onCreateView before the observe calls register them.
     */
    val sendNotificationsObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
            showLoadingDialog(true)
        }
        if (result is IRNetworkResult.Success) {
            showLoadingDialog(false)
            val profileDataResponse = result.response.body() as? UserProfileMain
            // The profile is stored only on a 200 with a non-null userprofile; any other code, or
            // a body that is not a UserProfileMain, shows the snackbar instead.
            if (result.response.code() == 200 && profileDataResponse?.userprofile != null) {
                updateProfileDataPref(profileDataResponse.userprofile)
            } else {
                AppUtils.getSnackBar(
                    fragmentView.findViewById<LinearLayout>(R.id.ll_settings),
                    getString(R.string.notification_enabled)
                ).show()
            }
        }
        if (result is IRNetworkResult.Failure) {
            showLoadingDialog(false)
            // A failure puts the release switch back in place of its progress bar.
            fragmentView.findViewById<ProgressBar>(R.id.progressBarRelease).visibility = View.GONE
            fragmentView.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch).visibility =
                View.VISIBLE
            AppUtils.getSnackBar(
                fragmentView.findViewById<LinearLayout>(R.id.ll_settings),
                getString(R.string.notification_enabled)
            ).show()
        }
    }

   

    private val linkFbResponseObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
            showLoadingDialog(true)

        }
        if (result is IRNetworkResult.Success) {
            // Only a 200 triggers the profile refresh; other success codes do nothing here.
            if (result.response.code() == 200) {
                viewModel.getUserProfileAndRefreshDataPref()
            }
        }
        if (result is IRNetworkResult.Failure) {
            showLoadingDialog(false)
            Log.e("linkFbResponseObserver","Link Fb Response:"+result.message)
            if (loadingDialog?.isShowing == true)
                context?.toast(result.message)
        }
    }

    private val subscriptionClickListener = object : SubscriptionClickListener {
        override fun onSubscriptionClick(skuId: String, subscriptionPeriodAsString: String) {
            val experimentVariantForNagViews = ExperimentUtils.getExperimentVariantForNagViews()
            selectedPlanId = skuId
            // Variant 0 only records the plan and updates the renewal text, while every other
            // variant starts the purchase at once.
            if (experimentVariantForNagViews == 0) {
                // Variant 0 only shows the selected plan's price in the auto-renewal text
                val skuPrice = IRBillingManager.getInstance(fragmentView.context).getSkuPrice(skuId)
                // The leading space keeps the price apart from the resource text it is appended
                // to; the whole span, space included, is bold.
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

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_settings, container, false)
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        showAllPlansView = inflater.inflate(R.layout.show_all_plans_dialog, container, false)
        miniNagVariant0 = inflater.inflate(R.layout.account_mini_nag_layout, container, false)
        miniNagVariant1 = inflater.inflate(R.layout.account_mini_nag_variant_1, container, false)
        // With a null root the layout's own root layout params are dropped, unlike the views
        // above, which are inflated against container without being attached.
        playStoreDialogView = inflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        // Read once per view creation; it is not refreshed while the view stays alive.
        anySubscriptions =
            IRBillingManager.getInstance(fragmentView.context).hasSubscribedAtLeastOnce()
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        darkPrefsHelper = DarkModeprefHelper.getInstance(fragmentView.context)
        // ViewModelProvider(this) scopes these to the fragment, so they outlive the view and are
        // reused when the view is recreated.
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        // Observing with viewLifecycleOwner detaches these observers when the view is destroyed,
        // so a recreated view does not stack duplicates on the same view models.
        viewModel.logoutRespone.observe(viewLifecycleOwner, logoutResponseObserver)
        viewModel.linkFbAccountResponse.observe(viewLifecycleOwner, linkFbResponseObserver)
        commonProfileViewModel.sendUserProfileResponse.observe(
            viewLifecycleOwner,
            sendNotificationsObserver
        )
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner,networkObserver)
        updateTextViewsSettings()
        // Play Store dependent controls are hidden until the billing client connection is done,
        // and this is checked only when the view is created.
        if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
           hidePlayStoreDependent(true)
        }else{
           hidePlayStoreDependent(false)
        }
        setOnClickListeners()
        // A new CallbackManager is made for each view, and the callback below is registered on the
        // shared LoginManager instance.
        callbackManager = CallbackManager.Factory.create()
        val loginManager = LoginManager.getInstance()
        loginManager.registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val accessToken = loginResult.accessToken
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                        "Loading...."
                    showLoadingDialog(true)
                    viewModel.useLoginInformationAndSendRequest(
                        accessToken,
                        isFacebookLink = false,
                        facebookIdLiveData
                    )
                }

                // Cancel and error need no cleanup because the loading dialog is shown only in
                // onSuccess.
                override fun onCancel() {
                }

                override fun onError(exception: FacebookException) {
                    exception.printStackTrace()
                }
            })
        return fragmentView
    }


}
