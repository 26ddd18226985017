/*
 * Describes one experiment from snake_case JSON keys: ids, name, audience, variant count, creation
 * time and live and status flags.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

/**
 * variant and variantResult default to -1, not 0, so an absent value differs from zero; only
 * variant is reassignable.
 */
data class ExperimentsItem(
    @SerializedName("audience")
    val audience: Int = 0,
    @SerializedName("variant_count")
    val variantCount: Int = 0,
    @SerializedName("variant_result")
    val variantResult: Int = -1,
    @SerializedName("experiment_id")
    val experimentId: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("variant")
    var variant: Int = -1,
    @SerializedName("created_at")
    val createdAt: Int = 0,
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("live")
    val live: Boolean = false,
    @SerializedName("status")
    val status: Boolean = false
)
