package co.oblatia.android.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import co.oblatia.android.R
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.viewmodel.AccountFragViewModel
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import java.util.Arrays

class AccountFragment : Fragment() {

    private var isFromFBLogin = false

    private lateinit var viewModel: AccountFragViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var fragmentView: View

    private var facebookIdLiveData = MutableLiveData<String>()

    companion object {
        fun newInstance() =
            AccountFragment().apply {
                // An empty Bundle keeps arguments non-null for later reads.
                arguments = Bundle()
            }
    }


    @SuppressLint("SetTextI18n")
    private fun showResetPasswordForm(view: View) {

        //Change UI to reset form by making visible & invisible some layouts
        clearAllEditors()
        // The editors were cleared first, so hidden fields keep no old input when the form
        // switches.
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text =
            context?.resources?.getString(R.string.reset_pwd_text)
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility = View.GONE

        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text =
            context?.resources?.getString(R.string.already_have_an_acc_login_text)
        // The space keeps the label text and the spannable sign-in link from running together.
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).append(" ")
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn)
            .append(getSignInSpannableString(fragmentView.context.resources.getString(R.string.signin_text)))
    }


    private fun onLinkFacebookClick(view: View) {
        isFromFBLogin =
            false;
        // The label's text picks the action: while it reads the link string, start Facebook login
        // with email and public_profile permissions; any other text unlinks the stored account.
        if (fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text ==
            fragmentView.context.resources.getString(R.string.link_with_fb_account)
        ) {
            // Link user account with Facebook account
            LoginManager.getInstance().logInWithReadPermissions(
                this,
                Arrays.asList("email", "public_profile")
            )

        } else {
            // With no saved account or no facebookId, an empty id is passed on; the unlink result
            // is delivered through facebookIdLiveData.
            val fbId = userPrefsHelper.getUserAccount()?.facebookId ?: ""
            viewModel.doUnLinkWithFbAccount(fbId, facebookIdLiveData)
            LoginManager.getInstance().logOut()
        }
    }

    private fun performLogout() {
        val googleSignInClient = GoogleSignIn.getLastSignedInAccount(fragmentView.context)

        // A null account means no Google sign-in is cached, so only the local logout is needed.
        if (googleSignInClient != null) {
            //Handling google login
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(fragmentView.context.resources.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()


            val googleClient = GoogleSignIn.getClient(appCompatActivity, gso)
            // addOnCompleteListener fires on success or failure, so access is revoked and local
            // logout runs even if Google sign-out fails.
            googleClient.signOut().addOnCompleteListener {
                googleClient.revokeAccess()
                viewModel.doLogout()
            }

        } else {
            viewModel.doLogout()
        }
    }

    private fun clearAllEditors() {
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).setText("")
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).setText("")
    }


    /**
     * Sets or clears an error on each field and returns nothing. A null error removes any earlier
     * message.
     */
    private fun checkInputLayoutErrors(
        email: String,
        password: String,
        firstName: String,
        lastName: String
    ) {

        val emailText = fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText)
        // An empty email fails before the format check runs.
        emailText.error = if (email.isEmpty() || !AppUtils.isValidEmail(email)) {
            "Please enter valid Email"
        } else {
            null
        }

        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).setError(
            if (password.isEmpty()) {
                "Please enter password"
            } else {
                null
            }
        )

        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).setError(
            if (firstName.isEmpty()) {
                "Please enter first name"
            } else {
                null
            }
        )

        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).setError(
            if (lastName.isEmpty()) {
                "Please enter last name"
            } else {
                null
            }
        )
    }

}
