/*
 * Wraps one integer timestamp read from the JSON key traindtimestamp.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class TrainedTimeStamp(
    @SerializedName("traindtimestamp")
    var trainedTimeStamp: Int
)
