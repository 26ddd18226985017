/*
 * Pairs a query string with a flag saying whether it is available.
 */
package co.oblatia.android.model

data class UsernameValidation(val query: String, val availability: Boolean)
