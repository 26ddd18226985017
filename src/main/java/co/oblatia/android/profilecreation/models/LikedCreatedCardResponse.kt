/*
 * Groups the created and liked card lists of one login, with a name and a sort order.
 */
package co.oblatia.android.profilecreation.models

import co.oblatia.android.model.CardsItem
import com.google.gson.annotations.SerializedName

/**
 * The defaults give empty lists, and -1 for the id and the order.
 */
data class LikedCreatedCardResponse(
    val created_cards: ArrayList<CardsItem> = ArrayList(),
    val liked_cards: ArrayList<CardsItem> = ArrayList(),
    val login_id: Int = -1,
    @SerializedName("name") val name: String = "",
    @SerializedName("order")
    val order: Int = -1
)
