/*
 * Tells AsyncListDiffer which cards are the same item and whether they changed. Identity is cardId
 * and content uses equals, so two cards with the same cardId but unequal fields are redrawn in
 * place rather than moved.
 */
package co.oblatia.android.adapter

import android.annotation.SuppressLint
import androidx.annotation.NonNull
import androidx.recyclerview.widget.DiffUtil
import co.oblatia.android.model.CardsItem

/**
 * for async list diffing utils callback
 */
class CardsListAdapterDifferCallback internal constructor() :
    DiffUtil.ItemCallback<CardsItem>() {
    override fun areItemsTheSame(@NonNull oldItem: CardsItem, @NonNull newItem: CardsItem): Boolean {
        return oldItem.cardId == newItem.cardId
    }

    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(
        @NonNull oldItem: CardsItem,
        @NonNull newItem: CardsItem
    ): Boolean {
        return oldItem == newItem
    }
}
