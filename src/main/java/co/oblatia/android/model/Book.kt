/*
 * Serializable book record with snake_case property names and no SerializedName annotations.
 */
package co.oblatia.android.model

import java.io.Serializable

/**
 * Only cover_url may be null; google_book_meta defaults to a new GoogleBookMeta.
 */
data class Book (
    val author_name: String = "",
    val book_id: Long = 0,
    val cover_url: String? = null,
    val is_google_book: Boolean = false,
    val isbn: String = "",
    val subtitle: String = "",
    val thumbnail_url: String = "",
    val title: String = "",

    val google_book_meta: GoogleBookMeta = GoogleBookMeta()
): Serializable
