/*
 * Shows a fixed list of strings in a RecyclerView, one row per string. Each row is inflated from
 * main_nag_subscribe_text, and its mainNagText view is set to that row's string.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R

class SubscribeNagTextAdapter(
    private var stringItems: List<String>,
) : RecyclerView.Adapter<SubscribeNagTextAdapter.SubscribeNagTextViewHolder>() {

    class SubscribeNagTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscribeNagTextViewHolder {
        return SubscribeNagTextViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.main_nag_subscribe_text, parent, false)
        )
    }

    override fun getItemCount(): Int = stringItems.size

    /**
     * The text view is looked up on every bind rather than kept in the holder. Position always
     * lies in 0 until stringItems.size, because getItemCount reports that size to RecyclerView.
     */
    override fun onBindViewHolder(holder: SubscribeNagTextViewHolder, position: Int) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.mainNagText).text =
            stringItems[position]
    }

}
