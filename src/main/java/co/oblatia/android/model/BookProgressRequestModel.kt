/*
 * Request body for reporting a book's reading progress, sent as JSON by Gson under the keys named
 * here and defaulting to false, empty lists and bookid 0.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class BookProgressRequestModel (
   @SerializedName("mark_as_finished")
   var markAsFinished:Boolean = false ,

   @SerializedName("createdfrom")
   var createdFrom:List<CreatedFrom> = emptyList() ,

   @SerializedName("updatedfrom")
   var updatedFrom:List<CreatedFrom> = emptyList() ,

   @SerializedName("progress")
   var progress:List<ProgressItem> = emptyList() ,

   @SerializedName("bookid")
   var bookid:Long = 0
)
