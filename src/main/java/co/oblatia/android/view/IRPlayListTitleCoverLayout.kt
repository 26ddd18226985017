/*
 * Measures a book cover image and its shadow view at a width set from outside, not from the
 * parent's spec. onMeasure takes the image height from viewWidth with a 1.6 ratio. It then sizes
 * the shadow view with one of three sets of dimension offsets, chosen by isForPlayListHeader and
 * isForDiscoverList, and reports its own size with room for the shadow. The constructors also
 * build a blurred fill paint once and turn on drawing for this layout.
 */
package co.oblatia.android.view

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import co.oblatia.android.R
import kotlin.math.roundToInt

/**
 *  An custom view
 *  For rendering a image with drop shadow
 * */

class IRPlayListTitleCoverLayout : FrameLayout {
    /**
     * Cover width in pixels, set by IRPlayListCoverImageLayout before measuring; at 0 the image is
     * measured 0 by 0.
     */
    var viewWidth = 0

    /**
     * The property already generates a setViewWidth(int) setter, so this function gets the JVM
     * name setViewWidthTo to avoid a signature clash; both only assign viewWidth.
     */
    @JvmName("setViewWidthTo")
    fun setViewWidth(width: Int) { viewWidth = width }
    /**
     * When both flags are true the header sizing wins, because onMeasure checks it first.
     */
    var isForPlayListHeader = false
    var isForDiscoverList = false
    lateinit var innerShadowBottomPaint: Paint

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initializeShadowPaints()
        // A FrameLayout skips its own drawing by default; this turns drawing back on.
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeShadowPaints()
        setWillNotDraw(false)
    }

    constructor(context: Context) : super(context) {
        initializeShadowPaints()
        setWillNotDraw(false)
    }

    /**
     * Ignores both incoming specs. For example, viewWidth 144 gives an image of 144 by 230 (230.4
     * rounded), and the layout reports 174 wide (144 + 30) and 230 plus the branch's offset tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val shadowOffset: Int
        val imageWidth = viewWidth.toFloat()
        val heightRatio = 1.6F
        val imageHeight = (imageWidth * heightRatio).roundToInt()
        val widthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth.toInt(), View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY)
        findViewById<IRAppImageView>(R.id.bookCoverImage).measure(widthSpec, heightSpec)
        // Without a shadow view, no extra height is added.
        if (findViewById<View>(R.id.imageShadowView) != null) {
            // Each branch makes the shadow view larger than the image by dimension offsets and
            // picks which offset is added to this layout's measured height.
            if (isForPlayListHeader) {
                val shadowPlaylistHeaderOffset = resources.getDimensionPixelOffset(R.dimen.book_shadow_height_offset)
                val widthOffsetForPlaylistHeader = resources.getDimensionPixelOffset(R.dimen.playlist_book_shadow_width_offset)
                val bottomShadowPadding = resources.getDimensionPixelOffset(R.dimen.playlist_bottom_shadow_padding)
                val bookShadowHeightSpec = View.MeasureSpec.makeMeasureSpec(imageHeight + shadowPlaylistHeaderOffset, View.MeasureSpec.EXACTLY)
                val bookShadowWidthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth.toInt() + widthOffsetForPlaylistHeader, View.MeasureSpec.EXACTLY)
                findViewById<View>(R.id.imageShadowView).measure(bookShadowWidthSpec, bookShadowHeightSpec - bottomShadowPadding)
                shadowOffset = widthOffsetForPlaylistHeader
            } else if (isForDiscoverList) {
                val heightOffset = resources.getDimensionPixelOffset(R.dimen.book_shadow_height_offset)
                val shadowOffset3 = resources.getDimensionPixelOffset(R.dimen.title_shadow_width_offset)
                val widthOffsetForCommonList = resources.getDimensionPixelOffset(R.dimen.book_shadow_width_offset)
                val bookShadowHeightSpec = View.MeasureSpec.makeMeasureSpec(imageHeight + heightOffset, View.MeasureSpec.EXACTLY)
                val bookShadowWidthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth.toInt(), View.MeasureSpec.EXACTLY)
                findViewById<View>(R.id.imageShadowView).measure(bookShadowWidthSpec + widthOffsetForCommonList, bookShadowHeightSpec - shadowOffset3)
                shadowOffset = shadowOffset3
            } else {
                val heightOffset = resources.getDimensionPixelOffset(R.dimen.book_shadow_height_offset)
                val shadowOffset3 = resources.getDimensionPixelOffset(R.dimen.title_shadow_width_offset)
                val bottomShadowPadding = resources.getDimensionPixelOffset(R.dimen.playlist_bottom_shadow_padding)
                val bookShadowHeightSpec = View.MeasureSpec.makeMeasureSpec(imageHeight + heightOffset, View.MeasureSpec.EXACTLY)
                val bookShadowWidthSpec = View.MeasureSpec.makeMeasureSpec(imageWidth.toInt() + (shadowOffset3 - bottomShadowPadding), View.MeasureSpec.EXACTLY)
                val verticalShadowPadding = resources.getDimensionPixelOffset(R.dimen.banner_shadow_height_offset)
                findViewById<View>(R.id.imageShadowView).measure(bookShadowWidthSpec, bookShadowHeightSpec - verticalShadowPadding)
                shadowOffset = shadowOffset3
            }
        } else {
            shadowOffset = 0
        }
        // adding a offset for manage margin between the items...
        setMeasuredDimension(imageWidth.toInt() + 30, imageHeight + shadowOffset)
    }

    /**
     * Fill paints get a 100 px normal blur mask, while stroke paints are left sharp.
     */
    private fun initializePaint(color: Int, isStroke: Boolean = false): Paint {
        val paint = Paint()
        paint.style = if (isStroke) Paint.Style.STROKE else Paint.Style.FILL
        paint.color = color // set paint color
        if (!isStroke) {
            paint.maskFilter = BlurMaskFilter(100f, BlurMaskFilter.Blur.NORMAL)
        }
        paint.isAntiAlias = true
        paint.isDither = true
        return paint
    }

    fun initializeShadowPaints() {
        // The guard builds the paint only once, even if this is called again.
        if (!::innerShadowBottomPaint.isInitialized) {
            innerShadowBottomPaint = initializePaint(ContextCompat.getColor(context, R.color.inner_shadow_bottom))
        }
    }
}
