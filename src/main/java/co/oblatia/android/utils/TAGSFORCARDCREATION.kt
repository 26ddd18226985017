package co.oblatia.android.utils

/**
 * Card labels as sent in card_type; AppUtils.checkLabelValueString gives their display words.
 */
enum class TAGSFORCARDCREATION(var value: String) {
    INSIGHTS("insight"),
    QUOTES("quote"),
}
