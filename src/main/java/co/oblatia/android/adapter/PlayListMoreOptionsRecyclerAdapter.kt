/*
 * Shows a list of option titles, each with an optional icon taken by position from a TypedArray,
 * and reports the tapped title to the listener. The "mark as finished" row is drawn differently
 * from the others. Its icon, tint and label come from whether the list in currentListId is marked
 * finished in the user prefs. Binding reads currentListId, so a new id only shows once the rows
 * are rebound, for example by updateDataSet.
 */
package co.oblatia.android.adapter

import android.content.res.TypedArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.UserAccountPrefsHelper

class PlayListMoreOptionsRecyclerAdapter(
    private var titlesList: List<String>,
    private var onItemClickListener: OnMoreOptionItemClickListener
) : RecyclerView.Adapter<PlayListMoreOptionsRecyclerAdapter.TitleItemViewHolder>() {

    interface OnMoreOptionItemClickListener {
        fun onOptionSelected(option: String)
    }

    /**
     * Null until updateDataSet is called. While it is null, every icon id resolves to 0 and is
     * hidden.
     */
    private var imagesTypedArray: TypedArray? = null

    /**
     * Read on each bind of the mark-as-finished row.
     */
    private var currentListId:Long = 0L

    class TitleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): TitleItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_more_options_item_layout, parent, false)

        val viewHolder = TitleItemViewHolder(view)
        viewHolder.itemView.setOnClickListener {
            // adapterPosition is negative while the holder has no position, for example during
            // removal, so the tap is ignored.
            if (viewHolder.adapterPosition < 0) return@setOnClickListener
            onItemClickListener.onOptionSelected(titlesList[viewHolder.adapterPosition])
        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return titlesList.size
    }

    override fun onBindViewHolder(holder: TitleItemViewHolder, i: Int) {
        // getResourceId gives 0 when the index has no resource. A null array also gives 0.
        val iconResourceId = this.imagesTypedArray?.getResourceId(i, 0)?:0
        // The row is found by comparing its title text with the string resource, so the title must
        // match that text exactly.
        if(titlesList[i].equals(holder.itemView.context.resources.getString(R.string.mark_as_finished_state_text))) {
            val isListMarked = UserAccountPrefsHelper.getInstance(holder.itemView.context).isListMarkedAsFinished(currentListId)
            val markedICon = if(isListMarked) R.drawable.mark_finished_reset else R.drawable.list_mark_as_finished
            // The reset icon is tinted with login_btn_bg, and the plain mark icon with
            // header_text_color.
            if (markedICon == R.drawable.mark_finished_reset) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.optionTitleIconView).setColorFilter(
                    ContextCompat.getColor(holder.itemView.context, R.color.login_btn_bg)
                )
            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.optionTitleIconView).setColorFilter(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.header_text_color
                    )
                )
            }
            holder.itemView.findViewById<AppCompatImageView>(R.id.optionTitleIconView).setImageResource(markedICon)
            // Only the shown label changes. A tap still reports the title from titlesList, not the
            // restart text.
            holder.itemView.findViewById<AppCompatTextView>(R.id.optionTitleTextView).text = if(isListMarked)  holder.itemView.context.resources.getString(R.string.mark_as_finished_restart_state_text) else holder.itemView.context.resources.getString(R.string.mark_as_finished_state_text)
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.optionTitleIconView).setImageResource(iconResourceId)
            holder.itemView.findViewById<AppCompatTextView>(R.id.optionTitleTextView).text = titlesList[i]
        }

        // Uses the TypedArray id even for the mark-as-finished row, so that row's icon is hidden
        // when the array has no resource at its index.
        holder.itemView.findViewById<AppCompatImageView>(R.id.optionTitleIconView).visibility =
            if (iconResourceId > 0) View.VISIBLE else View.GONE
    }

    /**
     * Replaces both titles and icons, then rebinds every row.
     */
    fun updateDataSet(titlesList: Array<String>, imagesTypedArray: TypedArray?) {
        this.titlesList = titlesList.toList()
        this.imagesTypedArray = imagesTypedArray
        notifyDataSetChanged()
    }

    fun updateCurrentListId(currentListId: Long) {
        this.currentListId = currentListId
    }
}
