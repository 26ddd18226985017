/*
 * Builds a stacked preview of up to three book covers for a playlist, or a single admin cover
 * image. The constructors inflate three copies of the same cover layout once. loadBookCoverImages
 * then sizes them by list type from AppUtils.screenWidth, stacks them with the first in front,
 * shows as many as there are URLs and loads the images. loadAdminCoverImage reuses only the first
 * child and switches its inner layout to the admin card. Each call rebuilds this layout's
 * children, so either method may follow the other.
 */
package co.oblatia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import co.oblatia.android.R
import co.oblatia.android.helper.setMargins
import co.oblatia.android.utils.AppUtils
import kotlin.math.roundToInt

/**
 *  An custom view
 *  Draws a merged image with 3 book cover images in a playlist type
 * */

class IRPlayListCoverImageLayout : FrameLayout {
    /**
     * List-type codes for loadBookCoverImages; each picks a pair of screen-width divisors and a
     * corner radius, and any other value leaves both widths at 0.
     */
    companion object {
        const val ADD_TO_LIST_SCREEN = 0
        val LIST_LIBRARY_SCREEN = 1
        val LIST_DISCOVER = 2
        val LIST_SEE_ALL = 3
        val PLAY_LIST_HEADER = 4
    }

    var bookCoverImageUrlsList = ArrayList<String>()
    /**
     * Three inflated cover views, created in every constructor and reused across loads.
     */
    lateinit var childView1:View
    lateinit var childView2:View
    lateinit var childView3:View

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initializeBookCoversLayout()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeBookCoversLayout()
    }

    constructor(context: Context) : super(context) {
        initializeBookCoversLayout()
    }

    /**
     * Inflates with a null root and no attach, so each child starts without a parent and receives
     * its layout params only when addView adds it here.
     */
    private fun initializeBookCoversLayout() {
        childView1 = LayoutInflater.from(context).inflate(R.layout.playlist_book_cover_layout, null, false)
        childView2 = LayoutInflater.from(context).inflate(R.layout.playlist_book_cover_layout, null, false)
        childView3 = LayoutInflater.from(context).inflate(R.layout.playlist_book_cover_layout, null, false)
    }

    /**
     * Widths come from screenWidth divided by the pair chosen for listType. With a 1080 px screen,
     * LIST_DISCOVER gives 1080 / 6 = 180 for the front cover and 1080 / 7.5 = 144 for the others,
     * while PLAY_LIST_HEADER gives 229.8 → 230 and 189.5 → 189.
     */
    fun loadBookCoverImages(coverImages: ArrayList<String>, listType: Int) {
        bookCoverImageUrlsList = coverImages
        var firstViewWidth = 0
        var otherViewWidth = 0
        // Default radius, replaced by a different dimension for the discover, see-all and header
        // types.
        var cornerRadius = resources.getDimension(R.dimen.small_books_titles_rounded_corners).toInt()
        // Only the header and discover types set these flags; they are passed to every cover's
        // IRPlayListTitleCoverLayout, where they choose the shadow sizing in onMeasure.
        var isForPlayListHeader = false
        var isForDiscoverList = false
        when (listType) {
            LIST_DISCOVER -> {
                cornerRadius = resources.getDimension(R.dimen.library_progress_height).toInt()
                firstViewWidth = (AppUtils.screenWidth / 6.0).roundToInt()
                otherViewWidth = (AppUtils.screenWidth / 7.5).roundToInt()
                isForDiscoverList = true
            }
            LIST_LIBRARY_SCREEN -> {
                firstViewWidth = (AppUtils.screenWidth / 7.5).roundToInt()
                otherViewWidth = (AppUtils.screenWidth / 9.0).roundToInt()
            }
            LIST_SEE_ALL -> {
                cornerRadius = resources.getDimension(R.dimen.library_progress_height).toInt()
                firstViewWidth = (AppUtils.screenWidth / 7.0).roundToInt()
                otherViewWidth = (AppUtils.screenWidth / 8.5).roundToInt()
            }
            ADD_TO_LIST_SCREEN -> {
                firstViewWidth = (AppUtils.screenWidth / 9.5).roundToInt()
                otherViewWidth = (AppUtils.screenWidth / 12.5).roundToInt()
            }
            PLAY_LIST_HEADER -> {
                cornerRadius = resources.getDimension(R.dimen.library_progress_height).toInt()
                firstViewWidth = (AppUtils.screenWidth / 4.7).roundToInt()
                otherViewWidth = (AppUtils.screenWidth / 5.7).roundToInt()
                isForPlayListHeader = true
            }
        }
        // Clears this layout first, so repeated calls do not stack extra copies of the children.
        removeAllViews()
        // Switches the first child back from the admin card that loadAdminCoverImage may have
        // shown.
        childView1.findViewById<CardView>(R.id.adminListCoverImageView).visibility = GONE
        childView1.findViewById<LinearLayout>(R.id.bookCoversParentLayout).visibility = VISIBLE
        // if child views already attached, remove from parent before adding again
        if (childView1.parent != null) {
            (childView1.parent as ViewGroup).removeView(childView1)
        }
        if (childView2.parent != null) {
            (childView2.parent as ViewGroup).removeView(childView2)
        }
        if (childView3.parent != null) {
            (childView3.parent as ViewGroup).removeView(childView3)
        }
        // setting cover layout size
        childView1.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).viewWidth = firstViewWidth
        // Both back covers take the smaller otherViewWidth; the cover layout measures itself from
        // this value rather than from its parent's spec.
        childView2.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).viewWidth = otherViewWidth
        childView3.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).viewWidth = otherViewWidth

        childView1.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).isForPlayListHeader = isForPlayListHeader
        childView2.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).isForPlayListHeader = isForPlayListHeader
        childView3.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).isForPlayListHeader = isForPlayListHeader

        childView1.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).isForDiscoverList = isForDiscoverList
        childView2.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).isForDiscoverList = isForDiscoverList
        childView3.findViewById<IRPlayListTitleCoverLayout>(R.id.bookCoverLayout).isForDiscoverList = isForDiscoverList

        // Inner shadow is turned back on for all three on every call, because the empty-playlist
        // branch below turns it off on the first cover.
        childView1.findViewById<IRAppImageView>(R.id.bookCoverImage).drawInnerShadow = true
        childView2.findViewById<IRAppImageView>(R.id.bookCoverImage).drawInnerShadow = true
        childView3.findViewById<IRAppImageView>(R.id.bookCoverImage).drawInnerShadow = true

        // Children are added in index order, so without bringToFront the third cover would draw on
        // top of the others.
        addView(childView1, 0)
        addView(childView2, 1)
        addView(childView3, 2)
        // adding margin for the layout
        setMargins(childView2, -firstViewWidth, 0, 0, 0)
        // The front cover's width is passed negated for the second cover and positive for the
        // third, so the two back covers get opposite offsets around the front one.
        setMargins(childView3,  firstViewWidth, 0, 0, 0)

        // making book cover 1 as the front view
        (childView1).bringToFront()
        // Zero and one URL both show only the front cover, two URLs add the second, and three or
        // more show all three.
        when (coverImages.size) {
            0 -> {
                childView1.visibility = VISIBLE
                childView2.visibility = GONE
                childView3.visibility = GONE
            }
            1 -> {
                childView1.visibility = VISIBLE
                childView2.visibility = GONE
                childView3.visibility = GONE
            }
            2 -> {
                childView1.visibility = VISIBLE
                childView2.visibility = VISIBLE
                childView3.visibility = GONE
            }
            else -> {
                childView1.visibility = VISIBLE
                childView2.visibility = VISIBLE
                childView3.visibility = VISIBLE
            }
        }
        if (childView1 != null && childView2 != null && childView3 != null) {
            // An empty list puts the playlist placeholder on the front cover with both shadows
            // off, instead of a rounded book cover.
            if (coverImages.size == 0) {
                // loading placeholder image for empty playlists
                childView1.findViewById<IRAppImageView>(R.id.bookCoverImage).drawInnerShadow = false
                childView1.findViewById<View>(R.id.imageShadowView).visibility = GONE
                childView1.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImage("", R.drawable.playlist_placeholder)
            } else {
                // Only indices 0 to 2 load images. URLs past the third are ignored, and covers
                // without a URL stay hidden by the visibility step above.
                coverImages.withIndex().forEach {
                    when (it.index) {
                        0 -> {
                            childView1.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(it.value, R.drawable.book_cover_placeholder, cornerRadius)
                        }
                        1 -> {
                            childView2.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(it.value, R.drawable.book_cover_placeholder, cornerRadius)
                        }
                        2 -> {
                            childView3.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(it.value, R.drawable.book_cover_placeholder, cornerRadius)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows one square image in place of the stacked covers. Only childView1 is added back, with
     * its admin card visible and the covers layout gone, so the other two children stay detached
     * until the next loadBookCoverImages.
     */
    fun loadAdminCoverImage(imageUrl: String) {
        removeAllViews()
        if (childView1.parent != null) {
            val parent = childView1.parent as ViewGroup
            parent.removeView(childView1)
        }
        val screenWidth = AppUtils.screenWidth
        childView1.findViewById<CardView>(R.id.adminListCoverImageView).visibility = VISIBLE
        childView1.findViewById<LinearLayout>(R.id.bookCoversParentLayout).visibility = GONE
        childView1.findViewById<IRAppImageView>(R.id.adminListCoverImage).apply {
            layoutParams.apply {
                // The side is screenWidth / 2.5; for example 1080 / 2.5 = 432 px, truncated by
                // toInt.
                height = (screenWidth / 2.5F).toInt()
                width = (screenWidth / 2.5F).toInt()
            }
            // Reassigning layoutParams requests a new layout, so the edited size takes effect.
            layoutParams = layoutParams
            loadImageWithRoundedCornersWithCenterCrop(imageUrl, R.drawable.playlist_placeholder, 1)
        }
        addView(childView1, 0)
    }
}
