/*
 * Asks for fragment 1 with the card's author name as the search query. CLEAR_TOP with SINGLE_TOP
 * hands the intent to an existing instance of the target activity rather than stacking a new one.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.model.CardsItem

internal class CardAuthorNameIntentSetup(private val cardItem: CardsItem) :
    Function1<Intent, Unit> {
  override operator fun invoke(intent: Intent) {
    intent.putExtra("fragment_id", 1)
    intent.putExtra("searchQuery", cardItem.authorName)
    intent.setFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
  }
}
