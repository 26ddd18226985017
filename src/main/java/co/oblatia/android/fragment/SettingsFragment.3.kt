package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.DarkModeActivity
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CommonProfileViewModel

class SettingsFragment : Fragment(), OnDayNightStateChanged {

    
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var facebookIdLiveData: MutableLiveData<String> = MutableLiveData<String>()
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    
    private var loadingDialog: AlertDialog? = null
    private lateinit var loadingView: View
    private lateinit var miniNagVariant1: View
    private lateinit var playStoreDialogView: View
    private var playStoreLoginDialog: AlertDialog? = null

    /**
     * Attached from the retry button. False re-wires the dialog buttons so the user can retry
     * again. True dismisses the login dialog. The flag is passed straight to
     * hidePlayStoreDependent, so true hides the purchase views.
     */
    private val loadSkuLiveData = Observer<Boolean> { isLoadedSkuDetails ->
        hidePlayStoreDependent(isLoadedSkuDetails)
        if (!isLoadedSkuDetails) {
            playStoreIconClickable()
        } else
            playStoreLoginDialog?.dismiss()
    }


    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
    
    

    
    
    /**
     * Null notification flags are sent as false. With no notification_setting at all, an empty map
     * is sent under that key, not null.
     */
    fun sendProfileNotificationsData() {
        val userDataPatchRequestApp = hashMapOf<String, Any?>()
        val notificationSettings = hashMapOf<String, Any?>()

        profileDataPref.notification_setting?.let {
            notificationSettings["social"] = it.social ?: false
            notificationSettings["new_book"] = it.new_book ?: false
        }
        userDataPatchRequestApp["firstname"] = profileDataPref.firstname
        userDataPatchRequestApp["lastname"] = profileDataPref.lastname
        userDataPatchRequestApp["description"] = profileDataPref.description
        userDataPatchRequestApp["website"] = profileDataPref.website
        userDataPatchRequestApp["userhandle"] = profileDataPref.userhandle
        userDataPatchRequestApp["notification_setting"] = notificationSettings
        commonProfileViewModel.sendProfileData(userDataPatchRequestApp)
    }

    
    
    /**
     * Any host that is not a BottomNavigationActivity is cast to AccountActivity, so attaching to
     * another activity throws ClassCastException here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        when (context) {
            is BottomNavigationActivity -> {
                setAppCompatActivity(context)
            }
            else -> {
                setAppCompatActivity(context as AccountActivity)
            }
        }
    }


    
    private fun linkFbResponseObserver(result: IRNetworkResult) {
        when (result) {
            is IRNetworkResult.Requesting -> {
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                // A Success that carries HTTP 500 counts as a failed link. It shows a snackbar and
                // leaves the stored account unchanged.
                if (result.response.code() == 500) {
                    showLoadingDialog(false)
                    AppUtils.getSnackBar(
                        fragmentView.findViewById<LinearLayout>(R.id.ll_settings),
                        getString(R.string.facebook_linked_failed)
                    ).show()
                    return
                }
                showLoadingDialog(false)
                val userAccount = userPrefsHelper.userAccount
                // The stored id comes from facebookIdLiveData, so this path serves both linking
                // and unlinking. A null or empty id means unlinked and picks the link label below.
                userAccount?.let { it.facebookId = facebookIdLiveData.value }
                userPrefsHelper.updateUserAccountInPrefs(userAccount)
                if (userAccount?.facebookId.isNullOrEmpty()) {
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text =
                        fragmentView.context.resources.getString(R.string.link_with_fb_account)
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text = ""
                } else {
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAcc).text =
                        fragmentView.context.resources.getString(R.string.unlink_with_fb_account)
                    fragmentView.findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).text =
                        fragmentView.context.resources.getString(R.string.link_fb_status)
                }
            }
            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
            }
        }
    }

    
    
    /**
     * loadingView is reused across dialogs. A view can have only one parent, so it is detached
     * from the previous dialog before being set again. Nothing is shown while the fragment is not
     * visible.
     */
    private fun showLoadingDialog(show: Boolean) {
        if (show && this.isVisible) {
            if (loadingView.parent != null) {
                val parentViewGroup = loadingView.parent as ViewGroup
                parentViewGroup.removeView(loadingView)
            }
            if (this.isVisible)
                loadingDialog =
                    AppUtils.getLoadingAlertDialog(
                        fragmentView.context,
                        loadingView
                    )?.show()
        } else if (loadingDialog?.isShowing == true) {
            loadingDialog!!.dismiss()
        }
    }

    
    private fun showPlayStoreLoadingDialog() {
        val builder: AlertDialog.Builder = fragmentView.context.let {
            AlertDialog.Builder(it)
        }
        // If the view is still held by an earlier dialog it is detached and reused. Otherwise a
        // fresh layout is inflated.
        if (playStoreDialogView.parent != null) {
            // Remove the view from the parent ViewGroup
            val parentViewGroup = playStoreDialogView.parent as ViewGroup
            parentViewGroup.removeView(playStoreDialogView)
        } else
            playStoreDialogView =
                layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)

