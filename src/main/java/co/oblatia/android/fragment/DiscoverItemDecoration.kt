/*
 * Gives the Discover list a bottom gap read once from the playlist grid spacing dimension.
 */
package co.oblatia.android.fragment

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R

/**
 * Leaves a gap under every Discover row but the last.
 */
class DiscoverItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    private val space = context.resources.getDimensionPixelSize(R.dimen.playlist_grid_spacing)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view without an adapter position gets no gap. With 5 items, positions 0 to 3 get space
        // and position 4 gets none.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
            outRect.bottom = space
        }
    }
}
