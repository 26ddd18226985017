/*
 * Gson model for a JSON object with a nullable list under "Statement".
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

public data class PolicyModel(
    @SerializedName("Statement")
    val statement: List<StatementItem>?
)
