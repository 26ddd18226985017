/*
 * Issues the same billing manager purchase call for selectedPlanId and the fragment's host
 * activity.
 */
package co.oblatia.android.fragment

import co.oblatia.android.billing.IRBillingManager

private suspend fun SettingsFragment.restoreSubscriptionPurchaseRetry() { IRBillingManager.getInstance(fragmentView.context).purchaseRespectiveSubscription(selectedPlanId, appCompatActivity) }
