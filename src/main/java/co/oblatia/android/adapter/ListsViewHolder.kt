/*
 * Holds one playlist cell view for the list adapters.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ListsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
