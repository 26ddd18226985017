/*
 * Lists the selectable themes and outlines the one whose themeId matches currentTheme. A tap
 * reports the theme at that position to the listener. updateThemeItems then stores the chosen
 * theme and redraws every row so the outline moves.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.utils.FileUtils

class ThemesRecyclerAdapter(
    private val themeItems: List<ThemeModel>,
    var currentTheme: ThemeModel?,
    val clickListener : OnThemeClickListener
) : RecyclerView.Adapter<ThemesRecyclerAdapter.ThemeItemViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.theme_item, parent, false)
        val holder = ThemeItemViewHolder(view)
        holder.itemView.setOnClickListener {
            // A negative adapterPosition means the holder has no valid row, so the tap is ignored.
            if (holder.adapterPosition < 0) return@setOnClickListener
            clickListener.onThemeSelected(themeItems[holder.adapterPosition])
        }
        return holder
    }

    override fun getItemCount(): Int {
        return themeItems.size
    }

    override fun onBindViewHolder(holder: ThemeItemViewHolder, position: Int) {
        val iconOutLineDrawable = holder.itemView.context.resources.getDrawable(R.drawable.circle_outline, null)
        // With no current theme, every row has no outline; otherwise only rows with an equal
        // themeId get the circle outline.
        holder.itemView.background = if(currentTheme == null || currentTheme?.themeId != themeItems[position].themeId) null else iconOutLineDrawable
        holder.itemView.findViewById<AppCompatImageView>(R.id.themeImage).setBackgroundResource(
                FileUtils.getDrawableImageResourceId(holder.itemView.context, themeItems[position].bgImageResource))
    }

    class ThemeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    interface OnThemeClickListener{
        fun onThemeSelected(themeModel: ThemeModel)
    }

    /**
     * Every row is redrawn because both the old and the new selection change.
     */
    fun updateThemeItems(selectedTheme : ThemeModel){
        this.currentTheme = selectedTheme
        notifyDataSetChanged()
    }
}
