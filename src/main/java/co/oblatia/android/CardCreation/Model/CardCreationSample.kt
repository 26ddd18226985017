package co.oblatia.android.CardCreation.Model

/**
 * use to store the card data
 * tags: labels of the card
 */
data class CardCreationSample(
    var tags: List<String> = ArrayList<String>()
)
