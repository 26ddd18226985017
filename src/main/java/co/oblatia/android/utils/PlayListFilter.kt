/*
 * Playlist filter choices, each holding a readable text value.
 */
package co.oblatia.android.utils

enum class PlayListFilter(var value: String) {
    MY_LISTS("My Lists"),
    CONTINUE("Continue"),
    GET_STARTED("Get Started"),
    DOWNLOADED("Downloaded"),
    FINISHED("Finished"),
}
