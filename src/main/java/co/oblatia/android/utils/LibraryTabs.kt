package co.oblatia.android.utils

/**
 * Tab order is the enum order; the selected tab position is compared with ordinals.
 */
enum class LibraryTabs(var value: String) {
    INSTAREADS("Instareads"),
    LIKED_CARDS(AppConstants.LIKED_CARDS),
    LISTS("Lists"),
}
