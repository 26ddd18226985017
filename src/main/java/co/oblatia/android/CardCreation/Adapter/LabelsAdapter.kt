/*
 * Shows a list of label strings in a RecyclerView and highlights the one at checkedLabel with a
 * coloured text and background. Binding the highlighted row reports it to labellistener with
 * fromClick false, while tapping any row reports it with fromClick true. Callers move the
 * highlight with updateSelectedLabel, which rebinds only the old and new rows, or with
 * updateCheckedLabel and addLabelData, which rebind every row. getSelectedLabel reads back the
 * highlighted text.
 */
package co.oblatia.android.CardCreation.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener

class LabelsAdapter(
    var labelsList: ArrayList<String>,
    var cardLabelView: Int,
    var labellistener: labelClickListener
) :
    RecyclerView.Adapter<LabelsAdapter.ViewHolder>() {
    /**
     * Index of the highlighted row, where -1 means none. Starting at 0 highlights the first label
     * before any selection is made.
     */
    private var checkedLabel = 0
    private var selectedColor: Int = 0
    private var unSelectedColor: Int = 0
    fun updateData(labelsList: ArrayList<String>) {
        this.labelsList = labelsList
        notifyDataSetChanged()
    }

    fun updateCheckedLabel(checkedLabel: Int) {
        this.checkedLabel = checkedLabel
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface labelClickListener {
        fun onLabelClick(position: Int, fromClick: Boolean, labelData: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater
            .from(parent.context)
            .inflate(cardLabelView, parent, false)
        // Both colours are resolved here, so they stay 0 until the first holder is created, which
        // RecyclerView always does before binding.
        unSelectedColor =
            ContextCompat.getColor(parent.context, R.color.header_text_color)
        selectedColor =
            ContextCompat.getColor(parent.context, R.color.datafilledcolor)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = labelsList[position]
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvLabels).text = data
        //to check the user selected label and change the color
        if (checkedLabel == position) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvLabels)
                .setTextColor(selectedColor)
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvLabels)
                .setBackgroundResource(R.drawable.label_bg)
            // Every rebind of the highlighted row, such as after notifyDataSetChanged, fires this
            // callback again.
            labellistener.onLabelClick(position, false, data)
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvLabels)
                .setTextColor(unSelectedColor)
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvLabels)
                .background = null

        }

        holder.itemView.findViewById<AppCompatTextView>(R.id.tvLabels).setSingleOnClickListener {
            labellistener.onLabelClick(position, true, data)
        }
    }

    /**
     * take the user clicked label position
     */
    fun updateSelectedLabel(checkedLabel: Int) {
        val previousLabel = this.checkedLabel
        this.checkedLabel = checkedLabel
        // The rows at the previous and the new index are rebound.
        if (previousLabel != -1) notifyItemChanged(previousLabel)
        notifyItemChanged(checkedLabel)
    }

    /**
     * return the user selected label
     */
    fun getSelectedLabel(): String {
        var label = ""
        // Yields an empty string when nothing is highlighted or the list is empty.
        if (checkedLabel != -1 && labelsList.size > 0) {
            label = labelsList[checkedLabel]
        }
        return label
    }

    override fun getItemCount() = labelsList.size

    /**
     * for add new label
     */
    fun addLabelData(labelsList: ArrayList<String>) {
        this.labelsList = labelsList
        // Highlights the newest label: a list of 3 gives index 2, and an empty list gives -1.
        checkedLabel = labelsList.size - 1
        notifyDataSetChanged()
    }
}
