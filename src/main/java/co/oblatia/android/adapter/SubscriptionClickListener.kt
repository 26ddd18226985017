/*
 * Callback that SubscriptionPlansAdapter calls with a tapped plan's product ID and period string.
 */
package co.oblatia.android.adapter

interface SubscriptionClickListener {
    fun onSubscriptionClick(productId:String, subscriptionPeriod:String)
}
