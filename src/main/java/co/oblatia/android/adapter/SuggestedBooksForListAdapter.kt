/*
 * Shows suggested books in a RecyclerView, marking each row as added or not, and narrows the list
 * by a title search. booksList holds the rows on screen and actualDataSet holds the unfiltered
 * source. The filter searches actualDataSet and swaps its result into booksList. Row clicks pass
 * the book at the holder's current position in booksList to the listener. Each row's icon is
 * chosen at bind time by checking whether bookObjectIds contains that book's objectId.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListTitleCoverLayout

import java.util.Locale

class SuggestedBooksForListAdapter(
    private var booksList: List<BooksItem>,
    bookObjectIds : List<String>,
    private val onTitleClickListener: OnSuggestedTitleClickListener
) : RecyclerView.Adapter<SuggestedBooksForListAdapter.TitleItemViewHolder>(), Filterable {
    /**
     * Callers can read these ids, but only the two update methods below can replace them.
     */
    var bookObjectIds: List<String> = bookObjectIds
        private set
    var filteredDataSet: List<BooksItem> = ArrayList(booksList)
    /**
     * Unfiltered source that the filter searches; it is kept apart from booksList so that clearing
     * the keyword brings back every book.
     */
    private var actualDataSet: List<BooksItem> = ArrayList(booksList)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.suggested_play_list_item_layout, parent, false)
        val holder = TitleItemViewHolder(view)
        // The cover gets a ninth of the screen width after 100 pixels are taken off; a 1080-pixel
        // screen gives 980 / 9 ≈ 108.9, which toInt truncates to 108.
        val bookCoverWidth = (AppUtils.getScreenWidth() - 100) / 9f
        holder.itemView.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout)
            .setViewWidth(bookCoverWidth.toInt())
        holder.itemView.findViewById<LinearLayout>(R.id.titleTextLayout).setOnClickListener {
            // adapterPosition is negative (NO_POSITION) while the holder is being removed or a
            // layout is pending, so the tap is ignored rather than indexing booksList with -1.
            if (holder.adapterPosition < 0) return@setOnClickListener
            onTitleClickListener.onSuggestedTitleViewed(
                booksList[holder.adapterPosition],
                holder.adapterPosition
            )
        }

        holder.itemView.findViewById<AppCompatImageView>(R.id.addToListIcon)
            .setOnClickListener {
                if (holder.adapterPosition < 0) return@setOnClickListener
                // The book comes from booksList, so after filtering the position refers to the
                // filtered rows, not to actualDataSet.
                onTitleClickListener.onTitleAdded(booksList[holder.adapterPosition], holder.adapterPosition)
            }
        return holder
    }

    override fun getItemCount(): Int {
        return if (booksList.isNotEmpty()) booksList.size else 0
    }

    override fun onBindViewHolder(holder: TitleItemViewHolder, position: Int) {
        if (booksList.isNotEmpty()) {
            holder.bindData(booksList[position])
            // Both icons are set explicitly because holders are recycled and would otherwise keep
            // the previous book's icon.
            holder.itemView.findViewById<AppCompatImageView>(R.id.addToListIcon)
                .setImageResource(
                    if (bookObjectIds.contains(
                            booksList[position].objectId
                        )
                    ) R.drawable.added_to_playlist else R.drawable.add_to_playlist_icon
                )
        }
    }

    /**
     * Replaces both the shown list and the filter source, so any active filter is dropped until
     * the filter runs again; filteredDataSet is not changed here.
     */
    fun updateDataSet(booksList: List<BooksItem>) {
        this.booksList = booksList
        this.actualDataSet = booksList
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val keyword: String = charSequence.toString()
                // An empty keyword returns the whole source list, not a copy.
                filteredDataSet = if (keyword.isEmpty()) {
                    actualDataSet
                } else {
                    val filteredlist =
                        ArrayList<BooksItem>()
                    for (item: BooksItem in actualDataSet) {
                        // Both sides are lowercased with the default locale, so the keyword "sea"
                        // matches the title "The Seaside".
                        if (item.title.toLowerCase(Locale.getDefault())
                                .contains(keyword.toLowerCase(Locale.getDefault()))
                        ) {
                            filteredlist.add(item)
                        }
                    }
                    filteredlist
                }
                val results = FilterResults()
                results.values = filteredDataSet
                return results
            }

            override fun publishResults(
                charSequence: CharSequence,
                filterResults: FilterResults
            ) {
                // Filter calls this on the main thread, so the rows can be swapped and redrawn
                // here.
                booksList = filterResults.values as List<BooksItem>
                notifyDataSetChanged()
            }
        }
    }
    class TitleItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(booksItem: BooksItem) {
            // coverUrl is used when present, otherwise thumbnailUrl.
            itemView.findViewById<IRAppImageView>(R.id.bookCoverImage)
                .loadImageWithRoundedCorners(
                    booksItem.coverUrl ?: booksItem.thumbnailUrl,
                    R.drawable.book_cover_placeholder,
                    itemView.context.resources.getDimension(R.dimen.small_books_titles_rounded_corners)
                        .toInt()
                )
            itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).invalidate()
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
            itemView.findViewById<AppCompatTextView>(R.id.bookCategoryName).text =
                booksItem.categoryName
        }
    }

    interface OnSuggestedTitleClickListener {
        fun onSuggestedTitleViewed(booksItem: BooksItem, adapterPosition: Int)
        fun onTitleAdded(booksItem: BooksItem, adapterPosition: Int)
    }

    /**
     * No redraw is requested here, so rows show the new icons only when they are next bound.
     */
    fun updateExistingTitleObjectIds(newObjectIds : List<String>){
        this.bookObjectIds = ArrayList(newObjectIds)
    }

    fun addOrRemoveTitleObjectId(objectId: String,position: Int, isAdd : Boolean){
        if(isAdd){
            // Kotlin's plus and minus build new lists; plus can add a duplicate id, and minus
            // removes only the first match, then only the given row is redrawn.
            this.bookObjectIds = this.bookObjectIds + objectId
        }else{
            this.bookObjectIds = this.bookObjectIds - objectId
        }
        notifyItemChanged(position)
    }



}
