/*
 * Carries a single count value for a book suggestion request.
 */
package co.oblatia.android.CardCreation.Model

data class BookSuggestionReqModel(
val count:Int
)
