/*
 * Carries the ordered tutorial screens that Gson reads from tutorial_screens.
 */
package co.oblatia.android.model

import com.google.gson.annotations.SerializedName

data class Tutorial(
    @SerializedName("tutorial_screens")
    val tutorial_screens: List<TutorialScreen>
)
