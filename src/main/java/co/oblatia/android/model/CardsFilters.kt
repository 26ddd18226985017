/*
 * Gson-mapped paging window of limit and offset, plus category filters to apply.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class CardsFilters(
    @SerializedName("limit") val limit: Int,
    @SerializedName("offset") val offset: Int,
    @SerializedName("categoies") val filterCategoriesList: List<CardsFilterCategoryItem>,
)
