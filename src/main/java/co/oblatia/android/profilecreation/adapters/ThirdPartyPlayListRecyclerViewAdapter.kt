/*
 * Shows playlist tiles as square cells in a RecyclerView, where every view type inflates the same
 * layout. onCreateViewHolder sizes each cell from the screen width and isFromSeeAll, so that flag
 * has to be set before holders are created. onBindViewHolder shows either a single rounded cover
 * for admin-created lists or up to three book covers with a name and title count, and a tap hands
 * the item to OnListsClickListener. updateDataSet replaces the displayed list and redraws.
 */
package co.oblatia.android.profilecreation.adapters

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.PlayListFilterThirdParty
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRPlayListCoverImageLayout

class ThirdPartyPlayListRecyclerViewAdapter(
    var playListItems: List<PlayListInfoItem>,
    private val parentPosition: Int,
    var onListClickListener: OnListsClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Type 0 is returned only for the first cell of the created-lists section; every other cell is
     * type 1.
     */
    companion object {
        const val VIEW_TYPE_CREATE_LIST = 0
        const val VIEW_TYPE_LIST_ITEM = 1
    }

    var playListFiltered: List<PlayListInfoItem>
    private var actualPlayListInfoItems: List<PlayListInfoItem>
    var isFromSeeAll: Boolean = false
    var isFromAddToPlayListScreen: Boolean = false

    /**
     * Overwritten each time onCreateViewHolder runs; onBindViewHolder works on its own cast of the
     * holder it receives.
     */
    lateinit var listViewHolder: ListsViewHolder

    /**
     * Both lists start as new copies, so later changes to the caller's list do not reach them.
     */
    init {
        actualPlayListInfoItems = ArrayList(playListItems)
        playListFiltered = ArrayList(playListItems)
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 requires position 0 and a parentPosition equal to CREATED_LIST's ordinal;
        // position 0 in any other section, or any later position, gives type 1.
        return if (position == 0 && parentPosition == PlayListFilterThirdParty.CREATED_LIST.ordinal) VIEW_TYPE_CREATE_LIST else VIEW_TYPE_LIST_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {
            VIEW_TYPE_CREATE_LIST, VIEW_TYPE_LIST_ITEM -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.playlist_item_layout, parent, false)

                listViewHolder = ListsViewHolder(itemView)


                // On a 1080 px wide screen this gives (1080 - 40) / 2.5 = 416 px cells normally
                // and 1080 / 2.28 ≈ 473 px cells in see-all mode, and the same value is used for
                // width and height.
                val listScreenSize =
                    if (isFromSeeAll) AppUtils.getScreenWidth() else AppUtils.getScreenWidth() - 40
                // Create square boxes
                val divideFactor = if (isFromSeeAll) 2.28f else 2.5f
                val listSize = (listScreenSize / divideFactor).toInt()
                // The layout params are non-null here because the layout was inflated with the
                // parent as its root, even though it was not attached.
                val layoutParams = listViewHolder.itemView.layoutParams
                layoutParams.height = listSize
                layoutParams.width = listSize
                listViewHolder.itemView.layoutParams = layoutParams
                listViewHolder.itemView.background = ContextCompat.getDrawable(
                    listViewHolder.itemView.context,
                    R.drawable.play_list_item_bg
                )
            }
        }

        return listViewHolder
    }

    override fun getItemCount(): Int {
        // The count comes from playListItems, the same list onBindViewHolder indexes into.
        return playListItems.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val listType: Int =
            if (isFromSeeAll) IRPlayListCoverImageLayout.LIST_SEE_ALL else IRPlayListCoverImageLayout.LIST_LIBRARY_SCREEN
        val listViewHolder = holder as ListsViewHolder
        val listsItem: PlayListInfoItem = playListItems[position]
        // Admin lists show one image, listCoverImage; other lists use at most the first three
        // coverImageUrls, so five URLs give three and none gives an empty list.
        val imageUrls =
            if (listsItem.isAdminCreated) arrayListOf(listsItem.listCoverImage) else ArrayList(
                listsItem.coverImageUrls.take(3)
            )
        if (listsItem.isAdminCreated) {
            // Clips the cell to its background's outline, so the admin cover image follows the
            // background's shape.
            listViewHolder.itemView.clipToOutline = true
            listViewHolder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).visibility = View.VISIBLE
            listViewHolder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).loadImageWithRoundedCorners(
                listsItem.listCoverImage,
                R.drawable.playlist_placeholder,
                1
            )
            listViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).visibility = View.GONE
            listViewHolder.itemView.findViewById<LinearLayout>(R.id.titlesLayout).visibility = View.GONE
        } else {
            // Non-admin cells reset the background and the visibility of all three views, so each
            // cell shows only the parts its list type needs.
            listViewHolder.itemView.background = ContextCompat.getDrawable(
                listViewHolder.itemView.context,
                R.drawable.play_list_item_bg
            )
            listViewHolder.itemView.findViewById<IRAppImageView>(R.id.adminListCoverImage).visibility = View.GONE
            listViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).visibility = View.VISIBLE
            listViewHolder.itemView.findViewById<LinearLayout>(R.id.titlesLayout).visibility = View.VISIBLE
            listViewHolder.itemView.findViewById<IRPlayListCoverImageLayout>(R.id.playListCoverImageLayout).loadBookCoverImages(
                imageUrls,
                listType
            )
            listViewHolder.itemView.findViewById<AppCompatTextView>(R.id.playListTitle).text = listsItem.listName
            listViewHolder.itemView.findViewById<AppCompatTextView>(R.id.playListPublisher).text =
                if (listsItem.bookCount == 1) "${listsItem.bookCount} Title" else "${listsItem.bookCount} Titles"
        }

        // The click handler captures the listsItem bound at this position and passes it to the
        // listener.
        listViewHolder.itemView.setSingleOnClickListener {
            onListClickListener.onListSelected(listsItem)
        }
    }

    /**
     * Both fields get the same list object, which is not copied as it is in init, while
     * playListFiltered keeps whatever it held before.
     */
    fun updateDataSet(
        listItems: List<PlayListInfoItem>,
        refresh: Boolean = false,
    ) {
        this.playListItems = listItems
        actualPlayListInfoItems = listItems
        notifyDataSetChanged()
    }

}
