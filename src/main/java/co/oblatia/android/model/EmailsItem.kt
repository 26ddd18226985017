/*
 * Wraps one email address from JSON, defaulting to an empty string.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class EmailsItem(
	@SerializedName("email")
	val email: String = ""
)
