/*
 * A Glide request listener that switches the target ImageView to a software layer when a
 * PictureDrawable loads, and back to no layer when loading fails. Both callbacks return false, so
 * Glide still applies the result or the error to the target itself.
 */
package co.oblatia.android.glide

import android.graphics.drawable.PictureDrawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target

class SvgSoftwareLayerSetter: RequestListener<PictureDrawable> {

  override fun onLoadFailed(
    e: GlideException?,
    model: Any?,
    target: Target<PictureDrawable>,
    isFirstResource: Boolean
  ): Boolean {
    // The cast assumes the request was loaded into an ImageView target; any other Target throws
    // ClassCastException here.
    val view = (target as ImageViewTarget<*>).view
    val imageView = view as ImageView
    imageView.setLayerType(View.LAYER_TYPE_NONE, null)
    return false
  }

  override fun onResourceReady(
    resource: PictureDrawable,
    model: Any,
    target: Target<PictureDrawable>,
    dataSource: DataSource,
    isFirstResource: Boolean
  ): Boolean {
    val view = (target as ImageViewTarget<*>).view
    val imageView = view as ImageView
    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    return false
  }
}
