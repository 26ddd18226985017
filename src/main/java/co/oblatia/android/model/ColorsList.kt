/*
 * Wraps the CardMeta list that Gson reads from the Card_meta key.
 */
package co.oblatia.android.model

data class ColorsList(val Card_meta: List<CardMeta>)
