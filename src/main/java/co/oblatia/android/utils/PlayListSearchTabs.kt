/*
 * Playlist search tabs, each holding a readable text value.
 */
package co.oblatia.android.utils

enum class PlayListSearchTabs(var value: String) {
    SUGGESTED("Suggested"),
    TRENDING_TITLES("Trending Titles"),
    RECENTLY_READ("Recently Read");

    /**
     * Lists every tab in declaration order by enum name, for example TRENDING_TITLES, not by its
     * value text.
     */
    val array: List<String>
        get() {
            val tabss = values()
            val tabs: MutableList<String> = ArrayList(tabss.size)
            for (tab in tabss) {
                tabs.add(tab.toString())
            }
            return tabs
        }
}
