/*
 * Wraps a list of cards, keyed by the property's own name.
 */
package co.oblatia.android.model

data class GetCardsResponse(
	val cards: List<CardsItem>
)
