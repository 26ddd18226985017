/*
 * An ImageView that loads images through ImageLoadingHelper, picking a scale type per load method,
 * and can draw a soft inner shadow along its four edges. The XML constructors read the
 * draw_inner_shadow attribute and build five paints once. When that flag is set, onDraw then draws
 * the shadow strips on top of the image. A Glide CustomTarget is also held that puts loaded
 * bitmaps, placeholders and error drawables into the background rather than the image content.
 */
package co.oblatia.android.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import co.oblatia.android.R
import co.oblatia.android.helper.ImageLoadingHelper
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

class IRAppImageView : AppCompatImageView {

    /**
     * These paints are set only by initializeShadowPaints, which only the two attribute-taking
     * constructors call.
     */
    lateinit var innerShadowLeftPaint: Paint
    lateinit var innerShadowRightPaint: Paint
    lateinit var innerShadowTopPaint: Paint
    lateinit var innerShadowBottomPaint: Paint
    lateinit var innerShadowPaint: Paint

    /**
     * Read from the draw_inner_shadow XML attribute with a false default, so views built from code
     * draw no shadow unless this is set.
     */
    var drawInnerShadow: Boolean = false

    /**
     * Routes every load state into the view's background, leaving the image drawable itself
     * untouched.
     */
    private val customTarget: CustomTarget<Bitmap> =
        object : CustomTarget<Bitmap>() {

            override fun onResourceReady(
                resource: Bitmap, transition: Transition<in Bitmap?>?
            ) {
                val drawable = BitmapDrawable(null, resource)

                background = drawable

            }

            //called if image is not found. Sets up the background colour
            override fun onLoadFailed(errorDrawable: Drawable?) {
                background = errorDrawable
            }

            // called when the wrapper is saying "I am ready to receive a image after you are done with old one"
            override fun onLoadStarted(placeholder: Drawable?) {
                background = placeholder
            }

            // Nothing is reset here, so the background keeps the last drawable it was given.
            override fun onLoadCleared(placeholder: Drawable?) {


            }
        }


    //constructor to create image from kotlin code
    constructor(context: Context) : super(context) {


        // CENTER_INSIDE is only the starting scale type; every load method except loadSvgImage
        // replaces it.
        scaleType = ScaleType.CENTER_INSIDE
    }


    //constructor to create from xml
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        scaleType = ScaleType.CENTER_INSIDE

