/*
 * Holds one named category with its books and playlists, display order, url and collapse state.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * order falls back to -1 when absent, and the lists stay nullable because an explicit JSON null
 * replaces the empty default.
 */
data class CategoryItem(
    @SerializedName("books") val books: List<BooksItem>? = emptyList(),
    @SerializedName("lists") val playLists: List<PlayListInfoItem>? = emptyList(),
    @SerializedName("name") val name: String = "",
    @SerializedName("order") val order: Int = -1,
    @SerializedName("url") val categoryUrl: String? = "",
    @SerializedName("collapse") var isCollapsed: Boolean = false,
    var totalBookSize: Int = 0
) : Serializable
