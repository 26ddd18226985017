/*
 * Carries chosen filter ids under filter_ids and a subject_id string, empty by default.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class UserSelectedFilterToPost(
    @SerializedName("filter_ids")
    val filter_ids: List<Int>,
    @SerializedName("subject_id")
    val subjectId: String = ""
)
