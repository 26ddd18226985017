/*
 * Holds one book record that serves both as a Gson model for JSON and as a Room row in the
 * BOOK_DATA table. Each @SerializedName maps a snake_case JSON key, for example
 * "book_audio_duration", onto its camelCase property. Every constructor parameter has a default,
 * so Kotlin also emits a no-argument constructor, and Gson can use it to leave absent keys at
 * those defaults. The last four properties have no @SerializedName, so Gson matches them by their
 * Kotlin names. Implementing Serializable lets a whole instance, nested lists included, go through
 * Java serialization.
 */
package co.oblatia.android.model

import co.oblatia.android.profilecreation.models.Progress
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The primary key is a nullable Int, so new objects start with null and Room generates the id on
 * insert. Data class equality and hashCode compare every property, including id and the local-only
 * fields, so two copies of one book differ once stored or once their progress changes. The var
 * properties, such as authorName, audio, bookId, objectId, updateAtTimeInMilliSec, itemViewType
 * and bookProgress, can be changed after parsing. bookProgress starts at -1 rather than 0, which
 * keeps it apart from any value of zero or more.
 */
@Entity(tableName = "BOOK_DATA")
data class BooksItem(

	@PrimaryKey(autoGenerate = true) var id: Int? = null,
	@SerializedName("created_at") val createdAt: String = "",
	@SerializedName("updated_at") val updatedAt: String = "",
	@SerializedName("book_cards_count") val bookCardsCount: Int = 0,
	@SerializedName("author_name") var authorName: String = "",
	@SerializedName("markdown_preview") val markdownPreview: String = "",
	@SerializedName("provider_type") val providerType: String = "",
	@SerializedName("category_name") val categoryName: String = "",
	@SerializedName("subcategory_names") val subcategoryNames: List<String> = emptyList(),
	@SerializedName("dailypick") val dailypick: List<DailypickItem> = emptyList(),
	@SerializedName("fiction") val fiction: Boolean = false,
	@SerializedName("book_text_duration") val bookTextDuration: Long = 0L,
	@SerializedName("summary_type") val summaryType: String = "",
	@SerializedName("thumbnail_url") val thumbnailUrl: String = "",
	@SerializedName("title") val title: String = "",
	@SerializedName("book_text_count") val bookTextCount: Int = 0,
	@SerializedName("category_id") val categoryId: Int = 0,
	@SerializedName("banner_url") val bannerUrl: String? = "",
	@SerializedName("book_visualize_duration") val bookVisualizeDuration: Long = 0L,
	@SerializedName("audio") var audio: List<AudioItem> = emptyList(),
	@SerializedName("text") val text: List<TextItem> = emptyList(),
	@SerializedName("provider_name") val providerName: String? = "",
	@SerializedName("book_audio_duration") val bookAudioDuration: Long = 0L,
	@SerializedName("live") val live: Boolean = false,
	@SerializedName("discover_url") val discoverUrl: String? = "",
	@SerializedName("cover_url") val coverUrl: String? = "",
	@SerializedName("content_id") val contentId: Int = 0,
	@SerializedName("book_audio_count") val bookAudioCount: Int = 0,
	@SerializedName("book_id") var bookId: Long = 0L,
	@SerializedName("object_id") var objectId: String = "",
	@SerializedName("subcategory_ids") val subcategoryIds: List<Int> = emptyList(),
	@SerializedName("book_visualize_count") val bookVisualizeCount: Int = 0,
	@SerializedName("preview_url") val previewUrl: String = "",
	@SerializedName("provider_id") val providerId: Int = 0,
	@SerializedName("search_rank") val searchRank: Double = 0.0,
	@SerializedName("author_id") val authorId: Int = 0,
	@SerializedName("html_preview") val htmlPreview: String  = "",
	@SerializedName("parent_book_id") val parentBookId: Long = 0L,
	@SerializedName("abridgement") val abridgement: String = "",
	@SerializedName("isbn") val isbn: String = "",
	@SerializedName("narrator_name") val narratorName: String = "",
	@SerializedName("runtime") val runtime: String = "",
	@SerializedName("fullbook_id") val fullbookId: String = "",
	@SerializedName("language") val language: String = "",
	@SerializedName("filesize") val filesize: Int = 0,
	@SerializedName("published") val published: Int = 0,
	@SerializedName("sale_price_product") val salePriceProduct: String = "",
	@SerializedName("territories") val territories: List<String> = emptyList(),
	@SerializedName("sample_url") val sampleUrl: String = "",
	@SerializedName("subtitle") val subtitle: String = "",
	@SerializedName("publisher") val publisher: String = "",
	@SerializedName("book_count") val bookCount: Int = 0,
	@SerializedName("name") val name: String = "",
	@SerializedName("is_google_book") val isGoogleBook: Boolean = false,
	@SerializedName("created_source") val createdSource: String = "",
	@SerializedName("authors") val authors: List<String> = emptyList(),

	var updateAtTimeInMilliSec: Long = 0,
	var itemViewType:Int = 0,

	var bookProgress:Int = -1,
	val progress:Progress? = null,
) : Serializable