        initializeShadowPaints(attrs)


    }


    //constructor to create from xml
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {

        // Unlike the other constructors, this one leaves the scale type as XML or the default set
        // it.
        initializeShadowPaints(attributeSet)
    }


    /**
     * CENTER_CROP fills the view and crops whatever overflows.
     */
    fun loadImage(url: String?, @DrawableRes placeholder: Int) {

        this.scaleType = ScaleType.CENTER_CROP
        ImageLoadingHelper.loadImageWithViewParams(
            context.applicationContext,
            url,
            placeholder,
            this
        )
    }

    fun loadImageWithCenterCrop(@DrawableRes placeHolderId: Int) {
        this.scaleType = ScaleType.CENTER_CROP
        ImageLoadingHelper.loadImage(context.applicationContext, placeHolderId, 0, this)
    }


    /**
     * Here url is a drawable resource id, and 0 selects the placeholder resource instead; e.g.
     * loadImage(0, R.drawable.x) loads x itself as the image.
     */
    fun loadImage(url: Int, @DrawableRes placeHolderId: Int) {
        this.scaleType = ScaleType.FIT_CENTER

        val drawable: Drawable? = if (url != 0) {
            ContextCompat.getDrawable(context, url)
        } else {
            ContextCompat.getDrawable(context, placeHolderId)
        }
        ImageLoadingHelper.loadImage(context.applicationContext, drawable, placeHolderId, this)
    }


    /**
     * Both rounded variants make the same helper call and differ only in scale type; FIT_XY
     * stretches the image to the view without keeping its aspect ratio.
     */
    fun loadImageWithRoundedCorners(url: String?, cornerRadius: Int, margin: Int) {
        this.scaleType = ScaleType.FIT_XY

        ImageLoadingHelper.loadImageWithRoundedTransformation(
            context.applicationContext,
            url,
            cornerRadius,
            margin,
            this
        )
    }

    fun loadImageWithRoundedCornersWithCenterCrop(
        imageUrl: String,
        cornerRadius: Int,
        divider: Int
    ) {
        this.scaleType = ScaleType.CENTER_CROP

        ImageLoadingHelper.loadImageWithRoundedTransformation(
            context.applicationContext,
            imageUrl,
            cornerRadius,
            divider,
            this
        )
    }


    fun loadSvgImage(imageResourceDrawable: Int, @DrawableRes placeholder: Int) {
        ImageLoadingHelper.loadSvgImage(context.applicationContext, imageResourceDrawable, placeholder, this)
    }

    /**
     * The given context is used only for its application context before clearing is handed to
     * ImageLoadingHelper.
     */
    fun clear(context: Context) {
        ImageLoadingHelper.clear(context.applicationContext, this)
    }

    /**
     * Initialize [Paint] with provided color, mask filter and style.
     *
     * @param color     color set to [Paint]
     * @param isBorder  to draw as a border
     * @return [Paint] object
     */
    fun initializePaint(
        @ColorInt color: Int, isBorder: Boolean = false
    ): Paint {
        // Fills get a 5px normal blur so the strips fade softly, while the border paint is an
        // unblurred stroke; strokeWidth only affects the stroke.
        return Paint().apply {
            style = if (isBorder) Paint.Style.STROKE else Paint.Style.FILL
            this.color = color
            if (!isBorder) {
                // blur strength of the mask filter
                maskFilter = BlurMaskFilter(5.0f, BlurMaskFilter.Blur.NORMAL)
            }
            strokeWidth = 1.0f
            isAntiAlias = true
        }
    }

    /**
     * Init the [Paint] objects used to draw the inner shadow.
     */
    fun initializeShadowPaints(attrs: AttributeSet?) {

        // The attributes are resolved against the IRAppImageView styleable with no default style
        // attribute or resource.
        val typedArray = context.theme.obtainStyledAttributes(
            attrs, R.styleable.IRAppImageView,
            0, 0
        )

        drawInnerShadow = typedArray.getBoolean(R.styleable.IRAppImageView_draw_inner_shadow, false)

        // The isInitialized checks stop a repeat call from replacing existing paints, so the
        // colours are fixed by the first call.
        if (!this::innerShadowLeftPaint.isInitialized) {
            innerShadowLeftPaint = initializePaint(
                ContextCompat.getColor(context, R.color.inner_shadow), false
            )
        }

        if (!this::innerShadowRightPaint.isInitialized) {
            innerShadowRightPaint = initializePaint(
                ContextCompat.getColor(context, R.color.inner_shadow), false
            )
        }

        if (!this::innerShadowTopPaint.isInitialized) {
            innerShadowTopPaint = initializePaint(
                ContextCompat.getColor(context, R.color.inner_shadow_top), false
            )
        }

        if (!this::innerShadowBottomPaint.isInitialized) {
            innerShadowBottomPaint = initializePaint(
                ContextCompat.getColor(context, R.color.inner_shadow_bottom), false
            )
        }

        if (!this::innerShadowPaint.isInitialized) {
            innerShadowPaint = initializePaint(
                ContextCompat.getColor(context, R.color.inner_shadow_rect), true
            )
        }

    }

    /**
     * Draw the inner shadow along the edges of the view, each side as a 4px strip
     * with no inset from the edge.
     */
    private fun drawInnerBorder(canvas: Canvas) {

        // Width and corner radius both come from book_rounded_corners_width. With a 100x60 clip
        // and width 8, the left strip spans x 0..4, y 8..52, and the top strip spans x 8..100, y
        // 0..4.
        val innerShadowWidth = resources.getDimensionPixelOffset(R.dimen.book_rounded_corners_width).toFloat()

        // clipBounds is the current clip in canvas coordinates, so the strips follow the clip
        // rather than the view's own size.
        val rect = canvas.clipBounds

        val cornerRadius = resources.getDimensionPixelOffset(R.dimen.book_rounded_corners_width).toFloat()

        // draw the left side inner shadow border
        canvas.drawRoundRect(
            rect.left.toFloat() + 0.0f,
            rect.top.toFloat() + innerShadowWidth,
            rect.left.toFloat() + 0.0f + 4.0f,
            rect.bottom.toFloat() - innerShadowWidth,
            cornerRadius,
            cornerRadius,
            innerShadowLeftPaint
        )

        // draw the top side inner shadow border
        canvas.drawRoundRect(
            rect.left.toFloat() + innerShadowWidth,
            rect.top.toFloat() + 0.0f,
            rect.right.toFloat() + 0.0f,
            rect.top.toFloat() + 0.0f + 4.0f,
            cornerRadius,
            cornerRadius,
            innerShadowTopPaint
        )

        // draw the right side inner shadow border
        canvas.drawRoundRect(
            rect.right.toFloat() - 0.0f - 4.0f,
            rect.top.toFloat() + innerShadowWidth,
            rect.right.toFloat() - 0.0f,
            rect.bottom.toFloat() - innerShadowWidth,
            cornerRadius,
            cornerRadius,
            innerShadowRightPaint
        )

        // draw the bottom side inner shadow border
        canvas.drawRoundRect(
            rect.left.toFloat() + innerShadowWidth,
            rect.bottom.toFloat() - 0.0f - 4.0f,
            rect.right.toFloat() - innerShadowWidth,
            rect.bottom.toFloat() - 0.0f,
            cornerRadius,
            cornerRadius,
            innerShadowBottomPaint
        )

    }

    /**
     * The shadow is drawn after super.onDraw so it sits over the image content.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null && drawInnerShadow) {
            drawInnerBorder(canvas)
        }
    }
}
