// Stand-in for the Branch SDK's CurrencyType: ISO 4217 currency codes (those of the Java runtime).
package io.branch.referral.util

import java.util.Currency

class CurrencyType private constructor(val currency: Currency) {
    override fun toString(): String = currency.currencyCode

    companion object {
        /** The currency for an ISO code, or null for a code that names none. */
        @JvmStatic
        fun getValue(code: String): CurrencyType? =
            try {
                CurrencyType(Currency.getInstance(code.uppercase()))
            } catch (e: IllegalArgumentException) {
                null
            }
    }
}
