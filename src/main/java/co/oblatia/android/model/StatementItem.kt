/*
 * Pairs a Condition with a resource string, read from the capitalised JSON keys Condition and
 * Resource.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class StatementItem(
        @SerializedName("Condition")
        val condition: Condition,

        @SerializedName("Resource")
        val resource: String = ""
)
