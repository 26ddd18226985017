// Stand-in for the Branch SDK's BranchUniversalObject: the content a link points to. Branch's link
// service can't be reached here, so a link is built on the app's Branch link domain, as Branch's
// links are, with the content's identifier, title and image, the link's metadata and campaign as query
// parameters, which a Branch session reads back.
// The share sheet is the system chooser.
package io.branch.indexing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.branch.referral.Branch
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.LinkProperties
import io.branch.referral.util.ShareSheetStyle

class BranchUniversalObject {
    enum class CONTENT_INDEX_MODE { PUBLIC, PRIVATE }

    var canonicalIdentifier: String? = null
        private set
    var canonicalUrl: String? = null
        private set
    var title: String? = null
        private set
    var description: String? = null
        private set
    var imageUrl: String? = null
        private set
    var contentIndexMode = CONTENT_INDEX_MODE.PUBLIC
        private set
    var localIndexMode = CONTENT_INDEX_MODE.PUBLIC
        private set
    var contentMetadata = ContentMetadata()
        private set

    fun setCanonicalIdentifier(id: String): BranchUniversalObject = apply { canonicalIdentifier = id }
    fun setCanonicalUrl(url: String): BranchUniversalObject = apply { canonicalUrl = url }
    fun setTitle(title: String): BranchUniversalObject = apply { this.title = title }
    fun setContentDescription(description: String): BranchUniversalObject = apply { this.description = description }
    fun setContentImageUrl(url: String): BranchUniversalObject = apply { imageUrl = url }
    fun setContentIndexingMode(mode: CONTENT_INDEX_MODE): BranchUniversalObject = apply { contentIndexMode = mode }
    fun setLocalIndexMode(mode: CONTENT_INDEX_MODE): BranchUniversalObject = apply { localIndexMode = mode }
    fun setContentMetadata(metadata: ContentMetadata): BranchUniversalObject = apply { contentMetadata = metadata }

    fun userCompletedAction(action: String) {
        Branch.getInstance().userCompletedAction(action)
    }

    /** The link for this content and these properties. */
    private fun buildLink(linkProperties: LinkProperties): String {
        val builder = Uri.parse(LINK_DOMAIN).buildUpon()
        canonicalIdentifier?.let { builder.appendQueryParameter("\$canonical_identifier", it) }
        title?.let { builder.appendQueryParameter("\$og_title", it) }
        imageUrl?.let { builder.appendQueryParameter("\$og_image_url", it) }
        for ((key, value) in contentMetadata.customMetadata) builder.appendQueryParameter(key, value)
        if (linkProperties.feature.isNotEmpty()) builder.appendQueryParameter("~feature", linkProperties.feature)
        if (linkProperties.campaign.isNotEmpty()) builder.appendQueryParameter("~campaign", linkProperties.campaign)
        return builder.build().toString()
    }

    /**
     * Unlike Branch, which asks its server for a short link, this posts the long local link with
     * an error that is always null, and context goes unused.
     */
    fun generateShortUrl(context: Context, linkProperties: LinkProperties, callback: Branch.BranchLinkCreateListener?) {
        val link = buildLink(linkProperties)
        Handler(Looper.getMainLooper()).post {
            callback?.onLinkCreate(link, null)
        }
    }

    fun showShareSheet(
        activity: Activity,
        linkProperties: LinkProperties,
        style: ShareSheetStyle,
        callback: Branch.BranchLinkShareListener?
    ) = showShareSheet(activity, linkProperties, style, callback, null)

    fun showShareSheet(
        activity: Activity,
        linkProperties: LinkProperties,
        style: ShareSheetStyle,
        callback: Branch.BranchLinkShareListener?,
        channelProperties: Branch.IChannelProperties?
    ) {
        val link = buildLink(linkProperties)
        val text = if (style.messageBody.isEmpty()) link else style.messageBody + "\n" + link
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, style.messageTitle)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The dismissed callback fires right after the chooser starts, not when it closes as in
        // Branch. No share result is reported, and channelProperties go unused.
        callback?.onShareLinkDialogLaunched()
        activity.startActivity(Intent.createChooser(send, style.sharingTitle ?: "Share"))
        callback?.onShareLinkDialogDismissed()
    }

    private companion object {
        /** The app's Branch link domain, where its links are made. */
        const val LINK_DOMAIN = "https://oblatia.app.link/s"
    }
}
