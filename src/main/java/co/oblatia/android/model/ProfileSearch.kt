/*
 * Wraps the user profile list found under the JSON "results" key, empty by default.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

public data class ProfileSearch constructor(
    @SerializedName("results")
    var userProfileResults: List<UserProfileResult> = listOf()
)
