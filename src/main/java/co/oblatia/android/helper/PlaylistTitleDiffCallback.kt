package co.oblatia.android.helper

import androidx.recyclerview.widget.DiffUtil
import co.oblatia.android.model.ListTitleInfo

/**
 * Calculates the difference between two playlist title lists.
 *
 * @param oldList old title list to be compared.
 * @param newList new title list to be compared.
 */
class PlaylistTitleDiffCallback(
    private val oldList: List<ListTitleInfo>,
    private val newList: List<ListTitleInfo>
) : DiffUtil.Callback() {

    /**
     * Identity is bookId and content is only title. A book with an unchanged title counts as
     * unchanged even if other fields differ.
     */
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Compares the current index of the old and the new list.
     *
     * @param oldItemPosition position of oldList.
     * @param newItemPosition position of newList.
     *
     * @return true if both items have the same book id otherwise false.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].bookId == newList[newItemPosition].bookId

    /**
     * Compares the contents of the old and the new list items.
     *
     * @param oldItemPosition position of oldList.
     * @param newItemPosition position of newList.
     *
     * @return true if both items have the same title otherwise false.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].title == newList[newItemPosition].title

    /**
     * Default implementation calls super.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        // The default returns null, so changed rows are rebound in full.
        return super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
