/*
 * Describes one filter category; status is var so it can change after parsing.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class CardsFilterCategoryItem(
    @SerializedName("category_id")
    val categoryId: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("status")
    var status: Int = 0
)
