/*
 * Gson-mapped wrapper for the "emails" list, which stays empty when the key is missing.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class AppSupportEmails(

    @SerializedName("emails")
    val emails : List<EmailsItem> = emptyList()
)
