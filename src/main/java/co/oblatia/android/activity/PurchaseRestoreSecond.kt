/*
 * Behaves exactly like purchaseRestoreFirst: it purchases the activity's selectedPlanId through
 * the IRBillingManager instance.
 */
package co.oblatia.android.activity

import co.oblatia.android.billing.IRBillingManager

fun purchaseRestoreSecond(activity: IRMainNagActivity) {
    IRBillingManager.getInstance(activity)
        .purchaseRespectiveSubscription(activity.selectedPlanId, activity)
}
