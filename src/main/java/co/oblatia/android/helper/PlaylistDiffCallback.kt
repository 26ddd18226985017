package co.oblatia.android.helper

import androidx.recyclerview.widget.DiffUtil
import co.oblatia.android.model.PlayListInfoItem

/**
 * Calculates the difference between two playlist lists.
 *
 * @param oldList old playlist list to be compared.
 * @param newList new playlist list to be compared.
 */
class PlaylistDiffCallback(
    private val oldList: List<PlayListInfoItem>,
    private val newList: List<PlayListInfoItem>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Compares the current index of the old and the new list.
     *
     * @param oldItemPosition position of oldList.
     * @param newItemPosition position of newList.
     *
     * @return true if both items have the same list id otherwise false.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].listId == newList[newItemPosition].listId

    /**
     * Compares the contents of the old and the new list items.
     *
     * @param oldItemPosition position of oldList.
     * @param newItemPosition position of newList.
     *
     * @return true if both items have the same list name otherwise false.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Only listName counts as content. An item whose other fields change but whose name stays
        // the same is not rebound.
        val listName = oldList[oldItemPosition].listName
        val listName1 = newList[newItemPosition].listName

        return listName == listName1
    }

    /**
     * Default implementation calls super.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        // The default returns null, so a changed item is rebound in full with no partial payload.
        // Identity is listId.
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
