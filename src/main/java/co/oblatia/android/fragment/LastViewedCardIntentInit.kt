/*
 * Puts the card at the top of the fragment's stack into the Intent, both as its id string and as
 * the whole card.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppConstants
import java.io.Serializable

internal class LastViewedCardIntentInit(
  private val fragment: CardsFragmentSwipe,
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        // The card list is read at the manager's top position, so that slot must hold a CardsItem
        // or the cast throws.
        intent.putExtra(
            "last_viewed_card_id",
            (
                fragment.cardsList[fragment.manager.topPosition] as CardsItem
            ).bookCardId.toString(),
        )
        intent.putExtra(
            "last_viewed_card",
            fragment.cardsList[fragment.manager.topPosition] as Serializable,
        )
        intent.putExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION, false)
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
}
