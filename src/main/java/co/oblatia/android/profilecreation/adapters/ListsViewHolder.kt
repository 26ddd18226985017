/*
 * Bare RecyclerView holder wrapping an item view, with nothing of its own.
 */
package co.oblatia.android.profilecreation.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ListsViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
}
