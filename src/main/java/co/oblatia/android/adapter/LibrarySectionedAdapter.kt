/*
 * Builds the vertical list of library sections, with one LibrarySectionViewHolder for each
 * CategoryItem. On each bind the category name is matched, ignoring case, against the values of
 * LibraryFilterThirdParty or of LibraryFilter, depending on ISFROMTHIRDPARTYPROFILE. The matched
 * entry's ordinal picks one of the item adapters given to the constructor. The holder attaches
 * that adapter to its nested list, so changes made through the shared adapters show in their
 * section. updateTotalDataSet replaces the categories and onItemRemoved drops one.
 */
package co.oblatia.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.adapter.LibrarySectionViewHolder.LibViewAllClickListener
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.utils.LibraryFilter
import co.oblatia.android.utils.LibraryFilterThirdParty

class LibrarySectionedAdapter(
    var context: Context,
    private var categoryDataList: List<CategoryItem> = ArrayList(),
    var continuedBooksAdapter: LibraryItemsRecyclerAdapter,
    var getStartedBooksAdapter: LibraryItemsRecyclerAdapter,
    var downloadedBooksAdapter: LibraryItemsRecyclerAdapter,
    var finishedBooksAdapter: LibraryItemsRecyclerAdapter,
    var someSuggestionsAdapter: LibraryItemsRecyclerAdapter,
    var viewAllClickListener: LibViewAllClickListener,
    private var onBookClickListener: OnBookClickListener,
    var libraryItemClickListener: LibraryItemClickListener,
    var ISFROMTHIRDPARTYPROFILE: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every row uses category_layout and a single view type, which is why onBindViewHolder can
     * cast each holder to LibrarySectionViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LibrarySectionViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.category_layout, parent, false) as ViewGroup,
            viewAllClickListener,
            onBookClickListener
        )
    }

    override fun getItemCount(): Int {
        return if (categoryDataList.isNotEmpty())
            categoryDataList.size
        else
            0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as LibrarySectionViewHolder

        // Skips binding when position falls outside the current list.
        if (categoryDataList.isNotEmpty() && categoryDataList.size > position) {
            val item = categoryDataList[position]
            // Stays -1 when no enum value matches the name, which sends the when below to its else
            // branch.
            var positions = -1
            if (ISFROMTHIRDPARTYPROFILE){
                // The loop does not stop at a match, so if two entries share a value, the later
                // entry's ordinal wins.
                for (libraryFilter in LibraryFilterThirdParty.values()) {
                    if (libraryFilter.value.equals(item.name, true)) {
                        positions = libraryFilter.ordinal
                    }
                }
                // This branch never uses downloadedBooksAdapter, and someSuggestionsAdapter is
                // used only here.
                viewHolder.bindData(
                    when (positions) {
                        LibraryFilterThirdParty.IN_PROGRESS.ordinal -> {
                            continuedBooksAdapter
                        }
                        LibraryFilterThirdParty.YET_TO_START.ordinal -> {
                            getStartedBooksAdapter
                        }
                        LibraryFilterThirdParty.FINISHED.ordinal -> {
                            finishedBooksAdapter
                        }
                        LibraryFilterThirdParty.SOME_SUGGESTION.ordinal ->{
                            someSuggestionsAdapter
                        }
                        else -> {
                            // An unknown name still gets a section title, but with a new empty
                            // adapter built on every bind.
                            LibraryItemsRecyclerAdapter(emptyList(), LibraryFilterThirdParty.IN_PROGRESS.ordinal,libraryItemClickListener,onBookClickListener,ISFROMTHIRDPARTYPROFILE)

                        }
                    }, item
                )
            }else{
                for (libraryFilter in LibraryFilter.values()) {
                    if (libraryFilter.value.equals(item.name, true)) {
                        positions = libraryFilter.ordinal
                    }
                }
                viewHolder.bindData(
                    when (positions) {
                        LibraryFilter.CONTINUE.ordinal -> {
                            continuedBooksAdapter                    }
                        LibraryFilter.GET_STARTED.ordinal -> {
                            getStartedBooksAdapter
                        }
                        LibraryFilter.DOWNLOADED.ordinal -> {
                            downloadedBooksAdapter
                        }
                        LibraryFilter.FINISHED.ordinal -> {
                            finishedBooksAdapter
                        }
                        else -> {
                            // Unmatched names in the regular profile also get a new empty adapter,
                            // so the section shows no books.
                            LibraryItemsRecyclerAdapter(emptyList(), LibraryFilter.CONTINUE.ordinal,libraryItemClickListener,onBookClickListener,ISFROMTHIRDPARTYPROFILE)
                        }
                    }, item
                )
            }

        }
    }

    fun updateTotalDataSet(result: ArrayList<CategoryItem>) {
        categoryDataList = result
        notifyDataSetChanged()
    }

    fun onItemRemoved(categoryItem: CategoryItem, position: Int) {
        // minus removes the first equal category, and position must be that category's index so
        // the later sections rebind in order.
        categoryDataList = categoryDataList.minus(categoryItem)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, categoryDataList.size)
    }
}