        builder.setView(playStoreDialogView)
        playStoreLoginDialog = builder.create()
        // Runs after the view is chosen because it writes into playStoreDialogView.
        showDefaultLayoutInputs()
        playStoreLoginDialog?.show()
    }

    private fun playStoreIconClickable() {
        val subScribeBtn = playStoreDialogView.findViewById<Button>(R.id.login_play_store)
        subScribeBtn.setSingleOnClickListener {
            val packageManager = fragmentView.context.packageManager
            // Null when the store app is not installed or has no launcher entry.
            val intent = packageManager.getLaunchIntentForPackage("com.android.vending")
            if (intent != null) {
                startActivity(intent)
            } else {
                Toast.makeText(
                    fragmentView.context,
                    "There is no play store app available",
                    Toast.LENGTH_LONG
                ).show()
            }

        }

        val skipForNow = playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
        skipForNow.setSingleOnClickListener {
            // hide() keeps the dialog object, so a later true from loadSkuLiveData can still
            // dismiss it.
            playStoreLoginDialog?.apply {
                hide()
            }
        }

        val loginTextView = playStoreDialogView.findViewById<TextView>(R.id.retry_login)
        loginTextView.setSingleOnClickListener {
            // Reset billing and reconnect so the SKUs are queried again
            SessionManagerHelper.getInstance().loadSkuLiveData.observe(
                viewLifecycleOwner,
                loadSkuLiveData
            )
            // The old instance is cleared first so the getInstance call below builds a new
            // connection and queries the SKUs again.
            IRBillingManager.getInstance(fragmentView.context).clear()
            IRBillingManager.getInstance(
                fragmentView.context,
                true
            )
        }
    }

    
    fun showDefaultLayoutInputs() {
        val loginTextView = playStoreDialogView.findViewById<TextView>(R.id.retry_login)
        // The tab separates the prefix from the retry span appended next.
        loginTextView.text = "${context?.resources?.getString(R.string.already_signed_in)}\t"
        loginTextView.append(getSignInSpannableString(resources?.getString(R.string.retry)!!))
    }


    /**
     * True hides restore, all-plans, price and subscription info. False shows all four.
     */
    private fun hidePlayStoreDependent(flag: Boolean) {
        if (flag) {
            fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchase).visibility =
                View.GONE
            fragmentView.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).visibility =
                View.GONE
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).isVisible = false
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).isVisible =
                false
        } else {
            fragmentView.findViewById<AppCompatTextView>(R.id.restorePurchase).visibility =
                View.VISIBLE
            fragmentView.findViewById<AppCompatTextView>(R.id.showAllPlansBtn).visibility =
                View.VISIBLE
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.priceText).isVisible = true
            miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).isVisible =
                true
        }
    }
    
    fun navigateToMyActivity() {
        val intent = Intent(requireContext(), DarkModeActivity::class.java)
        startActivity(intent)
    }

    fun openDarkModal() {
        navigateToMyActivity()
    }
}
