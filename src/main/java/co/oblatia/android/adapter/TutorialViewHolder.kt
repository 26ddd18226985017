/*
 * Plain holder; the tutorial adapter finds its child views through itemView.
 */
package co.oblatia.android.adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TutorialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
