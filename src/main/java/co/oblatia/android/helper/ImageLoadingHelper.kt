/*
 * Loads images into views through Glide: from URLs, drawables, resource IDs, SVG resources and GIF
 * resources. Each method builds one request and hands it to a view or target. Most of them size
 * the request from the target's current width and height, which are both zero until the view is
 * laid out. The helper keeps no state, and Glide, bound to the given context, owns each request's
 * lifetime. Only downloadAndGetBitmap is synchronous.
 */
package co.oblatia.android.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.view.View
import android.widget.ImageView
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.glide.SvgSoftwareLayerSetter
import co.oblatia.android.view.IRAppImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.util.concurrent.ExecutionException

class ImageLoadingHelper {

    companion object {

        const val ENCODE_FORMAT_DEFAULT = "image/png"
        const val ENCODE_FORMAT_GIF = "image/gif"
        const val ENCODE_FORMAT_SVG = "image/svg"
        /**
         * Corner radii in pixels, the unit RoundedCorners takes, for passing as the radius
         * argument of the rounded loaders.
         */
        const val ROUNDED_CORNERS_RADIUS = 12
        const val ROUNDED_CORNERS_RADIUS_FULL_PLAYLIST = 20
        const val ROUNDED_CORNERS_RADIUS_SMALL_PLAYLIST = 100

        /**
         * Blocks the calling thread until Glide finishes the load, and returns null when the load
         * fails or the wait is interrupted.
         */
        fun downloadAndGetBitmap(context: Context, url: String?, placeholderId: Int): Bitmap? {
            try {
                return Glide.with(context).asBitmap().placeholder(placeholderId).load(url).submit().get()
            } catch (e: ExecutionException) {
            } catch (e: InterruptedException) {
            }

            return null
        }

        fun loadImageWithViewParams(context: Context, url: String?, placeholderId: Int, target: ImageView,) {
            GlideApp.with(context)
                .asDrawable()
                .load(url)
                .override(target.width, target.height)
                .placeholder(placeholderId)
                .into(target)
        }

        /**
         * Lets Glide scale an existing Drawable to the view's size, showing the placeholder while
         * it loads.
         */
        fun loadImage(context: Context, drawable: Drawable?, placeholderId: Int, target: ImageView) {
            GlideApp
                .with(context)
                .load(drawable)
                .placeholder(placeholderId)
                .override(target.width, target.height)
                .into(target)
        }

        fun loadImage(context: Context, resourceId: Int, placeholderId: Int, target: ImageView) {
            GlideApp
                .with(context)
                .load(resourceId)
                .placeholder(placeholderId)
                .override(target.width, target.height)
                .into(target)
        }

        /**
         * Works like loadImageWithViewParams, but rounds the corners by radius pixels after
         * resizing to the view.
         */
        fun loadImageWithRoundedTransformation(context: Context, url: String?, placeholderId: Int, radius:Int, target: ImageView) {
            GlideApp
                .with(context)
                .load(url)
                .placeholder(placeholderId)
                .override(target.width, target.height)
                .transform(RoundedCorners(radius))
                .into(target)
        }

        /**
         * Cancels any pending load for imageView and releases what Glide holds for it, so a reused
         * view does not receive a stale image.
         */
        fun clear(context: Context, imageView: IRAppImageView) {
            GlideApp.with(context).clear(imageView)
        }

        /**
         * Requests a PictureDrawable rather than a bitmap and does not resize to the view. The
         * placeholder also shows on failure, and the result fades in.
         */
        fun loadSvgImage(context: Context, resourceId: Int, placeholderId: Int, target: ImageView) {
            GlideApp
                .with(context)
                .`as`(PictureDrawable::class.java)
                .load(resourceId)
                .placeholder(placeholderId)
                .error(placeholderId)
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(SvgSoftwareLayerSetter())
                .into(target)
        }

        /**
         * Loads an animated GIF resource with no placeholder and no resizing.
         */
        fun loadGifImage(context: Context, resourceId: Int, target: IRAppImageView){
            GlideApp.with(context)
                .asGif()
                .load(resourceId)
                .into(target)
        }

        /**
         * Sets the image as view's background through a custom target, so any View works, not only
         * an ImageView. Nothing from this request is written to Glide's disk cache.
         */
        fun loadImageForTarget(context: Context, imageUrl: String, placeholderId: Int, view: View, radius: Int) {
            GlideApp
                .with(context)
                .load(imageUrl)
                .centerCrop()
                .placeholder(placeholderId)
                .error(placeholderId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(view.width, view.height)
                .transform(RoundedCorners(radius))
                .into(object : CustomTarget<Drawable>() {
                    // Replaces the background with the drawable once it is ready.
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        view.background = resource
                    }

                    // CustomTarget requires this override, and nothing here resets the background.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }
}
