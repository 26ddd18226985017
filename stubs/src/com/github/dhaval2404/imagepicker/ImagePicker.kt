// Stand-in for the image picker (com.github.dhaval2404.imagepicker): the builder opens the system's
// content picker (ACTION_GET_CONTENT) for the gallery MIME types the app allows, and the picked
// image's URI comes back to the fragment's or activity's onActivityResult as RESULT_OK data. The
// crop, compress and size limits the app asks for travel on the intent as extras; the picked image
// itself is handed on as it is.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

object ImagePicker {
    const val REQUEST_CODE = 2404
    const val RESULT_ERROR = 64
    const val EXTRA_ERROR = "extra.error"
    const val EXTRA_CROP_X = "extra.crop_x"
    const val EXTRA_CROP_Y = "extra.crop_y"
    const val EXTRA_MAX_SIZE_KB = "extra.image_max_size"
    const val EXTRA_MAX_WIDTH = "extra.max_width"
    const val EXTRA_MAX_HEIGHT = "extra.max_height"

    @JvmStatic
    fun with(activity: Activity): Builder = Builder(activity, null)

    @JvmStatic
    fun with(fragment: Fragment): Builder = Builder(fragment.requireActivity(), fragment)

    @JvmStatic
    fun getError(data: Intent?): String = data?.getStringExtra(EXTRA_ERROR) ?: "Unknown Error!"

    class Builder internal constructor(private val activity: Activity, private val fragment: Fragment?) {
        private var cropX = 0f
        private var cropY = 0f
        private var maxSizeKb = 0L
        private var maxWidth = 0
        private var maxHeight = 0
        private var mimeTypes: Array<String> = emptyArray()

        fun crop(x: Float, y: Float): Builder = apply { cropX = x; cropY = y }

        // Free crop: no fixed ratio, so none travels on the intent.
        fun crop(): Builder = apply { cropX = 0f; cropY = 0f }

        fun compress(maxSize: Int): Builder = apply { maxSizeKb = maxSize.toLong() }

        fun maxResultSize(width: Int, height: Int): Builder = apply { maxWidth = width; maxHeight = height }

        fun galleryMimeTypes(mimeTypes: Array<String>): Builder = apply { this.mimeTypes = mimeTypes }

        fun createIntent(): Intent =
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (mimeTypes.size == 1) mimeTypes[0] else "image/*"
                if (mimeTypes.isNotEmpty()) putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                putExtra(EXTRA_CROP_X, cropX)
                putExtra(EXTRA_CROP_Y, cropY)
                putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb)
                putExtra(EXTRA_MAX_WIDTH, maxWidth)
                putExtra(EXTRA_MAX_HEIGHT, maxHeight)
            }

        fun start() = start(REQUEST_CODE)

        @Suppress("DEPRECATION")
        fun start(requestCode: Int) {
            val intent = createIntent()
            if (fragment != null) fragment.startActivityForResult(intent, requestCode)
            else activity.startActivityForResult(intent, requestCode)
        }
    }
}
