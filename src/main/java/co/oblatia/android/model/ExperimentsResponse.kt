/*
 * Lists the experiments for one subject; the list may be null.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class ExperimentsResponse(
	@SerializedName("subject")
	val subject: String = "",
	@SerializedName("experiments")
	val experiments: List<ExperimentsItem>?
)
