/*
 * Reserves space for a drawable divider between RecyclerView items and draws it there.
 * getItemOffsets runs during layout: it gives every item but the last an offset the size of the
 * divider and stores the LinearLayoutManager orientation in mOrientation. onDraw reads that stored
 * value to choose vertical or horizontal dividers, so it relies on getItemOffsets having run
 * first. Until then mOrientation is 0, which equals LinearLayoutManager.HORIZONTAL.
 */
package co.oblatia.android.itemdecorator

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/*
Add spacing in between
 */
class DiscoverCategoriesDecoration : RecyclerView.ItemDecoration {

    /**
     * Both constructors set this, so the !! dereferences below always succeed.
     */
    private var mDivider: Drawable? = null
    private var mOrientation = 0
    /**
     * Padding around each divider; it stays 0 with the one-argument constructor.
     */
    private var mSpacing = 0

    constructor(divider: Drawable) {
        mDivider = divider
    }

    constructor(divider: Drawable, spacingDp: Int) {
        mDivider = divider
        mSpacing = spacingDp
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        when {
            mOrientation == LinearLayoutManager.HORIZONTAL -> {
                drawVerticalDividers(c, parent)
            }
            mOrientation == LinearLayoutManager.VERTICAL -> {
                drawHorizontalDividers(c, parent)
            }
        }

    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val childCount = state.itemCount
        // The last adapter position gets no offset, so no gap follows the final item.
        if (position == childCount - 1) {
            outRect.setEmpty()
        } else {
            super.getItemOffsets(outRect, view, parent, state)
            val layoutManager: LinearLayoutManager? = parent.layoutManager as? LinearLayoutManager
            // Layout managers that are not linear yield 0, which is HORIZONTAL.
            mOrientation = layoutManager?.orientation ?: 0
            if (mOrientation == LinearLayoutManager.HORIZONTAL) {
                outRect.right = mDivider!!.intrinsicWidth
            } else if (mOrientation == LinearLayoutManager.VERTICAL) {
                outRect.bottom = mDivider!!.intrinsicHeight
            }
        }
    }

    private fun drawVerticalDividers(canvas: Canvas, parent: RecyclerView) {
        // Example: with mSpacing 8, paddingTop 0, paddingBottom 0 and height 200, top is 32 and
        // bottom is 168.
        val top = parent.paddingTop + 4 * mSpacing
        val bottom = parent.height - parent.paddingBottom - 4 * mSpacing

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as? RecyclerView.LayoutParams

            // Divider is padded by mSpacing on both sides
            val left = mSpacing + child.right + (params?.rightMargin ?: 0)
            // With child.right 100, no margin, mSpacing 8 and a divider width of 2, the bounds run
            // from 108 to 118.
            val right = left + mDivider!!.intrinsicWidth + mSpacing

            mDivider!!.setBounds(left, top, right, bottom)
            mDivider!!.draw(canvas)
        }
    }

    private fun drawHorizontalDividers(canvas: Canvas, parent: RecyclerView) {
        val left = parent.paddingLeft + mSpacing
        val right = parent.width - 2 * mSpacing

        val childCount = parent.childCount
        // Stops before the last attached child, so no divider is drawn below it.
        for (i in 0 until childCount - 1) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as? RecyclerView.LayoutParams


            val top = child.bottom + (params?.bottomMargin ?: 0)
            val bottom = top + mDivider!!.intrinsicHeight

            mDivider!!.setBounds(left, top, right, bottom)
            mDivider!!.draw(canvas)
        }
    }
}
