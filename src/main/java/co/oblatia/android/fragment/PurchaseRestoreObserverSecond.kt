/*
 * Opens the billing flow for whichever plan the fragment currently has selected. It gets the
 * billing manager through the fragment view's context and hands it the fragment's activity.
 */
package co.oblatia.android.fragment

import co.oblatia.android.billing.IRBillingManager

//Coroutine body launched by AccountFragment.purchaseRestoreLiveDataObserver
internal suspend fun purchaseRestoreObserverSecond(fragment: AccountFragment) {
    val iRBillingManager = IRBillingManager.getInstance(fragment.fragmentView.context)
    iRBillingManager.purchaseRespectiveSubscription(
        fragment.selectedPlanId,
        fragment.appCompatActivity
    )
}
