/*
 * Shows an account-deletion screen where a confirmation dialog triggers the delete call on
 * DeleteAccountViewModel, and the observed result drives a loading dialog, an error toast or a
 * success state. On HTTP 200 the screen changes its button label to got_it and wipes the local
 * session, account, card and library data without leaving. From then on the button label acts as
 * the screen's state: while it still reads delete_account the button asks for confirmation, and
 * otherwise both the button and back relaunch into BottomNavigationActivity.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.UniqueIdProvider
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.BookViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.DeleteAccountViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeleteAccountActivity : AppCompatActivity() {

    private var alertDialogDelete: AlertDialog? = null
    private var loadingDialog: android.app.AlertDialog? = null
    private lateinit var loadingView: View
    private lateinit var deleteAccountViewModel: DeleteAccountViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var accountViewModel: AccountFragViewModel
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var bookViewModel: BookViewModel
    private var anySubscriptions = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delet_account)
        loadingView = layoutInflater.inflate(R.layout.loading_dialog_layout, null, false)
        deleteAccountViewModel = ViewModelProvider(this)[DeleteAccountViewModel::class.java]
        accountViewModel = ViewModelProvider(this)[AccountFragViewModel::class.java]
        cardsViewModel = ViewModelProvider(this)[CardsViewModel::class.java]
        bookViewModel = ViewModelProvider(this)[BookViewModel::class.java]

        // The observer property is initialized when the activity is constructed, so it already
        // exists here, and it is bound to this activity's lifecycle.
        deleteAccountViewModel.deleteUserAccount.observe(this, deleteAccountObserver)

        anySubscriptions =
            IRBillingManager.getInstance(this).hasSubscribedAtLeastOnce()
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)
        setOnClickListeners()
    }

    private fun setOnClickListeners() {

        findViewById<RelativeLayout>(R.id.relative_delete_account).setOnClickListener {
            // A label that still reads delete_account means nothing has been deleted yet; any
            // other label (got_it after success) relaunches the home screen.
            if (findViewById<AppCompatTextView>(R.id.deleteAccountText).text.equals(getString(R.string.delete_account)))
                showDeleteAlertDialog()
            else
                reLaunchApplicationAndClearCache(true)
        }

        findViewById<AppCompatImageView>(R.id.delete_back).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Clears all local traces of the signed-in user: the old subject is kept as unLinkSubjectId
     * before being blanked, a new unique id is generated, the subscription flag is reset, and
     * prefs and card data are cleared. With launchHome false only the data is cleared and the
     * activity stays open.
     */
    private fun reLaunchApplicationAndClearCache(launchHome: Boolean) {
        SessionManagerHelper.getInstance().unLinkSubjectId =
            SessionManagerHelper.getInstance().subject
        SessionManagerHelper.getInstance().subject = ""
        UniqueIdProvider.regenerateUniqueId(this)

        SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value = false
        userPrefsHelper.clearSessionAndAccount()
        cardsViewModel.deleteLocalData()
        // Library rows are deleted on an IO coroutine that is not awaited, so the relaunch below
        // can run before the deletion finishes.
        CoroutineScope(Dispatchers.IO).launch {
            bookViewModel.deleteLibraryDataInDB()
        }
        accountViewModel.requestExperimentsApi()
        (applicationContext as OblatiaApp).setFilterStatus(false)

        // Restart the application with a clean slate
        if (launchHome) {
            // Experiment variant 0 or 1 opens tab 1; any other variant, for example 2, opens tab
            // 0.
            val tabId =
                when (ExperimentUtils.getExperimentVariantForCardsStandaloneTab()) {
                    0, 1 -> 1
                    else -> 0
                }
            if (applicationContext is BottomNavigationActivity) {
                (applicationContext as BottomNavigationActivity).replaceFragmentUsingTabId(tabId)
            } else {
                Intent(this, BottomNavigationActivity::class.java).apply {
                    putExtra("fragment_id", tabId)
                    // NEW_TASK with CLEAR_TOP starts the home activity with the fragment_id extra,
                    // and finish() then removes this screen.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }.also { intent -> startActivity(intent); finish() }
            }
        }
    }

    private fun showDeleteAlertDialog() {
        // Returns early so repeated taps never stack a second dialog over a visible one.
        if (alertDialogDelete?.isShowing == true) {
            return
        }
        if (alertDialogDelete?.isShowing!=true) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.delete_account_sure))

            // Positive Button
            builder.setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                // Only the Yes button reaches the delete request; No or a tap outside just
                // dismisses the dialog.
                showDeleteAccountApiAndLoading()
            }

            // Negative Button
            builder.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }

            // Optional: Cancelable - allows dialog to be dismissed when touched outside
            builder.setCancelable(true)

            // Create the dialog
            alertDialogDelete = builder.create()

            // Show the dialog
            alertDialogDelete!!.show()
        }
    }

    private fun showDeleteAccountApiAndLoading() {
        AnalyticsUtils.deleteAccountEventTapped(this, "Account Deleted",UserAccountPrefsHelper.getInstance(this).loginId)
        deleteAccountViewModel.deleteUserAccount()
    }

    /**
     * Requesting shows the loading dialog; Success and Failure hide it before anything else.
     */
    private val deleteAccountObserver = Observer<IRNetworkResult> {
        if (it is IRNetworkResult.Requesting) {
            showLoadingDialog(true)
        } else if (it is IRNetworkResult.Success) {
            showLoadingDialog(false)
            if (it.response.code() == 200) {
                findViewById<AppCompatTextView>(R.id.textDelete).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.textAccountDeleted).visibility = View.VISIBLE
                findViewById<AppCompatTextView>(R.id.deleteAccountText).text = getString(R.string.got_it)
                setTextSpannable()
                // Passing false keeps the user on this screen to read the confirmation while local
                // data is wiped; home is launched later from the button or from back.
                reLaunchApplicationAndClearCache(false)
            } else {
                // Status codes missing from errorCodesMap fall back to the generic oops message.
                var errorText = NetworkConstants.errorCodesMap[it.response.code()]
                if(errorText==null){
                    errorText = resources?.getString(R.string.oops_error_text)
                }
                Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show()
            }
        } else if (it is IRNetworkResult.Failure) {
            // A Failure only hides the loader and shows no message.
            showLoadingDialog(false)
        }
    }

    private fun setTextSpannable() {
        val textSpannableBuilder = SpannableString(findViewById<AppCompatTextView>(R.id.textAccountDeleted).text.toString())
        // Bolds characters 0 to 14 (the end index 15 is exclusive), so the confirmation text must
        // have at least 15 characters or setSpan throws.
        textSpannableBuilder.setSpan(StyleSpan(Typeface.BOLD), 0, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<AppCompatTextView>(R.id.textAccountDeleted).text = textSpannableBuilder
    }

    private fun showLoadingDialog(show: Boolean) {
        if (show) {
            // loadingView is inflated once and reused, and a View can have only one parent, so it
            // is detached from the previous dialog before being shown again.
            loadingView.parent?.let { viewParent ->
                (viewParent as ViewGroup).removeView(loadingView)
            }
            loadingDialog = AppUtils.getLoadingAlertDialog(this, loadingView)?.show()
        } else {
            loadingDialog?.let { alertDialog ->
                if (alertDialog.isShowing) {
                    alertDialog.dismiss()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After a successful delete the label no longer reads delete_account, so back also
        // relaunches home after the default back handling.
        if (!findViewById<AppCompatTextView>(R.id.deleteAccountText).text.equals(getString(R.string.delete_account)))
            reLaunchApplicationAndClearCache(true)
    }
}
