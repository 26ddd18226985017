/*
 * Measures a wide, short cover frame. Its height is 0.42 of the width the parent offers, and the
 * frame takes that full width, while the cover image is sized from viewWidth. When a shadow child
 * exists, both the cover and the shadow are measured from specs adjusted by dimension offsets, and
 * the frame grows by the shadow height offset. Otherwise the cover gets 85% of viewWidth and of
 * the height.
 */
package co.oblatia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import co.oblatia.android.R
import kotlin.math.roundToInt

class IRFreeDailyCoverLayout : FrameLayout {
    var viewWidth = 0

    @JvmName("setViewWidthTo")
    fun setViewWidth(width: Int) { viewWidth = width }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is read whatever the spec mode, so a size of 0 yields a height of 0. A width of
        // 1000 gives a height of 420.
        val wSize = MeasureSpec.getSize(widthMeasureSpec)
        val height = (wSize * 0.42F).roundToInt()
        // With viewWidth 400 and height 420, the cover spec becomes 340 by 357.
        val bookWSpec = MeasureSpec.makeMeasureSpec((viewWidth * 0.85F).roundToInt(), MeasureSpec.EXACTLY)
        val bookHSpec = MeasureSpec.makeMeasureSpec((height * 0.85F).roundToInt(), MeasureSpec.EXACTLY)

        val newHeight: Int
        if (findViewById<View>(R.id.imageShadowView) != null) {
            val shadowHeightOffset =
                resources.getDimensionPixelOffset(R.dimen.book_shadow_height_offset)
            val shadowWidthOffset =
                resources.getDimensionPixelOffset(R.dimen.book_shadow_width_offset)
            val bottomShadowPadding =
                resources.getDimensionPixelOffset(R.dimen.bottom_shadow_padding)
            val shadowHSpec =
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
            val shadowWSpec =
                MeasureSpec.makeMeasureSpec(viewWidth - shadowWidthOffset, MeasureSpec.EXACTLY)
            // The offsets are added to or subtracted from the packed spec values themselves. The
            // size sits in the low bits, so this shifts the requested size, while the EXACTLY mode
            // set above is unchanged.
            findViewById<IRAppImageView>(R.id.bookCoverImage).measure(
                shadowWSpec - (bottomShadowPadding*3.2).roundToInt(),
                shadowHSpec + bottomShadowPadding
            )
            findViewById<View>(R.id.imageShadowView).measure(
                shadowWSpec - bottomShadowPadding,
                shadowHSpec + shadowHeightOffset
            )
            newHeight = height + shadowHeightOffset
        } else {
            // The safe call lets this branch pass when no cover child is present.
            findViewById<IRAppImageView>(R.id.bookCoverImage)?.measure(bookWSpec, bookHSpec)
            newHeight = height
        }
        setMeasuredDimension(wSize, newHeight)
    }
}
