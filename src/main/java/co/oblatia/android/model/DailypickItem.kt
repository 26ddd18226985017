/*
 * A daily pick entry read by Gson; a missing key keeps its empty, false or zero default, and
 * Serializable lets it be passed whole.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DailypickItem(
    @SerializedName("end_date") val endDate: String = "",
    @SerializedName("book_read") val bookRead: Boolean = false,
    @SerializedName("is_active") val isActive: Boolean = false,
    @SerializedName("signature") val signature: String = "",
    @SerializedName("book_listen") val bookListen: Boolean = false,
    @SerializedName("book_id") val bookId: Long = 0L,
    @SerializedName("user") val user: String = "",
    @SerializedName("policy") val policy: String = "",
    @SerializedName("start_date") val startDate: String = ""
) : Serializable
