/*
 * Shows a row of gradient circles, one per CardMeta, and keeps a single selected index. The
 * selected row gets a stroke background and is reported to the listener each time it is bound. A
 * tap moves the selection, redraws the old row and reports the tapped item.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.model.CardMeta
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil

import kotlinx.android.synthetic.main.colors_list_view.view.*

class ColorsAdapter(
    var cardMeta: List<CardMeta>,
    var onColorClickListener: setColorClickListeners
) : RecyclerView.Adapter<ColorsAdapter.ViewHolder>() {

    // Index of the selected row. It starts at 0, so the first item is stroked and reported to the
    // listener when it is first bound.
    var checkedColorPosition: Int = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(parent.context).inflate(R.layout.colors_list_view, parent, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cardMeta = cardMeta[position]

        holder.itemView.colors.background =
            AppUtils.getGradientDrawableCircleFromColors(cardMeta.startColor, cardMeta.endColor)

        if (checkedColorPosition == position) {
            holder.itemView.colors.setPadding(10, 10, 10, 10)
            holder.itemView.ll_colors.setBackgroundResource(R.drawable.stroke_colors_view)
            onColorClickListener.setOnItemClickListeners(cardMeta)
        } else {
            holder.itemView.ll_colors.background = null
        }
        holder.itemView.setOnClickListener {
            HapticFeedbackUtil.vibrate(it.context, 113)
            holder.itemView.ll_colors.setBackgroundResource(R.drawable.stroke_colors_view)
            // Only the old row is redrawn, because the tapped row already got its stroke directly
            // above. Tapping the selected row again just reports it again.
            if (checkedColorPosition != position) {
                notifyItemChanged(checkedColorPosition)
                checkedColorPosition = position
            }
            onColorClickListener.setOnItemClickListeners(cardMeta)
        }
    }

    fun addColors(cardMeta: List<CardMeta>) {
        this.cardMeta = cardMeta
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return cardMeta.size
    }

    // Any index outside the list, such as -1, leaves no row checked after the full redraw.
    fun checkedPositionToNull(checkedColorPosition: Int) {
        this.checkedColorPosition = checkedColorPosition
        notifyDataSetChanged()
    }

    interface setColorClickListeners {
        fun setOnItemClickListeners(cardMeta: CardMeta)
    }
}
