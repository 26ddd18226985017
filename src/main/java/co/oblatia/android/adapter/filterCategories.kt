/*
 * Callback that reports a selection state change as a boolean.
 */
package co.oblatia.android.adapter

interface filterCategories {
    fun  filterCategoriesStates(isSelected:Boolean)
}
