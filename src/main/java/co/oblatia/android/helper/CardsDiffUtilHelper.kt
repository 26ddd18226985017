/*
 * Compares two CardsItem lists for DiffUtil. Rows count as the same item when bookCardId matches,
 * and as unchanged only when equals reports the whole items equal. A changed field on the same
 * card therefore gives an update rather than a remove and an insert.
 */
package co.oblatia.android.helper

import androidx.recyclerview.widget.DiffUtil
import co.oblatia.android.model.CardsItem

class CardsDiffUtilHelper(
    private val oldList: List<CardsItem>,
    private val newList: List<CardsItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].bookCardId == newList[newItemPosition].bookCardId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition] == newList[newItemPosition]
    }
}
