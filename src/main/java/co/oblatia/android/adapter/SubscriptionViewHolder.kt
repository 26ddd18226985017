/*
 * Plain view holder for plan rows; the adapter looks up views through itemView.
 */
package co.oblatia.android.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SubscriptionViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
