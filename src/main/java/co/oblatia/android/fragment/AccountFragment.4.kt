/*
 * Holds the state and helpers of an account screen built as a fragment. Login status comes from
 * the current Facebook access token together with the email stored by UserAccountPrefsHelper, and
 * is kept in isUserLoggedIn. A loading dialog is added to and removed from the parent fragment
 * manager under a shared tag. A network observer refreshes connectivity views over the activity's
 * root view. The view and helper fields are lateinit, so they must be assigned before any method
 * that reads them runs.
 */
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
     * The Boolean value is ignored; each emission hands this fragment and the window's root view
     * to ConnectivityViewUtil, and nothing happens while no activity is attached.
     */
    private val accountNetworkObserver = Observer<Boolean> {
        val rootView = activity?.window?.decorView?.rootView
        rootView?.let { ConnectivityViewUtil.showOrHideNetworkViews(this, it) }
    }

    private val facebookIdLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * Both branches use the tag "customLoadingDialogFrag": showing adds the dialog under it and
     * hiding finds it by the same tag, so a hide call expects an earlier show.
     */
    private fun showLoadingDialog(shouldShowDialog: Boolean) {
        if (shouldShowDialog) {
            parentFragmentManager
                .beginTransaction()
                .add(
                    loadingView?.id ?: R.id.loadingView,
                    CustomLoadingDialogFragment.newInstance(),
                    "customLoadingDialogFrag"
                )
                .commit()
        } else {
            val customLoadingDialogFragment =
                parentFragmentManager
                    .findFragmentByTag("customLoadingDialogFrag") as CustomLoadingDialogFragment?
            parentFragmentManager
                .beginTransaction()
                .remove(customLoadingDialogFragment!!)
                .commit()
        }
    }

    internal lateinit var fragmentView: View
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var loadingView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private fun updateTextViewsBasedonLoginStatus() {
        // An expired Facebook token gives false even with a stored email; with no token or a valid
        // one, the result is true only when the stored email is non-null and non-empty.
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
        // Only web URLs in the privacy policy text become links, and fragmentView must already be
        // assigned.
        Linkify.addLinks(fragmentView.findViewById<AppCompatTextView>(R.id.privacyPolicyText), Linkify.WEB_URLS)
    }
}
