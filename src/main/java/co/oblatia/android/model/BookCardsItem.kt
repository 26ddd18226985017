/*
 * Describes one book's page of cards, read from JSON through Gson's serialized names and stored as
 * a row of the Room table BOOK_CARDS, together with local viewing state.
 */
package co.oblatia.android.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A null id lets Room assign the key on insert; lastViewedPos (default 1) and changedOffset have
 * no serialized name, so Gson matches them by field name.
 */
@Entity(tableName = "BOOK_CARDS")
data class BookCardsItem(
    @PrimaryKey(autoGenerate = true) var id: Int? = null,
    @SerializedName("offset")
    val offset: Int? = 0,
    @SerializedName("limit")
    val limit: Int? = 0,
    @SerializedName("cards")
    var cards: List<CardsItem> = listOf(),

    @SerializedName("subtitle")
    val subtitle: String? ="",

    @SerializedName("book_id")
    val bookId: Long? = 0L,
    @SerializedName("book_object_id")
    val bookObjectId: String = "",
    @SerializedName("thumbnail_url")
    val thumbnailUrl: String? = "",
    @SerializedName("title")
    val title: String? = "",
    @SerializedName("cover_url")
    val coverUrl: String? = "",
    @SerializedName("card_count")
    val cardCount: Int? = 0,
    var lastViewedPos: Int? = 1,
    var changedOffset: Boolean? = false
)
