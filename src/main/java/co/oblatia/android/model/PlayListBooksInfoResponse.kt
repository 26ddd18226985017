/*
 * Maps one paged JSON response of book info: list_books_info plus offset and limit.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class PlayListBooksInfoResponse (

@SerializedName("offset") val offset : Int = 0,
@SerializedName("list_books_info")val listTitleInfo: List<ListTitleInfo>?,
@SerializedName("limit")val limit : Int = 0
)
