package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.analytics.UniqueIdProvider
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import timber.log.Timber

class AccountFragment : Fragment() {
    companion object {
        fun newInstance(): AccountFragment = AccountFragment().apply {
            arguments = Bundle()
        }

        /**
         * Lives in the companion object, so the fragment is passed in explicitly. It can still
         * reach the fragment's private members because it is declared inside the same class.
         */
        private fun logoutResponseObserver(
            accountFragment: AccountFragment,
            it: IRNetworkResult
        ) {
            when (it) {
                is IRNetworkResult.Requesting -> {
                    // The message is set before the dialog is shown, so the text is never blank
                    // while the logout request runs.
                    accountFragment.loadingView
                        .findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                    accountFragment.showLoadingDialog(true)
                }
                is IRNetworkResult.Success -> {
                    // The dialog is hidden on every Success, whatever the status code, so a
                    // non-200 reply never leaves it on screen.
                    accountFragment.showLoadingDialog(false)
                    // Only 200 counts as a completed logout. Any other code leaves the session and
                    // the UI untouched and just shows a toast.
                    when (it.response.code()) {
                        200 -> {
                            // The session is cleared before the stored account and local card
                            // data, and the experiments request comes after all of them.
                            SessionManagerHelper.getInstance().setSubject("")
                            UniqueIdProvider.regenerateUniqueId(accountFragment.fragmentView.context)
                            SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value =
                                false
                            accountFragment.userPrefsHelper.apply {
                                clearSessionAndAccount()
                            }
                            accountFragment.cardsViewModel.deleteLocalData()
                            accountFragment.viewModel.requestExperimentsApi()
                            accountFragment.fragmentView
                                .findViewById<NestedScrollView>(R.id.loggedInAccLayout).visibility = View.GONE
                            accountFragment.fragmentView
                                .findViewById<LinearLayout>(R.id.loginOrCreateAccLayout).visibility =
                                View.VISIBLE
                            accountFragment.showDefaultCrateAccLayout()
                            // This is set only after the layout has switched, so the flag and the
                            // visible layout change together.
                            accountFragment.isUserLoggedIn = false

                            accountFragment.fragmentView.context.applicationContext.apply {
                                (this as OblatiaApp).setFilterStatus(false)
                            }

                            if (accountFragment.activity is BottomNavigationActivity) {

                                var whichTabToShow = 0

                                // Variants 0 and 1 open tab 1 and variant 2 opens tab 5. Any other
                                // variant keeps the default of 0.
                                when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                                    0, 1 -> {
                                        whichTabToShow = 1
                                    }
                                    2 -> {
                                        whichTabToShow = 5
                                    }
                                }

                                if (accountFragment.activity is BottomNavigationActivity) {
                                    (accountFragment.activity as BottomNavigationActivity)
                                        .replaceFragmentUsingTabId(whichTabToShow)
                                } else {
                                    accountFragment.context?.let {
                                        val intent = Intent(it, BottomNavigationActivity::class.java)
                                        intent.putExtra(
                                            "fragment_id",
                                            whichTabToShow
                                        )
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        it.startActivity(intent, null)
                                    }
                                    accountFragment.activity?.finish()
                                }
                            }

                        }
                        else -> {
                            // The status code is looked up in the error map. If there is no entry,
                            // the generic "oops" string is used instead.
                            Toast.makeText(
                                accountFragment.fragmentView.context,
                                NetworkConstants.getErrorCodesMap()[it.response.code()]
                                    ?: accountFragment.context?.resources?.getString(R.string.oops_error_text),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
                is IRNetworkResult.Failure -> {
                    // A Failure only hides the dialog and logs the error. The user sees no
                    // message.
                    accountFragment.showLoadingDialog(false)
                    Timber.d("Something went wrong..." + it.errorMessage)
                }
            }
        }
    }
    private lateinit var viewModel: AccountFragViewModel
    private var isUserLoggedIn = false
    lateinit var fragmentView: View
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var loadingView: View
    private var isFromLogin = false
    private lateinit var cardsViewModel: CardsViewModel

    /**
     * Also resets isFromLogin. showLoginAccLayout never sets that flag, so callers must set it
     * themselves.
     */
    private fun showDefaultCrateAccLayout() {
        clearAllEditors()
        isFromLogin = false
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility = View.GONE
        fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy).visibility = View.VISIBLE
        // The tab separates the plain prompt from the link appended next. append keeps the span
        // intact, while assigning text would replace it.
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text =
            "${context?.resources?.getString(R.string.already_have_an_acc_login_text)}\t"
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).append(
            getSignInSpannableString(
                fragmentView.context.resources.getString(
                    R.string.signin_text
                )
            )
        )
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text =
            context?.resources?.getString(R.string.create_account_btn_text)
        val subHeader = fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<AppCompatTextView>(R.id.accountSubHeader)
        subHeader.text = resources.getString(R.string.create_your_account_text)

    }

    private fun showLoginAccLayout() {
        clearAllEditors()
        // In login mode, the toggle holds only the "create account" link and has no prompt before
        // it.
        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).text = getSignInSpannableString(
            fragmentView.context.resources.getString(
                R.string.create_account_btn_text
            )
        )
        fragmentView.findViewById<AppCompatButton>(R.id.accountBtnWithBg).text =
            context?.resources?.getString(R.string.login_text)
        val subHeader = fragmentView.findViewById<LinearLayout>(R.id.loginOrCreateAccLayout)
            .findViewById<AppCompatTextView>(R.id.accountSubHeader)
        subHeader.text = resources.getString(R.string.login_your_account_text)
        fragmentView.findViewById<AppCompatEditText>(R.id.firstNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.lastNameEditText).visibility = View.GONE
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.forgotPassword).visibility = View.VISIBLE
        // Validation errors left over from the create-account form are cleared so they do not
        // appear on the login fields.
        fragmentView.findViewById<AppCompatEditText>(R.id.emailEditText).error = null
        fragmentView.findViewById<AppCompatEditText>(R.id.passwordEditText).error = null
        fragmentView.findViewById<AppCompatTextView>(R.id.createAccPrivacy).visibility = View.GONE
    }

    /**
     * Styles the whole given string as a link that calls the toggle's own click handler, so
     * tapping the link behaves like tapping the toggle.
     */
    private fun getSignInSpannableString(string: CharSequence): SpannableString {
        val ss =
            makeLinkSpan(
                string,
                object :
                    ClickableSpan() {
                    override fun onClick(widget: View) {
                        fragmentView.findViewById<AppCompatTextView>(R.id.loginToggleBtn).callOnClick()
                    }

                    // super is not called, so ClickableSpan's default link colour and underline
                    // are never applied. The colour comes from the ForegroundColorSpan below.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                })
        // The span covers the whole string. For example, a 7-character label gets the span over
        // [0, 7).
        ss.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    fragmentView.context, R.color.login_text_color
                )
            ), 0, string.length, 0
        )
        return ss
    }
}
