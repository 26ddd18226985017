package co.oblatia.android.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.view.IRNagBookCoversLayout
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.common.SignInButton

class AccountFragment : Fragment() {

    private var isFromFBLogin:Boolean = false
    private var isUserLoggedIn:Boolean = false
    private var fromCardToLogin = false
    private var callbackManager: CallbackManager? = null
    private lateinit var  showAllPlansView: View
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View

    /**
     * The Boolean is ignored. Views are rechecked from the window root, and nothing happens once
     * the fragment has no activity.
     */
    private val accountNetworkObserver = Observer<Boolean> {
        val rootView = activity?.window?.decorView?.rootView
        rootView?.let { ConnectivityViewUtil.showOrHideNetworkViews(this, it) }
    }

    private val facebookIdLiveData: MutableLiveData<String> = MutableLiveData()

    private fun showLoadingDialog(shouldShowDialog: Boolean) {
        if (shouldShowDialog) {
            // The tag must match the one looked up when the dialog is removed.
            parentFragmentManager
                .beginTransaction()
                .add(
                    loadingView?.id ?: R.id.loadingView,
                    CustomLoadingDialogFragment.newInstance(),
                    "customLoadingDialogFrag"
                )
                .commit()
        } else {
            // Expects the dialog added by the true branch to still be attached under the same tag.
            val customLoadingDialogFragment =
                parentFragmentManager
                    .findFragmentByTag("customLoadingDialogFrag") as CustomLoadingDialogFragment?
            parentFragmentManager
                .beginTransaction()
                .remove(customLoadingDialogFragment!!)
                .commit()
        }
    }

    companion object {
        fun newInstance(): AccountFragment {
            val fragmentAccount = AccountFragment()
            val args = Bundle()
            fragmentAccount.arguments = args
            return fragmentAccount
        }
    }

    internal lateinit var fragmentView: View
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var loadingView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.account_fragment_view, container, false)
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        showAllPlansView = inflater.inflate(R.layout.show_all_plans_dialog, container, false)
        miniNagVariant0 = inflater.inflate(R.layout.account_mini_nag_layout, container, false)
        miniNagVariant1 = inflater.inflate(R.layout.account_mini_nag_variant_1, container, false)

        // Instances from newInstance carry an empty bundle, so this stays false unless the caller
        // puts the flag in.
        arguments?.let {
            fromCardToLogin = it.getBoolean("FromCardFragment", false)
        }

        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, accountNetworkObserver)
        // Needs fragmentView, so it must run after the layout is inflated above.
        setPrivacyPolicyLinkifyText()
        //Initialise preference helper
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Logged in if an email is stored or a Facebook token exists and has not expired. A null
        // token counts as not logged in.
        isUserLoggedIn = (userPrefsHelper.getEmailFromAccount()?.isNotEmpty()) == true || AccessToken.getCurrentAccessToken()?.isExpired == false
        // Configure Google Sign In
        val signInButton = fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).findViewById<SignInButton>(R.id.googleSigninBtn)
        signInButton.setColorScheme(SignInButton.COLOR_DARK)

        val facebookId = userPrefsHelper.getUserAccount()?.facebookId
        // A null or empty id shows the link prompt and clears the status line.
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
            // With no child there is nothing to measure against, so the touch is consumed but the
            // panel stays visible.
            if (previewLine.getChildAt(0) != null) {
                val previewLine = fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew)
                previewLine.getChildAt(0).getGlobalVisibleRect(outRect)
                // Both sides are in screen coordinates, because getGlobalVisibleRect gives a
                // screen rectangle and rawX/rawY are screen positions rather than view-relative
                // ones.
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideBottomSheetPanel()
                }
            }
            true
        }

        setOnClickListeners()

        // The manager must exist before the callback is registered with it.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager!!,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult) {
                    val accessToken = loginResult.accessToken
                    loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text ="Loading...."
                    // The loading dialog is only shown on success, so cancel and error leave the
                    // screen unchanged.
                    showLoadingDialog(true)
                    viewModel.useLoginInformationAndSendRequest(accessToken,isFromFBLogin, facebookIdLiveData)
                }

                override fun onCancel() {}
                override fun onError(exception: FacebookException) {
                    exception.printStackTrace()
                }
            })
        return fragmentView
    }

    private fun hideBottomSheetPanel() {
        val previewLine = fragmentView.findViewById<LinearLayout>(R.id.bottomSheetPanelVew)
        previewLine.visibility = View.GONE
    }

    private fun updateTextViewsBasedonLoginStatus() {
        // An expired Facebook token forces logged-out whatever email is stored. Otherwise the
        // stored email alone decides.
        isUserLoggedIn = if (AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken()!!.isExpired) {
            // Login Expired so reset name and email, but do not delete
            // oblatia access token to allow refresh token
            false
        } else {
            // Logged in with valid access token
            userPrefsHelper.getEmailFromAccount()?.isNotEmpty() == true
        }


    }

    private fun setPrivacyPolicyLinkifyText(){
        Linkify.addLinks(fragmentView.findViewById<AppCompatTextView>(R.id.privacyPolicyText), Linkify.WEB_URLS)
    }

    private fun updateTryOblatiaBtnText(mCurrentSKU: String?){
        // The one-time in-app product gets the one-tap text. Every other SKU, null included,
        // depends on whether the user has ever subscribed.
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

        // Fetches only when the covers are null or empty, so a populated list is not reloaded on
        // every resume.
        if (SessionManagerHelper.getInstance().getTop3PopularCategoryBookCovers().value == null ||
            SessionManagerHelper.getInstance().getTop3PopularCategoryBookCovers().value?.isEmpty() == true) {
            viewModel.getPopularCategoryTop3Images()
        }

        updateTextViewsBasedonLoginStatus()

        isUserLoggedIn = (userPrefsHelper.getEmailFromAccount()?.isNotEmpty() == true)

        if (isUserLoggedIn) {
            userPrefsHelper.getUserAccount()?.expirationAndroid
        }
    }

    /**
     * A null list loads as an empty one.
     */
    private val imageUrlsObserver = Observer<ArrayList<String>?> { top3PopularCategoryBookCoversList ->
        miniNagVariant1.findViewById<LinearLayout>(R.id.popularCatBookCovers)
            .findViewById<IRNagBookCoversLayout>(R.id.nagBookCoversLayout)
            .loadBookCoverImages(top3PopularCategoryBookCoversList ?: arrayListOf())
    }
}
