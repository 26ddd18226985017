/*
 * Insets grid items: every item gets a left offset, and items past the first row also get a top
 * offset, both equal to itemWidth.
 */
package co.oblatia.android.itemdecorator

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridItemDecorator(private var mSizeGridSpacingPx: Int, private var mGridSize: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {

        // Example: width 1000, spacing 20 and 3 columns give marginSpace 960, columnSize 320 and
        // itemWidth 333 minus 320, which is 13.
        val marginSpace = parent.width.toFloat() - (mSizeGridSpacingPx.toFloat() * (mGridSize - 1))
        val columnSize = (marginSpace / mGridSize).toInt()
        val itemWidth = (parent.width / mGridSize) - columnSize
        val p = view.layoutParams
        val lp = if (p is RecyclerView.LayoutParams) p else null

        val adapterPosition = lp?.viewAdapterPosition

        // The top offset is left unset when the layout params are not RecyclerView.LayoutParams.
        adapterPosition?.let {
            when {
                it < mGridSize -> outRect.top = 0
                else -> outRect.top = itemWidth
            }
        }

        outRect.left = itemWidth
    }
}
