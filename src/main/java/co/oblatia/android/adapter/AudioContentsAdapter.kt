/*
 * Lists audio items as tappable rows showing a title and a formatted duration, with a play or
 * pause icon and colours taken from a ThemeModel. The host calls updateData, updatedSelectedItem
 * or updateCurrentTheme, and each triggers a rebind through onBindViewHolder. That method picks
 * styling from isFromIndexes, selectedItemPos and currentTheme, then hands the item to the holder.
 * Taps go back through OnAudioContentClickListener with the item's objectId and row position.
 */
package co.oblatia.android.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.model.AudioItem
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.FileUtils

class AudioContentsAdapter(private var audioItems: List<AudioItem>, var currentTheme: ThemeModel?, var clickListener: OnAudioContentClickListener) :
    RecyclerView.Adapter<AudioContentsAdapter.AudioContentViewHolder>() {

    var isFromIndexes: Boolean = false;
    /**
     * Starts at -1, which matches no row, so every row shows the play icon until
     * updatedSelectedItem is called.
     */
    var selectedItemPos: Int = -1

    class AudioContentViewHolder : RecyclerView.ViewHolder {
        lateinit var audioItem: AudioItem

        constructor(itemView: View) : super(itemView)

        constructor(parent: ViewGroup, clickListener: OnAudioContentClickListener) : this(
            LayoutInflater.from(parent.context).inflate(R.layout.audio_book_content_item, parent, false)) {
            // The listener reads audioItem, which bindBookContents sets, so a click depends on the
            // row having been bound first.
            itemView.setOnClickListener {
                clickListener.onAudioContentSelected(audioItem.objectId, adapterPosition)
            }
        }

        fun bindBookContents(item: AudioItem) {
            audioItem = item
            itemView.findViewById<AppCompatTextView>(R.id.contentTitleView).text = audioItem.title
            itemView.findViewById<AppCompatTextView>(R.id.audioDuration).text = AppUtils.stringForTime(audioItem.duration)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioContentViewHolder {
        return AudioContentViewHolder(parent, clickListener)
    }

    override fun getItemCount(): Int {
        return audioItems.size
    }

    override fun onBindViewHolder(holder: AudioContentViewHolder, position: Int) {
        // Only in index mode does the selected row get inverted colours, with fontColor as the
        // background and backgroundColor for the text. Every other row resets its background and
        // text colours explicitly, because recycled holders keep the styling of the row they
        // showed before.
        if (isFromIndexes && position == selectedItemPos) {
            val speakerIcon: String? = if (position == selectedItemPos) currentTheme?.pauseIcon else currentTheme?.playIcon
            // A theme whose themeId is 2 uses the fixed pause_outline drawable instead of
            // resolving the theme's pauseIcon name.
            if (currentTheme?.themeId == 2) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.playPauseIcon)
                    .setImageResource(R.drawable.pause_outline)
            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.playPauseIcon)
                    .setImageResource(FileUtils.getDrawableImageResourceId(holder.itemView.context, speakerIcon))
            }
            holder.itemView.setBackgroundColor(Color.parseColor(currentTheme?.fontColor))
            holder.itemView.findViewById<AppCompatTextView>(R.id.contentTitleView)
                .setTextColor(Color.parseColor(currentTheme?.backgroundColor))
            holder.itemView.findViewById<AppCompatTextView>(R.id.audioDuration)
                .setTextColor(Color.parseColor(currentTheme?.backgroundColor))
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            holder.itemView.findViewById<AppCompatTextView>(R.id.audioDuration)
                .setTextColor(Color.parseColor(currentTheme?.fontColor))
            holder.itemView.findViewById<AppCompatTextView>(R.id.contentTitleView)
                .setTextColor(Color.parseColor(currentTheme?.fontColor))
            // Outside index mode the selected row still gets the pause icon. With selectedItemPos
            // 3, row 3 shows pauseIcon and every other row shows playIcon.
            val speakerIcon: String? = if (position == selectedItemPos) currentTheme?.pauseIcon else currentTheme?.playIcon
            holder.itemView.findViewById<AppCompatImageView>(R.id.playPauseIcon)
                .setImageResource(FileUtils.getDrawableImageResourceId(holder.itemView.context, speakerIcon))
        }
        holder.bindBookContents(audioItems[position])
    }

    fun updateData(books: List<AudioItem>) {
        audioItems = books
        notifyDataSetChanged()
    }

    /**
     * Notifies the old position before storing the new one, so both rows rebind. Moving from 3 to
     * 5 redraws row 3 as unselected and row 5 as selected.
     */
    fun updatedSelectedItem(selectedItemPos: Int) {
        notifyItemChanged(this.selectedItemPos)
        this.selectedItemPos = selectedItemPos
        notifyItemChanged(this.selectedItemPos)
    }

    fun updateCurrentTheme(currentTheme: ThemeModel?) {
        this.currentTheme = currentTheme
        notifyDataSetChanged()
    }
}
