/*
 * Holder for a card item row, with no fields or binding of its own.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CardItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
