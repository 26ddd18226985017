/*
 * Gson maps the JSON key DateLessThan onto this one field.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class Condition(
        @SerializedName("DateLessThan") val dateLessThan: DateLessThan
)
