/*
 * Gson-mapped page of copy string items; missing keys leave zero offset and limit and an empty
 * list.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class AppCopyStrings (
    @SerializedName("offset")
    val offset: Int = 0,

    @SerializedName("limit")
    val limit: Int = 0,

    @SerializedName("copy")
    val copy: List<CopyStringItem> = arrayListOf()
)
