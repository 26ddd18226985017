/*
 * Holds a purchase-validation reply (expiry, signature, encoded receipt, renewal, payment and
 * cancel details), mapped from JSON keys by Gson's SerializedName.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * cancelReason is the only var and defaults to -1, not 0; purchaseState alone is nullable and
 * defaults to null rather than an empty string.
 */
data class PurchaseValidationResponse(
    @SerializedName("expiration_android")
    val expirationAndroid: Long = 0,
    @SerializedName("signature")
    val signature: String = "",
    @SerializedName("encoded_receipt")
    val encodedReceipt: String = "",
    @SerializedName("user")
    val user: String = "",
    @SerializedName("expiration_android_istrial")
    val expirationAndroidIstrial: Boolean = false,
    @SerializedName("auto_renewing")
    val isAutoRenewal: Boolean = false,
    @SerializedName("payment_state")
    val paymentState: String = "",
    @SerializedName("auto_renewal_status")
    val autoRenewalStatus: Boolean = false,
    @SerializedName("cancel_reason")
    var cancelReason: Int = -1,
    @SerializedName("purchase_state")
    val purchaseState: String? = null,
    @SerializedName("policy")
    val policy: String = ""
)
