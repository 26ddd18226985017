/*
 * Holds a response id, possibly null, and a message that defaults to empty.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class EmailResponse(
	@SerializedName("id")
	val id: String?,
	@SerializedName("message")
	val message : String = ""
)
