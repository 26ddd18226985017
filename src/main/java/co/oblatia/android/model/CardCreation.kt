/*
 * Wraps a single Card under one enclosing card field.
 */
package co.oblatia.android.model

data class CardCreation(
    val card: Card
)
