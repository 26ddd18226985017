/*
 * Shows up to three book covers fanned out. A larger center cover sits in front, with two smaller
 * covers rotated left and right. The three child views are inflated once from the same layout at
 * construction and reused. Each loadBookCoverImages call detaches and re-adds them, sizes each
 * inner IRBookCoverLayout from the screen width, sets visibility by how many URLs are given, and
 * loads each URL into its cover with rounded corners and a placeholder. isSmall picks narrower
 * covers and a shallower tilt.
 */
package co.oblatia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import co.oblatia.android.R
import co.oblatia.android.helper.setMargins
import co.oblatia.android.utils.AppUtils
import kotlin.math.roundToInt

class IRNagBookCoversLayout : FrameLayout {

    /**
     * childView1 is the center cover; childView2 and childView3 are the left and right side
     * covers.
     */
    lateinit var childView1: View
    lateinit var childView2: View
    lateinit var childView3: View

    /**
     * This holds the list passed to the latest loadBookCoverImages call.
     */
    var bookCoverImageUrlsList = arrayListOf<String>()

    constructor(context: Context) : super(context) {
        initializeBookCoversLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeBookCoversLayout()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initializeBookCoversLayout()
    }

    private fun initializeBookCoversLayout() {
        // With a null root and no attaching, each view is created standalone. Layout attributes on
        // the inflated root are not turned into layout params here.
        childView1 = LayoutInflater.from(context).inflate(R.layout.nag_book_cover_layout, null, false)
        childView2 = LayoutInflater.from(context).inflate(R.layout.nag_book_cover_layout, null, false)
        childView3 = LayoutInflater.from(context).inflate(R.layout.nag_book_cover_layout, null, false)
    }

    fun loadBookCoverImages(coverImages: ArrayList<String>, isSmall: Boolean = false) {
        this.bookCoverImageUrlsList = coverImages
        // addView throws if a child still has a parent, so each reused child is also detached from
        // any other parent it may have.
        removeAllViews()
        if (childView1.parent != null) {
            (childView1.parent as ViewGroup).removeView(childView1)
        }
        if (childView2.parent != null) {
            (childView2.parent as ViewGroup).removeView(childView2)
        }
        if (childView3.parent != null) {
            (childView3.parent as ViewGroup).removeView(childView3)
        }
        if (isSmall){
            // For example, a screen width of 1080 gives a center width of 180 and a side width of
            // 144.
            val center = (AppUtils.screenWidth / 6.0).roundToInt()
            val side = (AppUtils.screenWidth / 7.5).roundToInt()
            childView1.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).viewWidth = center
            childView2.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).viewWidth = side
            childView3.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).viewWidth = side
            // childView1 is added first, then bringToFront moves it to the end of the child list.
            // It is drawn last, so it appears above the side covers.
            addView(childView1, 0)
            addView(childView2, 1)
            addView(childView3, 2)
            // The side covers get offsets of minus and plus the center cover's width through
            // setMargins.
            setMargins(childView2, -center, 0, 0, 0)
            setMargins(childView3, center, 0, 0, 0)
            childView1.bringToFront()
            // Rotation is in degrees about the view's pivot, with positive values turning
            // clockwise, so the two side covers tilt away from each other.
            childView2.rotation = -15f
            childView3.rotation = 15f
        } else{
            // For a screen width of 1080, the center cover is 309 wide (from 308.57) and each side
            // cover is 240.
            val center = (AppUtils.screenWidth / 3.5).roundToInt()
            val side = (AppUtils.screenWidth / 4.5).roundToInt()
            childView1.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).viewWidth = center
            childView2.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).viewWidth = side
            childView3.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).viewWidth = side
            addView(childView1, 0)
            addView(childView2, 1)
            addView(childView3, 2)
            setMargins(childView2, -center, 0, 0, 0)
            setMargins(childView3, center, 0, 0, 0)
            childView1.bringToFront()
            childView2.rotation = -25f
            childView3.rotation = 25f
        }

        // Any other count, including 0 or more than 3, leaves each child's visibility as the
        // previous call set it.
        when(coverImages.size) {
            1 -> {
                childView1.visibility = View.VISIBLE
                childView2.visibility = View.GONE
                childView3.visibility = View.GONE
            }
            2 -> {
                childView1.visibility = View.VISIBLE
                childView2.visibility = View.VISIBLE
                childView3.visibility = View.GONE
            }
            3 -> {
                childView1.visibility = View.VISIBLE
                childView2.visibility = View.VISIBLE
                childView3.visibility = View.VISIBLE
            }
        }
        if (::childView1.isInitialized && ::childView2.isInitialized && ::childView3.isInitialized) {
            // Indices beyond 2 match no branch, so only the first three URLs are loaded. Covers
            // hidden above keep whatever image they held before.
            for (i in coverImages.indices) {
                when (i) {
                    0 -> {
                        // getDimension returns pixels as a float, and toInt truncates it to whole
                        // pixels.
                        val radius = resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
                        childView1.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
                            coverImages[i],
                            R.drawable.book_cover_placeholder,
                            radius
                        )
                    }
                    1 -> {
                        val radius = resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
                        childView2.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
                            coverImages[i],
                            R.drawable.book_cover_placeholder,
                            radius
                        )
                    }
                    2 -> {
                        val radius = resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
                        childView3.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
                            coverImages[i],
                            R.drawable.book_cover_placeholder,
                            radius
                        )
                    }
                }
            }
        }
    }
}
