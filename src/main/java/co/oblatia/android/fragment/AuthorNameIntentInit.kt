/*
 * Prepares an Intent for fragment id 1, with the card's author name as the search query.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.model.CardsItem

internal class AuthorNameIntentInit(
  private val cardItem: CardsItem,
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("fragment_id", 1)
        intent.putExtra(
            "searchQuery",
            cardItem.authorName,
        )
        // CLEAR_TOP with SINGLE_TOP clears the activities above an existing target and reuses that
        // target.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
}
