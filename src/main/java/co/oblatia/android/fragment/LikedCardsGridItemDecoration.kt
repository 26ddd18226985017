package co.oblatia.android.fragment

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R

/**
 * Spacing of the liked-cards grid that LibraryFragment shows when that tab is clicked: each book
 * gets the cards item offset on its right and bottom.
 */
class LikedCardsGridItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val spacing = context.resources.getDimensionPixelSize(R.dimen.cards_items_offset)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.right = spacing
        outRect.bottom = spacing
    }
}
