/*
 * Holds one user account record as Gson reads it from JSON, with each property bound to its
 * snake_case key through @SerializedName. Every constructor parameter has a default, so Kotlin
 * also generates a no-argument constructor. Gson builds instances through that constructor, so
 * keys missing from the JSON keep their defaults. An explicit JSON null is still written by
 * reflection, even into a non-null type. The class implements java.io.Serializable so whole
 * instances can go through Java object serialization.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The data class bases equals, hashCode, copy and toString on every constructor property. The var
 * properties can still be changed after parsing, which changes equality and hashing too. Expiry
 * data comes in pairs: a Long and a date String each for the apple, android and stripe keys, next
 * to a generic expiration Long. cancelReason defaults to -1 rather than 0, so a missing key stays
 * distinct from a received zero. Java serialization of an instance only succeeds if every
 * BooksItem and LibraryBookUpdates element in the two lists is serializable too.
 */
data class UserAccount(
    @SerializedName("firstname")
    var firstname: String = "",
    @SerializedName("session")
    val session: String = "",
    @SerializedName("subject")
    val subject: String = "",
    @SerializedName("user_editor_role_name")
    val userEditorRoleName: String = "",
    @SerializedName("roles")
    val roles: List<String?>? = listOf(),
    @SerializedName("library")
    var library: List<BooksItem>? = listOf(),
    @SerializedName("library_book")
    var libraryUpdatedBooks: List<LibraryBookUpdates>? = listOf(),
    @SerializedName("created_at")
    val createdAt: Long = 0,
    @SerializedName("stripe_is_active")
    val stripeIsActive: Boolean = false,
    @SerializedName("expiration_apple")
    val expirationApple: Long = 0,
    @SerializedName("expiration_date")
    val expirationDate: String = "",
    @SerializedName("expiration_apple_date")
    val expirationAppleDate: String = "",
    @SerializedName("expiration_android")
    var expirationAndroid: Long = 0,
    @SerializedName("expiration_android_date")
    val expirationAndroidDate: String = "",
    @SerializedName("id")
    val id: Long = 0,
    @SerializedName("email")
    var email: String = "",
    @SerializedName("has_password")
    val hasPassword: Boolean = false,
    @SerializedName("book_editor_role_name")
    val bookEditorRoleName: String = "",
    @SerializedName("is_new")
    val isNew: Boolean = false,
    @SerializedName("object_id")
    val objectId: String = "",
    @SerializedName("encoded_receipt")
    var encodedReceipt: String = "",
    @SerializedName("lastname")
    var lastname: String = "",
    @SerializedName("full_name")
    val fullName: String = "",
    @SerializedName("report_viewer_role_name")
    val reportViewerRoleName: String = "",
    @SerializedName("feedback_receiver_role_name")
    val feedbackReceiverRoleName: String = "",
    @SerializedName("expiration")
    var expiration: Long = 0,
    @SerializedName("experiment_editor_role_name")
    val experimentEditorRoleName: String = "",
    @SerializedName("username")
    var username: String = "",
    @SerializedName("facebook_id")
    var facebookId: String? = "",
    @SerializedName("signature")
    var signature: String = "",
    @SerializedName("stripe_plan_description")
    val stripePlanDescription: String = "",
    @SerializedName("stripe_payment_method")
    val stripePaymentMethod: String = "",
    @SerializedName("expiration_stripe_is_trial")
    var expirationStripeIsTrial: Boolean = false,
    @SerializedName("stripe_plan_id")
    val stripePlanId: String = "",
    @SerializedName("expiration_stripe_date")
    val expirationStripeDate: String = "",
    @SerializedName("stripe_id")
    val stripeId: String = "",
    @SerializedName("policy")
    var policy: String = "",
    @SerializedName("stripe_plan_type")
    val stripePlanType: String = "",
    @SerializedName("expiration_stripe")
    val expirationStripe: Long = 0,
    @SerializedName("expiration_android_istrial")
    var expirationAndroidIstrial: Boolean = false,
    @SerializedName("auto_renewing")
    val isAutoRenewal: Boolean = false,
    @SerializedName("payment_state")
    var paymentState: String = "",
    @SerializedName("auto_renewal_status")
    var autoRenewalStatus: Boolean = false,
    @SerializedName("cancel_reason")
    var cancelReason: Int = -1,
    @SerializedName("user")
    var user: String = "",
    @SerializedName("firebase_id")
    var firebaseId: String = ""
) : Serializable
