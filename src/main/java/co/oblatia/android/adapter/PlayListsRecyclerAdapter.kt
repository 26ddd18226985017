/*
 * Feeds a RecyclerView of playlist cards, optionally led by a create-list tile, and filters those
 * cards by name. The parentPosition is compared with the MY_LISTS ordinal to decide whether
 * position 0 is that tile, so getItemViewType, getItemCount, onBindViewHolder and the click
 * handler all shift list positions by one in that case. isFromSeeAll and isFromAddToPlayListScreen
 * choose the layouts and sizes, so they must be set before holders are created or bound.
 * playListItems is the list being shown; actualPlayListInfoItems is the unfiltered base that
 * getFilter searches and updateDataSet keeps in step, and publishResults swaps the shown list for
 * the matches.
 */
package co.oblatia.android.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.PlayListFilter
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListCoverImageLayout
import java.util.Locale

/**
 * onListClickListener receives the create, select and no-results callbacks, and playListItems is
 * reassigned both by updateDataSet and by filter results.
 */
class PlayListsRecyclerAdapter(
    var playListItems: List<PlayListInfoItem>,
    private val parentPosition: Int,
    var onListClickListener: OnListsClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        const val VIEW_TYPE_CREATE_LIST = 0
        const val VIEW_TYPE_LIST_ITEM = 1
    }

    /**
     * Both switches are read when holders are created and bound, so changing them later does not
     * resize holders that already exist.
     */
    var isFromSeeAll: Boolean = false
    var isFromAddToPlayListScreen: Boolean = false
    /**
     * Holds the last filter output written by performFiltering, and starts as a copy of the full
     * list.
     */
    var playListFiltered: List<PlayListInfoItem> = ArrayList(playListItems)
    /**
     * Unfiltered source for filter queries, copied at construction so that filtering never narrows
     * the base it searches.
     */
    private var actualPlayListInfoItems: List<PlayListInfoItem> = ArrayList(playListItems)

    /**
     * Only the first row of the my-lists section is the create tile, and every position in other
     * sections is a playlist.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && parentPosition == PlayListFilter.MY_LISTS.ordinal) {
            VIEW_TYPE_CREATE_LIST
        } else {
            VIEW_TYPE_LIST_ITEM
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_CREATE_LIST -> {

                val layout = if (isFromAddToPlayListScreen) {
                    R.layout.create_play_list_item_for_add_list
                } else {
                    R.layout.create_play_list_item_layout
                }
                val createListViewHolder = CreateListViewHolder(
                    (LayoutInflater.from(parent.context)
                        .inflate(layout, parent, false))
                )
                // On the add-to-playlist screen the tile becomes a horizontal row with a square
                // cover sized from the screen width, e.g. a width of 1080 gives 1080 / 5.5 =
                // 196.36, truncated to 196 for both sides.
                if (isFromAddToPlayListScreen) {
                    val updatedLayoutParams: ViewGroup.LayoutParams =
                        createListViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).layoutParams

                    updatedLayoutParams.apply {
                        width = (AppUtils.getScreenWidth() / 5.5f).toInt()
                        height = (AppUtils.getScreenWidth() / 5.5f).toInt()
                    }
                    // Reassigning layoutParams makes the view request a new layout with the
                    // changed size.
                    createListViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).layoutParams =
                        updatedLayoutParams
                    (createListViewHolder.itemView as LinearLayout).apply {
                        orientation = LinearLayout.HORIZONTAL
                    }
                    createListViewHolder.itemView.findViewById<AppCompatTextView>(R.id.createPlaylistText).apply {
                        gravity = GravityCompat.START
                    }
                    createListViewHolder.itemView.findViewById<AppCompatImageView>(R.id.createIcon)
                        .invalidate()
                } else {
                    // Elsewhere the whole tile is square. Outside see-all, 40 is taken off the
                    // width before dividing by 2.5, so 1080 gives 1040 / 2.5 = 416. In see-all,
                    // 1080 / 2.28 = 473.68, which is truncated to 473.
                    val screenWidth = if (isFromSeeAll) {
                        AppUtils.getScreenWidth()
                    } else {
                        AppUtils.getScreenWidth() - 40
                    }
                    val width = if (isFromSeeAll) {
                        2.28f
                    } else {
                        2.5f
                    }
                    val layoutParams = createListViewHolder.itemView.layoutParams
                    val updatedLayoutParams: ViewGroup.LayoutParams = layoutParams.apply {
                        this.height = (screenWidth / width).toInt()
                        this.width = (screenWidth / width).toInt()
                    }
                    createListViewHolder.itemView.layoutParams = updatedLayoutParams
                    createListViewHolder.itemView.background =
                        ContextCompat.getDrawable(
                            createListViewHolder.itemView.context,
                            R.drawable.play_list_item_bg
                        )
                }

                // The tile carries no item data, so its click is wired once here rather than on
                // each bind.
                createListViewHolder.itemView.setSingleOnClickListener {
                    onListClickListener.createListSelected()
                }
                return createListViewHolder
            }

            else -> {
                val layout = if (isFromAddToPlayListScreen) {
                    R.layout.playlist_item_layout_for_addlist
                } else {
                    R.layout.playlist_item_layout
                }
                val listsViewHolder = ListsViewHolder(
                    (LayoutInflater.from(parent.context)
                        .inflate(layout, parent, false))
                )
                if (isFromAddToPlayListScreen) {
                    // Only the cover gets a fixed width here (1080 / 4.5 = 240), and its height
                    // wraps the content.
                    val screenWidth = (AppUtils.getScreenWidth() / 4.5f).toInt()
                    val updatedLayoutParams: ViewGroup.LayoutParams =
                        listsViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(
                            R.id.playListCoverImageLayout
                        ).layoutParams.apply {
                            width = screenWidth
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    listsViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).layoutParams =
                        updatedLayoutParams
                } else {
                    // Uses the same square sizing as the create tile, so both kinds of card line
                    // up in one row.
                    val screenWidth = if (isFromSeeAll) {
                        AppUtils.getScreenWidth()
                    } else {
                        AppUtils.getScreenWidth() - 40
                    }
                    val width = if (isFromSeeAll) {
                        2.28f
                    } else {
                        2.5f
                    }
                    val layoutParams = listsViewHolder.itemView.layoutParams
                    val updatedLayoutParams: ViewGroup.LayoutParams = layoutParams.apply {
                        this.height = (screenWidth / width).toInt()
                        this.width = (screenWidth / width).toInt()
                    }
                    listsViewHolder.itemView.layoutParams = updatedLayoutParams
                    listsViewHolder.itemView.background =
                        ContextCompat.getDrawable(
                            listsViewHolder.itemView.context,
                            R.drawable.play_list_item_bg
                        )
                }

                // The listener reads the holder's position at click time, so it stays correct
                // after rebinding. A negative position means the holder is no longer tied to an
                // item, and the click is then ignored.
                listsViewHolder.itemView.setSingleOnClickListener {
                    if (listsViewHolder.adapterPosition < 0) return@setSingleOnClickListener
                    onListClickListener.onListSelected(
                        if (parentPosition == PlayListFilter.MY_LISTS.ordinal) {
                            playListItems[listsViewHolder.adapterPosition - 1]
                        } else {
                            playListItems[listsViewHolder.adapterPosition]
                        }
                    )
                }
                return listsViewHolder
            }
        }
    }

    /**
     * Counts one extra row for the create tile in my lists, e.g. 3 playlists give 4 rows, and an
     * empty my-lists section still shows the tile.
     */
    override fun getItemCount(): Int {
        return if (parentPosition == PlayListFilter.MY_LISTS.ordinal) {
            playListItems.size + 1
        } else {
            playListItems.size
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Chooses the layout type passed to the cover layout: 0 on the add-to-playlist screen,
        // otherwise the see-all or library constant.
        val bookLayoutType = if (isFromAddToPlayListScreen) {
            0
        } else if (isFromSeeAll) {
            IRPlayListCoverImageLayout.LIST_SEE_ALL
        } else IRPlayListCoverImageLayout.LIST_LIBRARY_SCREEN
        when (getItemViewType(position)) {
            VIEW_TYPE_CREATE_LIST -> {
                val createListViewHolder = holder as CreateListViewHolder
                createListViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout)
                    .apply {
                        // The create tile is given an empty URL list.
                        loadBookCoverImages(ArrayList(), bookLayoutType)
                    }
            }

            VIEW_TYPE_LIST_ITEM -> {
                val listsViewHolder = holder as ListsViewHolder
                // In "my lists" the first row is the create-list item
                val listPosition = if (parentPosition == PlayListFilter.MY_LISTS.ordinal) {
                    position - 1
                } else {
                    position
                }
                val playListItem = playListItems[listPosition]

                // Admin-created lists show their single list cover, while others show at most the
                // first three book covers, so five URLs become three and one stays one.
                val imageUrls = ArrayList<String>(
                    if (playListItem.isAdminCreated) {
                        listOf(playListItem.listCoverImage)
                    } else {
                        playListItem.coverImageUrls.take(3)
                    }
                )
                // Each branch sets the visibility of every toggled view both ways, because a
                // recycled holder may last have been bound to the other kind of list.
                if (playListItem.isAdminCreated) {
                    listsViewHolder.itemView.clipToOutline = true
                    listsViewHolder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).apply {
                        isVisible = true
                        loadImageWithRoundedCorners(
                            playListItem.listCoverImage,
                            R.drawable.playlist_placeholder,
                            1
                        )
                    }
                    listsViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).apply {
                        isVisible = false
                    }
                    listsViewHolder.itemView.findViewById<LinearLayout>(R.id.titlesLayout).apply {
                        isVisible = false
                    }

                } else {
                    // Outside the add-to-playlist screen, the card background is reapplied on
                    // every bind.
                    if (!isFromAddToPlayListScreen) {
                        listsViewHolder.itemView.background =
                            ContextCompat.getDrawable(
                                listsViewHolder.itemView.context,
                                R.drawable.play_list_item_bg
                            )
                    }
                    listsViewHolder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).apply {
                        isVisible = false
                    }
                    listsViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout)
                        .apply {
                            isVisible = true
                            loadBookCoverImages(imageUrls, bookLayoutType)
                        }
                    listsViewHolder.itemView.findViewById<LinearLayout>(R.id.titlesLayout).apply {
                        isVisible = true
                    }
                    listsViewHolder.itemView.findViewById<AppCompatTextView>(R.id.playListTitle)
                        .apply {
                            text = playListItem.listName
                        }
                    // The second text line shows the owner's name normally and the book count on
                    // the add-to-playlist screen, where 1 gives "1 Book" and 2 gives "2 Books".
                    if (!isFromAddToPlayListScreen) {
                        listsViewHolder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher)
                            .apply {
                                text = playListItem.listOwnerName
                            }
                    } else if (isFromSeeAll || isFromAddToPlayListScreen) {
                        listsViewHolder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher)
                            .apply {
                                text =
                                    if (playListItem.bookCount == 1) "${playListItem.bookCount} Book" else "${playListItem.bookCount} Books"
                            }
                    }
                    listsViewHolder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher)
                        .apply {
                            isVisible = !(!isFromAddToPlayListScreen &&
                                    getItemViewType(parentPosition) == PlayListFilter.MY_LISTS.ordinal)
                        }
                }
            }
        }
    }

    /**
     * Redraws the whole list, since no per-item change information is kept.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun updateDataSet(listItems: List<PlayListInfoItem>, append: Boolean = false) {
        playListItems = if (append) {
            playListItems + listItems
        } else {
            listItems
        }
        // The new data replaces, or when appending extends, the unfiltered base for later filter
        // queries.
        actualPlayListInfoItems = if (append) actualPlayListInfoItems + listItems else playListItems
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        // Filter runs performFiltering off the main thread and publishResults on it, and the shown
        // list is replaced only in publishResults.
        return object : Filter() {
            override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
                val key = charSequence.toString()
                // An empty query restores the whole base list. Otherwise a row matches when the
                // query is a case-insensitive substring of its listName in the default locale, so
                // "pla" matches "My Playlist".
                playListFiltered = if (key.isEmpty()) {
                    actualPlayListInfoItems
                } else {
                    val result = ArrayList<PlayListInfoItem>()
                    for (row in actualPlayListInfoItems) {
                        if (row.listName.lowercase(Locale.getDefault())
                                .contains(key.lowercase(Locale.getDefault()))
                        ) {
                            result.add(row)
                        }
                    }
                    result
                }
                val filterResults = Filter.FilterResults()
                filterResults.values = playListFiltered
                return filterResults
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
                // The matches become the shown list, so onBindViewHolder and the click handler
                // then index into this filtered list.
                playListItems = filterResults.values as List<PlayListInfoItem>
                // An empty result triggers the listener's no-results message. The list is still
                // refreshed so the old rows disappear, and in my lists the create tile remains.
                if (playListItems.size == 0) {
                    onListClickListener.showNoResultsMsg()
                }
                notifyDataSetChanged()
            }
        }
    }
}
