/*
 * Plain holder for indicator rows; the adapter looks up views by id itself.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CardsIndicatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
