/*
 * Joins ids from lists into comma-separated strings, taking only the entries that are switched on.
 */
package co.oblatia.android.helper

import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem

object CardsHelper {
    /**
     * Only categories with status 1 are included. For example, statuses 1, 0, 1 on ids 4, 7, 9
     * give "4,9", and with no active category the result is an empty string.
     */
    fun processFilterResponseAndGetFilterIds(filterCategoriesList: List<CardsFilterCategoryItem>): String {
        var categoryIds = ""
        for (categoryData in filterCategoriesList) {
            if (categoryData.status == 1) {
                if (categoryIds.isEmpty()) {
                    categoryIds += (categoryData.categoryId)
                } else {
                    categoryIds += ("," + categoryData.categoryId)
                }
            }
        }
        return categoryIds
    }

    fun processDeleteCardsIds(selectedDeleteCardsList: ArrayList<CardsItem>): String {
        var deletedCardsListStr = ""
        for (cardItemData in selectedDeleteCardsList) {
            // Unchecked cards are skipped, so a list with nothing checked returns an empty string.
            if (cardItemData.isChecked) {
                if (deletedCardsListStr.isEmpty()) {
                    deletedCardsListStr += cardItemData.cardId
                } else {
                    deletedCardsListStr += ("," + cardItemData.cardId)
                }
            }
        }
        return deletedCardsListStr
    }
}
