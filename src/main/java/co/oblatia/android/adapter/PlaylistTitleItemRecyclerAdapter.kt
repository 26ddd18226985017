/*
 * Shows a playlist of titles in a RecyclerView, one row per title with cover, title, summary type,
 * a listen progress bar, and read, listen and more-options buttons whose clicks go to
 * OnTitleClickListener together with the row's item. booksList holds the rows on screen and
 * actualDataSet holds the unfiltered rows. updateDataSet fills both lists, the filter rebuilds
 * booksList from actualDataSet, and onItemRemoved trims both. The play or pause icon follows
 * AudioPlayerHelper's current state on every bind, and updatePlayPauseIconState refreshes the rows
 * whose icon may have changed.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListTitleCoverLayout
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The constructor list is copied into filteredDataSet and actualDataSet, so later edits to the
 * caller's list do not reach them, while booksList stays the caller's instance until updateDataSet
 * or a filter result replaces it.
 */
class PlaylistTitleItemRecyclerAdapter(
    private var booksList: ArrayList<ListTitleInfo>,
    private val onTitleClickListener: OnTitleClickListener
) :
    RecyclerView.Adapter<PlaylistTitleItemRecyclerAdapter.TitleItemViewHolder>(),
    Filterable {

    /**
     * Holds the result of the last performFiltering run; with an empty query it is the same
     * instance as actualDataSet.
     */
    var filteredDataSet: List<ListTitleInfo> = ArrayList(booksList)
    /**
     * Holds the unfiltered rows that every filter query searches, so narrowing the query and then
     * widening it again can bring back rows that an earlier query hid.
     */
    private var actualDataSet: List<ListTitleInfo> = ArrayList(booksList)
    /**
     * Set only while the adapter is attached, so updateProgressForTitle can find the visible row;
     * it is cleared on detach so the adapter holds no reference to the view.
     */
    private var currentRecyclerView: RecyclerView? = null
    /**
     * Holds the row last matched by updatePlayPauseIconState, so the next call can refresh the row
     * that still shows the old icon.
     */
    private var previousPosition = -1

    public interface OnTitleClickListener {
        fun onTitleClicked(bookItem: ListTitleInfo)
        fun onReadClicked(bookItem: ListTitleInfo)
        fun onAudioClicked(bookItem: ListTitleInfo, autoPlay: Boolean)
        fun onTitleMoreOptionsClicked(titleItem: ListTitleInfo, adapterPosition: Int)
    }

    public class TitleItemViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Sets only the cover, title and summary type; the listen icon is set by onBindViewHolder
         * before this call.
         */
        public fun bindData(titleInfo: ListTitleInfo) {

            val bookCoverImgView = itemView.findViewById<IRAppImageView>(R.id.bookCoverImage)

            bookCoverImgView.loadImageWithRoundedCorners(
                titleInfo.thumbnailUrl,
                R.drawable.book_cover_placeholder,
                itemView.context.resources.getDimension(R.dimen.playlist_titles_rounded_corners).toInt()
            )

            bookCoverImgView.invalidate()

            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text =
                titleInfo.title

            itemView.findViewById<AppCompatTextView>(R.id.titleSummaryType).text =
                titleInfo.summaryType
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.currentRecyclerView = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleItemViewHolder {
        val holder = TitleItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.playlist_title_item_layout, parent, false
            )
        )

        // Cover width and progress bar height both come from the screen width less 100; for a 1080
        // px screen, 980 / 9 gives a 108 px cover and a scaleY of about 108.9.
        val width = AppUtils.screenWidth - 100

        holder.itemView.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
            .setViewWidth((width / 9.0F).toInt())

        holder.itemView.findViewById<ProgressBar>(R.id.bookListenProgress).scaleY =
            width / 9.0F


        holder.itemView.findViewById<AppCompatImageView>(R.id.readTitleIcon).setOnClickListener {
            // adapterPosition is negative while the row is being removed or is not yet laid out,
            // so the click is dropped instead of indexing booksList with it.
            if (holder.adapterPosition < 0)
                return@setOnClickListener
            onTitleClickListener.onReadClicked(booksList[holder.adapterPosition])
        }

        holder.itemView.findViewById<AppCompatImageView>(R.id.listenTitleIcon)
            .setOnClickListener {
                if (holder.adapterPosition < 0)
                    return@setOnClickListener
                val context = holder.itemView.context
                // When audio is playing, a tap on the playing book posts PAUSE through the shared
                // live data, and a tap on another book asks the listener to start it; both
                // branches set the play icon here, and onBindViewHolder sets it again from player
                // state on the next bind.
                if (AudioPlayerHelper.getInstance(context).isPlaying) {

                    val selectedAudioBook = booksList[holder.adapterPosition]
                    if (AudioPlayerHelper.getInstance(context)
                            .isSelectedBookIsSameAsPlayingBook(selectedAudioBook.bookId)
                    ) {
                        SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                            SessionManagerHelper.GlobalAudioPlayer.PAUSE
                    } else
                        onTitleClickListener.onAudioClicked(
                            booksList[holder.adapterPosition],
                            true
                        )
                    holder.itemView.findViewById<AppCompatImageView>(R.id.listenTitleIcon)
                        .setImageResource(R.drawable.title_play_icon)

                } else {
                    // When nothing is playing, the listener starts this book with autoPlay set,
                    // and the icon changes to pause at once, before the player reports any state.
                    onTitleClickListener.onAudioClicked(
                        booksList[holder.adapterPosition],
                        true
                    )
                    holder.itemView.findViewById<AppCompatImageView>(R.id.listenTitleIcon)
                        .setImageResource(R.drawable.title_pause_icon)

                }
            }

        holder.itemView.findViewById<AppCompatImageView>(R.id.titleMoreOptions)
            .setOnClickListener {
                if (holder.adapterPosition < 0)
                    return@setOnClickListener
                onTitleClickListener.onTitleMoreOptionsClicked(
                    booksList[holder.adapterPosition],
                    holder.adapterPosition
                )
            }

        holder.itemView.findViewById<LinearLayout>(R.id.titleTextLayout).setOnClickListener {
            if (holder.adapterPosition < 0)
                return@setOnClickListener
            onTitleClickListener.onTitleClicked(booksList[holder.adapterPosition])
        }

        holder.itemView.findViewById<FrameLayout>(R.id.titleCoverLayout).setOnClickListener {
            if (holder.adapterPosition < 0)
                return@setOnClickListener
            onTitleClickListener.onTitleClicked(booksList[holder.adapterPosition])
        }

        return holder
    }

    override fun getItemCount(): Int {
        // Yields the row count, which is 0 for an empty list.
        return if (booksList.isNotEmpty()) booksList.size else 0
    }

    override fun onBindViewHolder(holder: TitleItemViewHolder, position: Int) {
        if (booksList.isNotEmpty()) {

            val context = holder.itemView.context
            // Icons are set on every bind because holders are recycled; a row shows pause only
            // when the player is playing and its current audio book has this row's bookId.
            if (AudioPlayerHelper.getInstance(context).isPlaying) {
                val bookId = booksList[position].bookId
                val audioBookItem =
                    AudioPlayerHelper.getInstance(context).currentAudioBookItem

                if (audioBookItem != null && bookId == audioBookItem.bookId) {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.listenTitleIcon)
                        .setImageResource(R.drawable.title_pause_icon)
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.listenTitleIcon)
                        .setImageResource(R.drawable.title_play_icon)
                }
            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.listenTitleIcon)
                    .setImageResource(R.drawable.title_play_icon)
            }
            holder.bindData(booksList[position])
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this method off the main thread; the match is a case-insensitive
             * substring test in the default locale, so the query "hab" keeps a title such as
             * "Atomic Habits".
             */
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val charString = charSequence.toString()
                filteredDataSet = if (charString.isEmpty()) {
                    actualDataSet
                } else {
                    val filteredList = ArrayList<ListTitleInfo>()
                    for (bookItem in actualDataSet) {
                        if (bookItem.title.lowercase(Locale.getDefault()).contains(
                                charString.lowercase(Locale.getDefault())
                            )
                        ) {
                            filteredList.add(bookItem)
                        }
                    }
                    filteredList
                }

                val filterResults = FilterResults()
                filterResults.values = filteredDataSet
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // Runs on the main thread and replaces the shown rows with the filter result,
                // leaving actualDataSet untouched.
                booksList = filterResults.values as ArrayList<ListTitleInfo>
                notifyDataSetChanged()
            }
        }
    }

    public fun updatePlayPauseIconState(bookId: Long) {

        // A bookId of 0 refreshes every row rather than searching for a match.
        if (bookId == 0.toLong()) {
            notifyDataSetChanged()
            return
        }

        notifyItemChanged(previousPosition)
        var newPosition = -1
        // The loop does not stop at the first hit, so when a bookId appears twice the last index
        // wins; with no match, previousPosition keeps its old value.
        booksList.forEachIndexed { index, library ->

            if (library.bookId == bookId) {
                newPosition = index
                previousPosition = index
            }
        }

        notifyItemChanged(newPosition)
        notifyItemChanged(previousPosition)
    }

    private fun updateProgressForTitle(currentBookId: Long, userID: String) {
        var selectedPosition = -1

        // Finds the last row with currentBookId; the update goes ahead only when that row's holder
        // is on screen, and otherwise the method returns early.
        booksList.forEachIndexed { index, book ->
            if (book.bookId == currentBookId) {
                selectedPosition = index
            }
        }

        val recyclerViewHelper =
            currentRecyclerView?.findViewHolderForAdapterPosition(
                selectedPosition
            ) as? TitleItemViewHolder
                ?: return

        val selectedBook = UserAccountPrefsHelper
            .getInstance(recyclerViewHelper.itemView.context)
            .getProgressForLibBook(userID)

        // A missing saved entry counts as 0 progress, and the value is rounded, so 42.6 shows as
        // 43.
        var progress = selectedBook?.listenProgress ?: 0.0F
        val progressInt = progress.roundToInt()

        if (progressInt >= 0) {
            recyclerViewHelper.itemView.findViewById<ProgressBar>(R.id.bookListenProgress).visibility =
                View.VISIBLE
        } else {
            recyclerViewHelper.itemView.findViewById<ProgressBar>(R.id.bookListenProgress).visibility =
                View.GONE
        }
        recyclerViewHelper.itemView.findViewById<ProgressBar>(R.id.bookListenProgress).progress =
            progressInt
        recyclerViewHelper.itemView.findViewById<RelativeLayout>(R.id.itemViewLayout).bringToFront()
        // Rebinding this row leaves the progress bar as set above, because onBindViewHolder does
        // not touch it.
        notifyItemChanged(selectedPosition)
    }

    fun updateDataSet(isFirstPage: Boolean, updatedBooksList: MutableList<ListTitleInfo>) {
        if (isFirstPage)
            // The first page replaces the rows, and actualDataSet then shares this same list;
            // later pages are appended to both the shown rows and the unfiltered rows.
            booksList = ArrayList(updatedBooksList)
        else
            booksList = ArrayList(booksList + updatedBooksList)
        actualDataSet = if (isFirstPage) booksList else ArrayList(actualDataSet + updatedBooksList)
        notifyDataSetChanged()
    }

    fun onItemRemoved(position: Int, bookId: Long) {
        // Every entry with this bookId is removed, wherever it sits, also from the unfiltered list.
        // Each removed row is notified at its own index; position only bounds the rebinding below.
        val iterator = booksList.iterator()
        // index advances only past kept items, so it stays equal to each removed item's current
        // position; for ids [5, 7, 5], removing 5 notifies position 0 and then position 1.
        var index = 0
        while (iterator.hasNext()) {
            val library = iterator.next()
            if (library.bookId == bookId) {
                iterator.remove()
                notifyItemRemoved(index)
            } else index++
        }
        actualDataSet = actualDataSet.filter { it.bookId != bookId }
        // Rebinds from position to the end using the count after removal.
        notifyItemRangeChanged(position, itemCount)
    }
}
