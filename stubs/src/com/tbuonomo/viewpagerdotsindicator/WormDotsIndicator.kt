// Stand-in for the dots indicator's WormDotsIndicator (com.tbuonomo.viewpagerdotsindicator): a row of
// dots, one per page of the ViewPager2 it is attached to, with the current page's dot filled; the
// dots follow the pager's pages and its adapter's item count.
package com.tbuonomo.viewpagerdotsindicator

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class WormDotsIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var pager: ViewPager2? = null
    private var observedAdapter: RecyclerView.Adapter<*>? = null
    private val density = resources.displayMetrics.density
    var dotsColor = Color.DKGRAY
    var dotsStrokeColor = Color.LTGRAY

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) = select(position)
    }

    private val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() = rebuild()
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = rebuild()
        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = rebuild()
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setViewPager2(viewPager2: ViewPager2) {
        pager?.unregisterOnPageChangeCallback(pageCallback)
        observedAdapter?.unregisterAdapterDataObserver(adapterObserver)
        pager = viewPager2
        observedAdapter = viewPager2.adapter
        observedAdapter?.registerAdapterDataObserver(adapterObserver)
        viewPager2.registerOnPageChangeCallback(pageCallback)
        rebuild()
    }

    private fun rebuild() {
        removeAllViews()
        val count = pager?.adapter?.itemCount ?: 0
        val size = (8 * density).toInt()
        val margin = (4 * density).toInt()
        repeat(count) {
            addView(View(context), LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) })
        }
        select(pager?.currentItem ?: 0)
    }

    private fun select(position: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == position) dotsColor else Color.TRANSPARENT)
                setStroke((1 * density).toInt().coerceAtLeast(1), if (i == position) dotsColor else dotsStrokeColor)
            }
        }
    }
}
