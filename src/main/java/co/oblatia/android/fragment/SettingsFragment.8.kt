package co.oblatia.android.fragment

import android.content.Intent
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.util.Linkify
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.IRWebViewActivity
import co.oblatia.android.analytics.UniqueIdProvider
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.CardsViewModel
import com.facebook.CallbackManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class SettingsFragment : Fragment(), OnDayNightStateChanged {

    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var miniNagVariant0: View
    private lateinit var miniNagVariant1: View
    private lateinit var loadingView: View
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var callbackManager: CallbackManager

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }

        private suspend fun logoutResponseObserverCoroutine(settingsFragment: SettingsFragment) {
        }
    }

    /**
     * updates experiments specific elements.
     */
    private fun updateNagViewStatus() {

        // Variant 0 drives miniNagVariant0, while variants 1 and 2 share miniNagVariant1. Any
        // other value changes no visibility. In each branch exactly one of the nag and the "let us
        // know" layout is visible: subscribers see the latter.
        when (ExperimentUtils.experimentVariantForNagViews) {
            0 -> {
                if (viewModel.isSubscribedUser()) {
                    miniNagVariant0.findViewById<LinearLayout>(R.id.accountMiniNagVariant0).visibility =
                        View.GONE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility =
                        View.VISIBLE
                } else {
                    miniNagVariant0.findViewById<LinearLayout>(R.id.accountMiniNagVariant0).visibility =
                        View.VISIBLE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.GONE
                }
            }

            1,
            2,
            -> {
                if (viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<LinearLayout>(R.id.accountMiniNagVariant1).visibility =
                        View.GONE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility =
                        View.VISIBLE
                } else {
                    miniNagVariant1.findViewById<LinearLayout>(R.id.accountMiniNagVariant1).visibility =
                        View.VISIBLE
                    fragmentView.findViewById<NestedScrollView>(R.id.loggedInAccLayout)
                        .findViewById<View>(R.id.accountLetusKnowLayout).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Update text in Subscription info text view.
     */
    private fun updateSubscriptionInfoText(prodId: String) {
        val learnMoreSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                context?.let {
                    val intent = Intent(it, IRWebViewActivity::class.java)

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(intent, null)
                }
            }

        }

        // The lifetime in-app product shows only its price text. Every other product gets a plan
        // label plus a "learn more" link.
        when (prodId) {
            IRBillingManager.SKU_IN_APP_PROD1_ID -> {
                val inAppProductLifetimePlanPrice = viewModel.inAppProductLifetimePlanPrice
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).text =
                    String.format(
                        fragmentView.context.resources.getString(R.string.lifetime_plan_price_info_text),
                        inAppProductLifetimePlanPrice
                    )
            }
            else -> {
                val learnMoreSpannable = AppUtils.makeLinkSpan(
                    fragmentView.context.resources.getString(R.string.subscription_instructions_text), learnMoreSpan
                )

                // Every product other than the yearly SKU is labelled monthly.
                val productPlanTypeLabel = when (prodId) {
                    IRBillingManager.SKU_YEARLY_ID -> fragmentView.context.resources.getString(
                        R.string.yearly_text
                    )
                    else -> fragmentView.context.resources.getString(R.string.monthly_text)
                }
                miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView).text =
                    TextUtils.concat(
                        String.format(
                            fragmentView.context.resources.getString(R.string.subscription_info_text),
                            productPlanTypeLabel
                        ), " ", learnMoreSpannable
                    )

                // The text view is linkified after its text is set so that taps reach the
                // ClickableSpan in learnMoreSpannable.
                BetterLinkMovementMethod.linkify(
                    Linkify.ALL,
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
                )
            }
        }
    }

    /**
     * update text for try oblatia button
     */
    private fun updateTryOblatiaBtnText(prodId: String) {
        when (prodId) {
            IRBillingManager.SKU_IN_APP_PROD1_ID -> {

                miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                    fragmentView.context.resources.getString(R.string.one_tap_buy_text)
            }
            else -> {

                // Users who have subscribed before see the subscribe label instead of the trial
                // label.
                miniNagVariant1.findViewById<AppCompatButton>(R.id.tryOblatiaBtn).text =
                    when (IRBillingManager.getInstance(
                        fragmentView.context
                    ).hasSubscribedAtLeastOnce()) {
                        true -> resources.getString(R.string.subscribe_btn_text)
                        else -> resources.getString(R.string.try_oblatia_btn_txt)
                    }
            }
        }
    }

    /**
     * Results are forwarded to the Facebook CallbackManager so its login callbacks fire. super is
     * called first so the default handling still runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    // sets drawable tint (utility method)
    fun setDrawableTint(tv: AppCompatTextView, drawableId: Int, colorId: Int) {
        val vectorDrawable = ContextCompat.getDrawable(tv.context, drawableId)
        val mutateDrawable = vectorDrawable
        val color = ContextCompat.getColor(tv.context, colorId)
        mutateDrawable?.setTint(color)
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(mutateDrawable, null, null, null)
    }

    private fun logoutResponseObserver(addCardResp: IRNetworkResult) {

        when (addCardResp) {

            is IRNetworkResult.Requesting -> {
                // The message is set before the dialog is shown so it never appears with stale
                // text.
                loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = "Loading...."
                showLoadingDialog(true)
            }

            is IRNetworkResult.Success<*> -> {
                showLoadingDialog(false)

                (addCardResp)?.let {
                    // Only HTTP 200 counts as a completed logout. Any other code inside a Success
                    // result leaves the session untouched and only shows a toast.
                    if (it.response.code() == 200) {
                        // The current subject must be copied into unLinkSubjectId before
                        // setSubject("") below clears it. Reversing these two lines would store
                        // the empty value.
                        SessionManagerHelper.getInstance().unLinkSubjectId =
                            SessionManagerHelper.getInstance().getSubject()
                        SessionManagerHelper.getInstance().setSubject("")


                        // A new unique id is generated so the logged-out device is not tracked
                        // under the previous id.
                        UniqueIdProvider.regenerateUniqueId(fragmentView.context)
                        SessionManagerHelper.getInstance()
                            .playstoreSubscriptionIsValid.value = false
                        // Stored account prefs and local card data are wiped only after the
                        // subject has been saved and cleared above.
                        userPrefsHelper.clearSessionAndAccount()
                        cardsViewModel.deleteLocalData()


                        CoroutineScope(Dispatchers.IO).launch {

                            logoutResponseObserverCoroutine(this@SettingsFragment)
                        }

                        // Experiments are requested again once the session has been cleared.
                        viewModel.requestExperimentsApi()


                        (fragmentView.context.applicationContext as OblatiaApp).filterStatus =
                            false
                        // dynamic tab for A/B test
                        var whichTabToShow = 0

                        // Variants 0 and 1 open tab 1 after logout. Any other variant keeps the
                        // default tab 0.
                        when (ExperimentUtils.experimentVariantForCardsStandaloneTab) {
                            0, 1 -> {
                                whichTabToShow = 1
                            }
                        }

                        // check for if the container of this fragment is activity
                        // or the bottom navigation host fragment.
                        if (activity is BottomNavigationActivity) {
                            (activity as BottomNavigationActivity).replaceFragmentUsingTabId(
                                whichTabToShow
                            )
                        } else {
                            // container being activity. start the bottom navigation host activity.

                            context?.let { context ->
                                val intent =
                                    Intent(context, BottomNavigationActivity::class.java).also {

                                        it.putExtra(
                                            "fragment_id",
                                            whichTabToShow
                                        )

                                        // NEW_TASK together with CLEAR_TASK drops the existing
                                        // task, so Back cannot return to screens from the
                                        // logged-out session.
                                        it.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                        it.flags =
                                            it.flags or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        it.flags =
                                            it.flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                context.startActivity(
                                    intent, null
                                )
                            }

                            // Finishing the host after startActivity ensures this screen is not
                            // left behind the new one.
                            activity?.finish()
                        }
                    } else {

                        // The message is looked up by HTTP code in errorCodesMap. Codes not in the
                        // map fall back to the generic oops text.
                        Toast.makeText(
                            fragmentView.context,
                            NetworkConstants.errorCodesMap[it.response.code()]
                                ?: context?.resources?.getString(R.string.oops_error_text), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            is IRNetworkResult.Failure -> {

                // A failure hides the loader and is only logged. The user stays logged in and no
                // message is shown.
                showLoadingDialog(false)
                Timber.d(
                    "Something went wrong..." + (addCardResp as IRNetworkResult.Failure).errorMessage
                )
            }
        }
    }
}
