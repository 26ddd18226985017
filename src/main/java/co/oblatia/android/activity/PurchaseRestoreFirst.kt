/*
 * Starts a subscription purchase for the activity's selectedPlanId, using the billing manager
 * returned by getInstance.
 */
package co.oblatia.android.activity

import co.oblatia.android.billing.IRBillingManager

fun purchaseRestoreFirst(activity: IRMainNagActivity) {
    IRBillingManager.getInstance(activity)
        .purchaseRespectiveSubscription(activity.selectedPlanId, activity)
}
