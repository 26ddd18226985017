/*
 * A frame layout that forces a banner shape, with its height at 42% of the width it is given. It
 * measures its known children to that size. The cover image gets exactly that size, an optional
 * shadow view gets both sides grown by banner_shadow_height_offset, and an optional titles layout
 * keeps the parent's width spec but takes the banner height.
 */
package co.oblatia.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import co.oblatia.android.R
import kotlin.math.roundToInt

class IRBannerImageLayout : FrameLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {


        // The width spec's mode is ignored, so an UNSPECIFIED spec carrying size 0 gives a 0 by 0
        // banner.
        val newWidth = MeasureSpec.getSize(widthMeasureSpec)

        // For example, 400px wide gives 168px and 250px gives 105px.
        val newHeight: Int = (newWidth * 0.42f).roundToInt()

        //for perfect width and height
        val newWidthSpec: Int = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY)
        val newHeightSpec: Int = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)

        // bookCoverImage must be present, since it alone is not null-checked before measuring.
        findViewById<IRAppImageView>(R.id.bookCoverImage).measure(newWidthSpec, newHeightSpec)


        //for shadow main view layout
        if (findViewById<View>(R.id.imageShadowView) != null) {

            //for shadow main view
            val WidthSpec2: Int = MeasureSpec.makeMeasureSpec(
                newWidth + resources.getDimensionPixelOffset(R.dimen.banner_shadow_height_offset),
                MeasureSpec.EXACTLY
            )
            val HeightSpec2: Int = MeasureSpec.makeMeasureSpec(
                newHeight + resources.getDimensionPixelOffset(R.dimen.banner_shadow_height_offset),
                MeasureSpec.EXACTLY
            )

            findViewById<View>(R.id.imageShadowView).measure(WidthSpec2, HeightSpec2)
        }

        //for titles text main view layout
        if (findViewById<LinearLayout>(R.id.bannerTitlesLayout) != null) {

            //titles take the banner height
            val HeightSpec2: Int = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)

            findViewById<LinearLayout>(R.id.bannerTitlesLayout).measure(
                widthMeasureSpec,
                HeightSpec2
            )
        }

        // then this will take width of itself
        setMeasuredDimension(newWidth, newHeight);
    }
}
