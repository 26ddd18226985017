/*
 * Lets a user request a password-reset email. The send button validates the address, checks the
 * connectivity flag and then calls doResetPassword on the ViewModel. Results come back through
 * loginResponse as a map from action key to network state. The observer changes the button label
 * while the request runs, and on a 200 it hands the result to processResponse, which replaces the
 * input panel with a confirmation message. Non-200 codes show an alert whose text comes from
 * NetworkConstants.errorCodesMap, and isConnected is kept current by the session's network
 * LiveData.
 */
package co.oblatia.android.activity

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.toEditable
import co.oblatia.android.helper.toast
import co.oblatia.android.model.UserAccount
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel

import kotlinx.android.synthetic.main.activity_forgot_password.*

import timber.log.Timber

class ForgotPasswordActivity : AppCompatActivity() {
    /**
     * Stays false until the network LiveData first emits, and while it is false the send button
     * only shows the no-internet toast.
     */
    var isConnected = false
    private lateinit var viewModel: AccountFragViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        viewModel.loginResponse.observe(this, loginResponseObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver);
        setOnClickListeners()
    }

    /**
     * Property initializers run during construction, so this observer and loginResponseObserver
     * exist before onCreate registers them, even though they are declared after it.
     */
    private val networkObserver = Observer<Boolean> { it ->
        isConnected = it
    }


    fun setOnClickListeners() {
        forgotPasswordBtn.setOnClickListener {
            HapticFeedbackUtil.vibrate(it.context, 107)
            val email = emailEditText.text.toString()
            // An invalid address both flags the field with an error and clears it, so no request
            // is sent and the user retypes from empty.
            if (!AppUtils.isValidEmail(email)) {
                emailEditText.error = "Please enter valid Email"
                emailEditText.setText("".toEditable())
            } else {
                if (isConnected)
                    viewModel.doResetPassword(email)
                else
                    toast(this, resources.getString(R.string.no_internet_taost_message))
            }
        }

        forgotPasswordOK.setOnClickListener {
            HapticFeedbackUtil.vibrate(it.context, 108)
            finish()
        }

        forgotPasswordBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Every entry in the map is handled in turn. Its key is passed on to processResponse, which
     * compares it with AccountAction names.
     */
    private val loginResponseObserver =
        Observer<HashMap<String, IRNetworkResult>>() { result ->
            val keyIterator: Iterator<*> = result.keys.iterator()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next() as String
                val irNetworkResult: IRNetworkResult? = result[key]
                when (irNetworkResult) {
                    is IRNetworkResult.Requesting -> {
                        Log.e("loginresponse", "login response $irNetworkResult")
                        forgotPasswordBtn.text = "Sending email.."
                    }
                    is IRNetworkResult.Success -> {
                        forgotPasswordBtn.text = "Send link to reset password"
                        AppUtils.hideSoftKeyBoard(this, forgotPasswordBtn)
                        if (irNetworkResult.response.code() == 200) {
                            val accountResponse = irNetworkResult.response.body()
                            processResponse(key, accountResponse as? UserAccount)
                        } else {
                            // Codes with no entry in errorCodesMap fall back to the generic oops
                            // text.
                            val errorDialogMsg = NetworkConstants.errorCodesMap[irNetworkResult.response.code()] ?: resources.getString(R.string.oops_error_text)
                            showDialogInFragment(
                                AppUtils.getAlertDialog(
                                    this,
                                    errorDialogMsg
                                )
                            )
                        }
                        (this.applicationContext as OblatiaApp).setFilterStatus(false)
                    }
                    is IRNetworkResult.Failure -> {
                        // The button label is restored on failure too, but the user sees no
                        // message; the error only goes to the logs.
                        forgotPasswordBtn.text = "Send link to reset password"
                        Log.e("loginresponse", "login response $irNetworkResult")
                        Timber.d("Something went wrong..." + irNetworkResult.errorMessage)
                    }
                    // A key whose value is null is skipped.
                    null -> {}
                }

            }
        }

    /**
     * display dialog with the alert message
     */
    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        // A null builder shows nothing.
        builder?.show()
    }

    private fun processResponse(action: String, accountResponse: UserAccount?) {

        // Only RESET_PASSWORD is acted on; any other key that reaches this point is ignored.
        when (action) {
            AccountFragViewModel.AccountAction.RESET_PASSWORD.name -> {
                viewModel.saveInPrefsAndLogAnalyticsEvents(action)
                forgotPassword_inputs.visibility = View.GONE
                forgotPassword_emailSent.visibility = View.VISIBLE
                // Fills the email field's current contents into the email_confirmation template.
                forgotPassword_emailSent.findViewById<AppCompatTextView>(R.id.content).text = String.format(
                    resources.getString(R.string.email_confirmation),
                    emailEditText.text.toString()
                )
            }
        }
    }
}
