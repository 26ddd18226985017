/*
 * Asks the billing manager instance to purchase selectedPlanId, passing the fragment's host
 * activity.
 */
package co.oblatia.android.fragment

import co.oblatia.android.billing.IRBillingManager

private suspend fun SettingsFragment.restoreSubscriptionPurchase() { IRBillingManager.getInstance(fragmentView.context).purchaseRespectiveSubscription(selectedPlanId, appCompatActivity) }
