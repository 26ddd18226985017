/*
 * Sizes a book cover frame from a width set from outside, not from the specs the parent passes in.
 * onMeasure takes a height of 1.6 times viewWidth and measures the cover image child to exactly
 * that size. If a shadow child exists, it is measured larger by offsets read from dimension
 * resources. viewWidth must be set before measurement, because the incoming specs are ignored.
 * Each constructor prepares a blurred fill Paint from a color resource and turns on drawing for
 * the frame.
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

class IRBookCoverLayout : FrameLayout {
    var viewWidth = 0

    /**
     * A function named setViewWidth would clash on the JVM with the setter Kotlin generates for
     * viewWidth, so Java callers see it under this name.
     */
    @JvmName("setViewWidthTo")
    fun setViewWidth(width: Int) { viewWidth = width }

    lateinit var innerShadowBottomPaint: Paint

    /**
     * Stroke paints are left sharp. Fill paints get a NORMAL blur with a radius of 100, which
     * softens their edges in both directions.
     */
    private fun initializePaint(
        color: Int,
        stroke: Boolean = false
    ): Paint {
        val shadowPaint = Paint()
        shadowPaint.style = if (stroke) Paint.Style.STROKE else Paint.Style.FILL
        shadowPaint.color = color
        if (!stroke) {
            shadowPaint.maskFilter = BlurMaskFilter(100f, BlurMaskFilter.Blur.NORMAL)
        }
        shadowPaint.isAntiAlias = true
        shadowPaint.isDither = true
        return shadowPaint
    }

    fun initializeShadowPaints() {
        // This guard makes repeated calls keep the first paint instead of replacing it.
        if (!::innerShadowBottomPaint.isInitialized) {
            innerShadowBottomPaint = initializePaint(
                ContextCompat.getColor(context, R.color.inner_shadow_bottom)
            )
        }
    }

    constructor(context: Context) : super(context) {
        initializeShadowPaints()
        // FrameLayout skips its own drawing by default, so this lets the view's draw pass run.
        setWillNotDraw(false)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)  {
        initializeShadowPaints()
        setWillNotDraw(false)
    }
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initializeShadowPaints()
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a viewWidth of 200 gives a height of 320.
        val height = (viewWidth * 1.6F).roundToInt()
        val wSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY)
        val hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        // The non-null type means a layout without a bookCoverImage child fails here.
        val bookCoverImage: IRAppImageView = findViewById(R.id.bookCoverImage)
        bookCoverImage.measure(wSpec, hSpec)
        var shadowH = 0
        if (findViewById<View>(R.id.imageShadowView) != null) {
            val shadowHeightOffset =
                resources.getDimensionPixelOffset(R.dimen.book_shadow_height_offset)
            val shadowWidthOffset =
                resources.getDimensionPixelOffset(R.dimen.book_shadow_width_offset)
            val bottomShadowPadding =
                resources.getDimensionPixelOffset(R.dimen.bottom_shadow_padding)

            // Only the height offset feeds back into this frame's size; the width offset affects
            // only the shadow child.
            shadowH = shadowHeightOffset
            val shadowHSpec =
                MeasureSpec.makeMeasureSpec(height + shadowHeightOffset, MeasureSpec.EXACTLY)
            val shadowWSpec =
                MeasureSpec.makeMeasureSpec(viewWidth + shadowWidthOffset, MeasureSpec.EXACTLY)
            findViewById<View>(R.id.imageShadowView).measure(
                shadowWSpec,
                shadowHSpec + bottomShadowPadding
            )
        }
        // With viewWidth 200 and a shadow height offset of 20, the frame measures 230 by 340;
        // without a shadow child it measures 230 by 320.
        val newWidth = viewWidth + 30
        val newHeight = height + shadowH
        setMeasuredDimension(newWidth, newHeight)
    }
}
