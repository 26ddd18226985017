/*
 * One audio track of a book, parsed by Gson and Serializable so instances can go through Java
 * serialization.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * localFileUrl is the only var and defaults to null, so it can be set after parsing, while url
 * keeps the parsed value.
 */
data class AudioItem(
    @SerializedName("duration")
    val duration: Long = 0,

    @SerializedName("bookaudio_id")

    val bookaudioId: Long = 0,
    @SerializedName("display_order")


    val displayOrder: Int = 0,

    @SerializedName("book_id")
    val bookId: Long = 0,
    @SerializedName("title")

    val title: String = "",
    @SerializedName("object_id")

    val objectId: String = "", @SerializedName("local_file_url") var localFileUrl: String? = null,
    @SerializedName("url")


    val url: String = ""
) : Serializable
