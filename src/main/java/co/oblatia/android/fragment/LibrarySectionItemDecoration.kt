package co.oblatia.android.fragment

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R

/**
 * Spacing of LibraryFragment's section list, added in onCreateView: every section but the last
 * gets the cards item offset below it.
 */
class LibrarySectionItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val spacing = context.resources.getDimensionPixelSize(R.dimen.cards_items_offset)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) != state.itemCount - 1) {
            outRect.bottom = spacing
        }
    }
}
