/*
 * Fetches a book's cards through repository in a global coroutine and assigns the result to
 * bookCardsResponse on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@DelicateCoroutinesApi
fun CardsViewModel.getBookCardsData(bookID: String, creatorBId:String) =
    GlobalScope.launch {
        // bookID must be numeric: "42" becomes 42L, while other text throws here.
        val res=repository.getCardData(bookID.toLong(),creatorBId)
        withContext(Dispatchers.Main) {
            bookCardsResponse.value = res
        }

    }
