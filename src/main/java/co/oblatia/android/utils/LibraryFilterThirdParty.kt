/*
 * A second set of library filter choices, each paired with readable text.
 */
package co.oblatia.android.utils

enum class LibraryFilterThirdParty(var value: String) {
    IN_PROGRESS("In Progress"),
    YET_TO_START("Yet To Start"),
    FINISHED("Finished"),
    DOWNLOAD("Download"),
    SOME_SUGGESTION("Some Suggestions");

}
