// Stand-in for the Branch SDK's ShareSheetStyle: the message and title of a share, and the options
// the app prefers (the stand-in's share sheet is the system chooser).
package io.branch.referral.util

import android.content.Context
import android.graphics.drawable.Drawable
import io.branch.referral.SharingHelper

class ShareSheetStyle(context: Context, val messageTitle: String, val messageBody: String) {
    var sharingTitle: String? = null
        private set
    var copyUrlIcon: Drawable? = null
        private set
    var copyURlText: String? = null
        private set
    var urlCopiedMessage: String? = null
        private set
    var isFullWidthStyle = false
        private set
    val preferredOptions = ArrayList<SharingHelper.SHARE_WITH>()

    fun setCopyUrlStyle(icon: Drawable?, label: String, message: String): ShareSheetStyle {
        copyUrlIcon = icon
        copyURlText = label
        urlCopiedMessage = message
        return this
    }

    fun addPreferredSharingOption(option: SharingHelper.SHARE_WITH): ShareSheetStyle {
        if (option !in preferredOptions) preferredOptions.add(option)
        return this
    }

    fun setAsFullWidthStyle(fullWidthStyle: Boolean): ShareSheetStyle {
        isFullWidthStyle = fullWidthStyle
        return this
    }

    fun setSharingTitle(title: String): ShareSheetStyle {
        sharingTitle = title
        return this
    }
}
