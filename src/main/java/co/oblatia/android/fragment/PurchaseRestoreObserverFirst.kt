/*
 * Starts the subscription purchase flow for the fragment's selected plan. It uses the billing
 * manager from the fragment view's context and the fragment's activity.
 */
package co.oblatia.android.fragment

import co.oblatia.android.billing.IRBillingManager

//Coroutine body launched by AccountFragment.purchaseRestoreLiveDataObserver
internal suspend fun purchaseRestoreObserverFirst(fragment: AccountFragment) {
    val iRBillingManager = IRBillingManager.getInstance(fragment.fragmentView.context)
    iRBillingManager.purchaseRespectiveSubscription(fragment.selectedPlanId, fragment.appCompatActivity)
}
