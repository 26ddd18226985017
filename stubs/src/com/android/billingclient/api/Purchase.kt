// Stand-in for Play Billing's Purchase: read from the purchase's JSON, as Play hands it over
// (productIds, purchaseToken, orderId, purchaseTime, purchaseState 0 purchased / 4 pending,
// autoRenewing, acknowledged). The billing stand-in owns none; only a test's own
// BillingClient.addPurchaseForTest makes one.
package com.android.billingclient.api

import org.json.JSONObject

class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    val products: List<String>
        get() {
            val list = ArrayList<String>()
            json.optJSONArray("productIds")?.let { for (i in 0 until it.length()) list.add(it.getString(i)) }
            if (list.isEmpty() && json.has("productId")) list.add(json.getString("productId"))
            return list
        }

    val purchaseToken: String
        get() = json.optString("purchaseToken", json.optString("token"))

    val orderId: String
        get() = json.optString("orderId")

    val purchaseTime: Long
        get() = json.optLong("purchaseTime")

    val purchaseState: Int
        get() = when (json.optInt("purchaseState", 1)) {
            0 -> PurchaseState.PURCHASED
            4 -> PurchaseState.PENDING
            else -> PurchaseState.UNSPECIFIED_STATE
        }

    val isAutoRenewing: Boolean
        get() = json.optBoolean("autoRenewing")

    val isAcknowledged: Boolean
        get() = json.optBoolean("acknowledged", true)

    override fun toString(): String = "Purchase. Json: $originalJson"
}
