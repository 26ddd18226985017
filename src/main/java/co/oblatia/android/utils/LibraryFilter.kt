/*
 * Library filter choices, each paired with a readable text value.
 */
package co.oblatia.android.utils

enum class LibraryFilter(var value: String) {
    CONTINUE("Continue"),
    GET_STARTED("Get Started"),
    DOWNLOADED("Downloaded"),
    FINISHED("Finished")

}
