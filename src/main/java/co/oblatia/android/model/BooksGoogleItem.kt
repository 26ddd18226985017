package co.oblatia.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A book from the external (Google) catalogue, as GET /book/{object_id} returns it.
 * partnerizeAffilateLink may be null; the preview link is used then.
 */
data class BooksGoogleItem(
	@SerializedName("object_id") val objectId: String = "",
	@SerializedName("title") val title: String = "",
	@SerializedName("thumbnail_url") val thumbnailUrl: String = "",
	@SerializedName("authors") val authors: List<String> = emptyList(),
	@SerializedName("description") val description: String = "",
	@SerializedName("published") val published: String = "",
	@SerializedName("categories") val categories: List<String> = emptyList(),
	@SerializedName("preview_link") val previewLink: String = "",
	@SerializedName("partnerize_affilate_link") val partnerizeAffilateLink: String? = null
) : Serializable
