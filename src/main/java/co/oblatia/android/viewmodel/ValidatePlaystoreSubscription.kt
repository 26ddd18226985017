/*
 * Validates a Play Store subscription purchase through the repository and publishes whether it is
 * still unexpired to SessionManagerHelper's playstoreSubscriptionIsValid. A null purchase sets
 * that flag to null, and otherwise only an HTTP 200 success updates it. Each write to the flag
 * runs on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.PurchaseValidationResponse
import co.oblatia.android.network.IRNetworkResult
import com.android.billingclient.api.Purchase
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AccountFragViewModel.validatePlaystoreSubscription(currentSubscription: Purchase?) {
    if (currentSubscription == null) {

        withContext(Dispatchers.Main) {
            SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value = null
        }
        return
    }
    val response =
        repository.validatePurchasedSubscription(
            currentSubscription, currentSubscription.purchaseToken,
            currentSubscription.products[0],
            SessionManagerHelper.getInstance().subject,
            appsFlyerId
        )
    // Failures and non-200 successes leave the flag at its earlier value.
    when (response) {
        is IRNetworkResult.Success -> {

            if (response.response.code() == 200) {
                val respo = response.response.body() as? PurchaseValidationResponse
                saveRequiredUserDetails(respo)
                // A missing body or expiration gives 0, which compares as expired, and
                // 1,700,000,000 seconds becomes 1,700,000,000,000 ms.
                val calendar = Calendar.getInstance()
                // The expiration is given in seconds
                calendar.timeInMillis = (respo?.expirationAndroid ?: 0L) * 1000

                val paymentState=respo?.paymentState ?: ""
                val purchaseState = respo?.purchaseState ?: ""

                // The payment event fires at most once, guarded by a preference that is set right
                // after publishing, and either state string matches ignoring case.
                if (UserAccountPrefsHelper.getInstance(getApplication<Application>()).isSubscriptionPaymentEventDone.not()
                    && (paymentState.equals("Payment Received", true) ||
                            purchaseState.equals("Purchased", true))
                ){
                        billingManager.publishSubscriptionPaymentEvent()
                        UserAccountPrefsHelper.getInstance(getApplication<Application>()).updateSubscriptionPaymentPrefs(true)

                }

                withContext(Dispatchers.Main) {
                    // An expiry equal to the current time counts as invalid.
                    SessionManagerHelper.getInstance().playstoreSubscriptionIsValid.value =
                        (calendar.timeInMillis > Calendar.getInstance().timeInMillis)
                }
            }
        }
        else -> {}
    }
}
