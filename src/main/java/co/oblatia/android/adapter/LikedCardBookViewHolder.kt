/*
 * Plain holder for one book row; its views are found by id on each bind.
 */
package co.oblatia.android.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LikedCardBookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
