/*
 * Describes one text entry of a book, carrying its content as both markdown and html, plus an
 * order value and identifiers.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * Snake_case JSON keys map onto camelCase fields; numbers default to 0 and strings to empty.
 */
data class TextItem(
    @SerializedName("display_order")
    val displayOrder: Int = 0,

    @SerializedName("markdown")
    val markdown: String = "",

    @SerializedName("html")
    val html: String = "",

    @SerializedName("book_id")
    val bookId: Int = 0,

    @SerializedName("title")
    val title: String = "",

    @SerializedName("object_id")
    val objectId: String = "",

    @SerializedName("booktext_id")
    val booktextId: Int = 0
) : Serializable
