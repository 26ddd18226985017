/*
 * Holds a mutable status flag and variant number for an experiment.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ExperimentRequestModel(
    @SerializedName("status")
    var status: Boolean = false,
    @SerializedName("variant")
    var variant: Int = 0
)
