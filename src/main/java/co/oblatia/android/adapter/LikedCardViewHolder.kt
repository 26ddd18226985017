/*
 * Plain holder for one card page; its views are found by id on each bind.
 */
package co.oblatia.android.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LikedCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
