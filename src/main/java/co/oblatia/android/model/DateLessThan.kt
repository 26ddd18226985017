/*
 * Holds an epoch-time limit read from the JSON key "AWS:EpochTime".
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class DateLessThan(
	@SerializedName("AWS:EpochTime")
	val aWSEpochTime: Long = 0
)
