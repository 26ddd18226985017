/*
 * A plain view holder that only wraps an inflated item view and adds no behavior.
 */
package co.oblatia.android.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CreateListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
