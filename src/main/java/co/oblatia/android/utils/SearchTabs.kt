/*
 * Names the search tabs, each constant carrying a string in its mutable value property.
 */
package co.oblatia.android.utils

enum class SearchTabs(var value: String) {  // Enum definition
    INSTAREADS("Instareads"),
    AUTHORS("Authors"),
    CATEGORIES("Categories"),
    PROFILE("Profiles"),
    ALL("All");

    companion object {
        private val values = values()
    }
}
