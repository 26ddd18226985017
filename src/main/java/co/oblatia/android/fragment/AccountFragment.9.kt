package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.activity.CannotFindBookFeedbackActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

class AccountFragment : Fragment() {

    lateinit var fragmentView: View
    private var isFromFBLogin=false
    private lateinit var viewModel:AccountFragViewModel
    /**
     * Sign-in results are matched on this code, so it must not clash with other request codes this
     * fragment uses.
     */
    private var GOOGLE_SIGNIN_REQ_CODE=100

    companion object{
        fun newInstance() =
            AccountFragment().apply {
                // The arguments are an empty Bundle, not null, so code that reads them gets no
                // null.
                arguments = Bundle()
            }
    }

    private fun onGoogleSignInClick(view:View){
        // The ID token is requested for the web client id, and the email scope is requested as
        // well.
        val options=GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(fragmentView.context.resources.getString(R.string.default_web_client_id))
            .requestEmail().build()
        val signInClient=GoogleSignIn.getClient(getAppCompatActivity(),options)
        startActivityForResult(signInClient.signInIntent,GOOGLE_SIGNIN_REQ_CODE)
    }

    private fun onFirstPlanClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),122)
        // Both plan buttons buy whatever getSelectedPlanId returns, not a plan fixed to the
        // button. Only the vibrate argument differs.
        purchaseSubscription(getSelectedPlanId())
    }

    private fun onSecondPlanClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),123)
        purchaseSubscription(getSelectedPlanId())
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

    private fun onFeedbackClick(view:View){
        AnalyticsUtils.logFeedbackOpenEvent(fragmentView.context)
        context?.let {
            val spintent=Intent(it,CannotFindBookFeedbackActivity::class.java)
            // NEW_TASK is needed here because the activity is started from a plain Context rather
            // than through the fragment.
            spintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(spintent,null)
        }
    }

    private  fun onFacebookLoginClick(view: View){
        HapticFeedbackUtil.vibrate(requireContext(),124)
        // This is set on both paths, for logout as well as for a new login.
        isFromFBLogin=true
        // The same button logs in when there is no Facebook token and logs out when there is one.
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

    private fun onShareClick(view:View){
        val shareIntent=Intent()
        shareIntent.action=Intent.ACTION_SEND
        shareIntent.type="text/plain"
        shareIntent.putExtra(Intent.EXTRA_TEXT,fragmentView.context.resources.getString(R.string.share_oblatia_app_text))
        startActivity(Intent.createChooser(shareIntent,"Share via"))
    }

    private fun onFacebookLikeClick(view: View){
        AnalyticsUtils.logLikeOnFacebookEvent(fragmentView.context)
        AppUtils.launchActionUrl(fragmentView.context,"https://www.facebook.com/exampleapp/")
    }

    private fun onTwitterClick(view:View){
        AppUtils.launchActionUrl(fragmentView.context,"https://twitter.com/exampleapp")
    }

    // The button label decides whether this resets the password, creates an account or logs in
    private fun onSubmitClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),125)
        val btnText=fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text.toString()
        val userEnteredEmail=fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).editableText.toString().trim()
        // An empty email skips the reset branch and reaches the required-field checks below, so an
        // empty reset form reports missing fields instead.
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
        // Leading and trailing spaces are dropped from the password before it is sent, as with the
        // other fields.
        val userEnteredPassword=fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).editableText.toString().trim()
        if(userEnteredEmail.isEmpty()||userEnteredPassword.isEmpty()){
            checkInputLayoutErrors(userEnteredEmail,userEnteredPassword,userFirstName,userLastName)
            return
        }
        if(!AppUtils.isValidEmail(userEnteredEmail)){
            fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error="Please enter valid Email"
            clearAllEditors()
            return
        }
        // This runs only when both names are filled in. With a name missing, it falls through to
        // the per-field errors at the end.
        if(btnText==context?.resources?.getString(R.string.create_account_btn_text)&&userFirstName.isNotEmpty()&&userLastName.isNotEmpty()){
            checkInputLayoutErrors(userEnteredEmail,userEnteredPassword,userFirstName,userLastName)
            viewModel.createAccount(userFirstName,userLastName,userEnteredEmail,userEnteredPassword)
            AppUtils.hideSoftKeyBoard(fragmentView.context,fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText))
            return
        }
        if(btnText==context?.resources?.getString(R.string.login_text)){
            // Single spaces stand in for the names, which are hidden in login mode, so only the
            // email and password checks can fail.
            checkInputLayoutErrors(userEnteredEmail,userEnteredPassword," "," ")
            viewModel.doLogin(userEnteredEmail,userEnteredPassword)
            AppUtils.hideSoftKeyBoard(fragmentView.context,fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText))
            return
        }
        // This is reached when a name is missing in create-account mode, or when the label matches
        // none of the three strings.
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error=if(userEnteredPassword.isEmpty()) "Please enter password" else null
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).error=if(userFirstName.isEmpty()) "Please enter first name" else null
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).error=if(userLastName.isEmpty()) "Please enter last name" else null
    }

    private fun onLoginToggleClick(view:View){
        HapticFeedbackUtil.vibrate(requireContext(),126)
        clearAllEditors()
        // The mode is read from the toggle's own label, matched case-insensitively against "Sign
        // In"; any other label falls back to the create-account layout.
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

    private fun onLogoutClick(view:View){
        performLogout()
        (AccessToken.getCurrentAccessToken())?.let {
            if(!it.isExpired)
                LoginManager.getInstance().logOut()
        }
    }
}
