/*
 * Builds Branch deep-link objects for books, reading cards, categories and playlists, and launches
 * the share UI for books, categories and lists. The three share methods follow one path: record a
 * "Share Started" Branch action, derive a campaign name and target URL from the item, fill
 * LinkProperties and ContentMetadata with that URL, wrap them in a BranchUniversalObject, then
 * pick a share UI by OS level. On Android 11 and up, a short URL is generated asynchronously and
 * handed to the system chooser with an AppSelectedReceiver callback. Below that, Branch's own
 * share sheet, styled by getShareSheetForBranch, is shown. shareCard and getShortenUrlForBook stop
 * after building the objects and return them inside a BranchInternalObject.
 */
package co.oblatia.android.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.app.AppSelectedReceiver
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.notifications.BranchInternalObject

import io.branch.indexing.BranchUniversalObject
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.branch.referral.SharingHelper.SHARE_WITH
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.LinkProperties
import io.branch.referral.util.ShareSheetStyle

import java.util.Locale

import timber.log.Timber

object ShareUtils{
    // Characters stripped from titles when building URL slugs
    private const val SPECIAL_CHARS = "[&#%+.!\u2019\u2013^:,''\\\\?\\\\\$]"

    /**
     * Builds, but does not send, the share objects for one card within a book. The card id travels
     * only in the campaign name and in $share_req_value. The canonical identifier is the book's
     * object id, and the card text is the content description. Example: bookTitle "Dune" and
     * cardId 42 give the campaign "cards/Dune/42". Any link generation or sharing happens with the
     * returned BranchInternalObject.
     */
    fun shareCard(activity : Activity,bookId: Long,bookObjID : String,
                  bookTitle : String,
                  cardContent : String,
                  cardId : Long
    ) : BranchInternalObject {
        // The Share Started action is recorded here even though this method launches nothing
        // itself.
        Branch.getInstance().userCompletedAction("Share Started")
        val campaignName = "cards/$bookTitle/$cardId"
        val linkProperties = LinkProperties().apply {
            setFeature("sharing")
            setCampaign(campaignName)
            addControlParameter("alias", "summary.bookapp.example")
        }

        val metadata = ContentMetadata().apply {
            addCustomMetadata("alias", "summary.bookapp.example")
            // The backslash before each dollar stops Kotlin from reading $share_req_type as a
            // string template, so the key is sent with its leading dollar sign.
            addCustomMetadata("\$share_req_type", "Card")
            addCustomMetadata("\$share_req_value", cardId.toString())
            addCustomMetadata("\$share_book_id", bookId.toString())
            addCustomMetadata("\$share_book_obj_id", bookObjID)
        }

        val buo = BranchUniversalObject().apply {
            setCanonicalIdentifier(bookObjID)
            setContentDescription(cardContent)
            setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setContentMetadata(metadata)
        }

        return BranchInternalObject(buo,linkProperties)
    }


    fun shareBook(activity : Activity,
                  bookItemForShare: BooksItem
    ) {
        Branch.getInstance().userCompletedAction("Share Started")
        val campaignName = "share/"+bookItemForShare.title
        val bookUrl = "https://bookapp.example/book/${bookItemForShare.objectId}"
        val description = "Bookapp's Insights on '" + bookItemForShare.title + "' by " + bookItemForShare.authorName
        val linkProperties = LinkProperties().apply {
            setFeature("sharing")
            setCampaign(campaignName)
            addControlParameter("alias", "summary.bookapp.example")
            // The same book URL is set as the after-click, desktop, iOS and deep-link target, and
            // is repeated in the metadata below, so all of these point at one page.
            addControlParameter("after_click_url",bookUrl)
            addControlParameter("\$desktop_url",bookUrl)
            addControlParameter("ios_url",bookUrl)
            addControlParameter("deeplink_path", bookUrl)
        }

        val metadata = ContentMetadata().apply {
            addCustomMetadata("alias", "summary.bookapp.example")
            addCustomMetadata("after_click_url",bookUrl)
            addCustomMetadata("\$desktop_url",bookUrl)
            addCustomMetadata("ios_url",bookUrl)
            addCustomMetadata("\$share_req_type", "Book")
            addCustomMetadata("\$share_req_value", bookItemForShare.objectId)
            addCustomMetadata("deeplink_path", bookUrl)
        }

        val buo = BranchUniversalObject().apply {
            setCanonicalIdentifier(bookItemForShare.objectId)
            setTitle(bookItemForShare.title)
            setContentDescription(description)
            setCanonicalUrl(bookUrl)
            // Image choice: a non-empty thumbnailUrl wins. Otherwise coverUrl is used, or an empty
            // string when coverUrl is null. Example: thumbnail "" with cover "c.jpg" gives
            // "c.jpg"; thumbnail "" with cover null gives "".
            setContentImageUrl(if(bookItemForShare.thumbnailUrl.isNotEmpty()) bookItemForShare.thumbnailUrl else bookItemForShare.coverUrl ?: "")
            setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setContentMetadata(metadata)
        }

        // API 30 (R) and up goes through the system chooser. Older versions use Branch's own share
        // sheet, whose callbacks report the chosen channel directly.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // generateShortUrl returns at once and calls this lambda later with either a short URL
            // or an error. Everything that depends on the link therefore runs inside the lambda.
            buo.generateShortUrl(activity, linkProperties) { url, error ->
                if(error == null) {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, url)
                        type = "text/plain"
                    }

                    // Create a PendingIntent that listens for when the user selects an app.
                    val callback = Intent(activity, AppSelectedReceiver::class.java)
                    // From Android 12 every PendingIntent must state its mutability, so
                    // FLAG_MUTABLE is used there to let the chooser fill in the chosen component.
                    // Older versions take FLAG_UPDATE_CURRENT.
                    // Request code 0 with the same receiver intent means every share method here
                    // resolves to one shared PendingIntent.
                    val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getBroadcast(
                            activity, 0, callback, PendingIntent.FLAG_MUTABLE
                        )

                    } else {
                        PendingIntent.getBroadcast(
                            activity, 0, callback, PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }

                    // Passing the PendingIntent's IntentSender makes the system notify
                    // AppSelectedReceiver once the user picks a target. startActivity itself
                    // returns immediately.
                    activity.startActivity(Intent.createChooser(sendIntent, "Share via", pendingIntent.intentSender))
                    // Analytics is logged right after the chooser opens, not after a target is
                    // picked. The package name read from SessionManagerHelper is whatever it holds
                    // at this moment.
                    AnalyticsUtils.logBookPreviewPageSharedEvent(activity,
                        campaignName,
                        bookItemForShare,
                        SessionManagerHelper.getInstance().selectedPkgName)
                    // Share Completed is recorded only when a short URL was produced. On error,
                    // only the log line below runs.
                    Branch.getInstance().userCompletedAction("Share Completed")
                }else{
                    Timber.e("Error while generating shorten url...." + error.message)
                }
            }
        }else{
            // Uses the default empty message body for the sheet.
            val shareSheetStyle = getShareSheetForBranch(activity)
            buo.showShareSheet(activity, linkProperties,  shareSheetStyle,
                object : Branch.BranchLinkShareListener {
                    override fun onShareLinkDialogLaunched() {}
                    override fun onShareLinkDialogDismissed() {}
                    // This callback only logs. Analytics on the older path is tied to
                    // onChannelSelected instead.
                    override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {
                        if (error == null) {
                            Timber.e("Error is null..." + error?.message)
                        } else {
                            Timber.e("Error in onLinkShareResponse..." + error.message)
                        }
                    }

                    // Runs when the user picks a channel in the Branch sheet. The channel name, or
                    // an empty string when it is null, takes the place of the package name in the
                    // same analytics event the newer path uses.
                    override fun onChannelSelected(channelName: String?) {
                        Timber.e("onChannelSelected()......$channelName")
                        AnalyticsUtils.logBookPreviewPageSharedEvent(activity,
                            campaignName,
                            bookItemForShare,
                            channelName ?: "")
                        Branch.getInstance().userCompletedAction("Share Completed")
                    }
                }, null)
        }
    }


    /**
     * Builds the same LinkProperties, metadata and content object as shareBook, field for field,
     * but records no Branch action and shows no UI. The pair is returned in a BranchInternalObject
     * so the link can be generated elsewhere. A change to the book link layout in one method has
     * to be mirrored in the other for both to produce matching links.
     */
    fun getShortenUrlForBook(context: Context,
                  bookItemForShare: BooksItem
    )  : BranchInternalObject {
        val campaignName = "share/" + bookItemForShare.title
        val bookUrl = "https://bookapp.example/book/${bookItemForShare.objectId}"
        val description =
            "Bookapp's Insights on '" + bookItemForShare.title + "' by " + bookItemForShare.authorName
        val linkProperties = LinkProperties().apply {
            setFeature("sharing")
            setCampaign(campaignName)
            addControlParameter("alias", "summary.bookapp.example")
            addControlParameter("after_click_url", bookUrl)
            addControlParameter("\$desktop_url", bookUrl)
            addControlParameter("ios_url", bookUrl)
            addControlParameter("deeplink_path",bookUrl)
        }

        val metadata = ContentMetadata().apply {
            addCustomMetadata("alias", "summary.bookapp.example")
            addCustomMetadata("after_click_url", bookUrl)
            addCustomMetadata("\$desktop_url", bookUrl)
            addCustomMetadata("ios_url", bookUrl)
            addCustomMetadata("\$share_req_type", "Book")
            addCustomMetadata("\$share_req_value", bookItemForShare.objectId)
            addCustomMetadata("deeplink_path",bookUrl)
        }

        val buo = BranchUniversalObject().apply {
            setCanonicalIdentifier(bookItemForShare.objectId)
            setTitle(bookItemForShare.title)
            setContentDescription(description)
            setCanonicalUrl(bookUrl)
            setContentImageUrl(if (bookItemForShare.thumbnailUrl.isNotEmpty()) {
                bookItemForShare.thumbnailUrl
            } else {
                bookItemForShare.coverUrl ?: ""
            })
            setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setContentMetadata(metadata)
        }

        return BranchInternalObject(buo,linkProperties)
    }

    /**
     * Styles the Branch share sheet used only by the pre-Android 11 branches. It sets an empty
     * title, the given message body, a Copy entry with the system send icon that reports "Added to
     * clipboard", twelve preferred targets, a full-width layout and the heading "Share Via". Each
     * call builds a fresh style from the given context.
     */
    fun getShareSheetForBranch(context : Context,messageBody : String = "") :ShareSheetStyle {
        val shareSheetStyle = ShareSheetStyle(context, "", messageBody)
            .setCopyUrlStyle(ContextCompat.getDrawable(context,
                android.R.drawable.ic_menu_send), "Copy", "Added to clipboard")
            .addPreferredSharingOption(SHARE_WITH.FACEBOOK)
            .addPreferredSharingOption(SHARE_WITH.FACEBOOK_MESSENGER)
            .addPreferredSharingOption(SHARE_WITH.TWITTER)
            .addPreferredSharingOption(SHARE_WITH.MESSAGE)
            .addPreferredSharingOption(SHARE_WITH.EMAIL)
            .addPreferredSharingOption(SHARE_WITH.FLICKR)
            .addPreferredSharingOption(SHARE_WITH.WHATS_APP)
            .addPreferredSharingOption(SHARE_WITH.HANGOUT)
            .addPreferredSharingOption(SHARE_WITH.INSTAGRAM)
            .addPreferredSharingOption(SHARE_WITH.WECHAT)
            .addPreferredSharingOption(SHARE_WITH.SNAPCHAT)
            .addPreferredSharingOption(SHARE_WITH.GMAIL)
            .setAsFullWidthStyle(true)
            .setSharingTitle("Share Via")

        return shareSheetStyle
    }


    /**
     * Shares a category page. titleText supplies the visible title, the campaign and the URL slug.
     * selectedCatUrl is passed through untouched as $share_req_value. isListCategory only changes
     * $share_req_type from "Category" to "List_Category".
     */
    fun shareCategory(activity : Activity,
                      titleText : String,
                      selectedCatUrl: String,
                      isListCategory: Boolean = false
    ){
        Branch.getInstance(activity).userCompletedAction("Share Started")
        val campaignName = "share/"+titleText
        // The slug steps run in order: strip SPECIAL_CHARS, turn spaces into hyphens, collapse
        // double hyphens, then lowercase. Example: "Health & Fitness" becomes "Health  Fitness",
        // then "Health--Fitness", then "Health-Fitness", then "health-fitness". Stripping comes
        // first, so a removed character between two spaces leaves a double hyphen for the next
        // step to collapse.
        val cleanText = titleText.replace(Regex(SPECIAL_CHARS), "")
            .replace(" ","-")
            .replace("--","-")
            .lowercase(Locale.getDefault())
        val categoryUrl = "https://bookapp.example/discover/$cleanText"
        val description = "Discover Category '" + titleText + "'"
        val linkProperties = LinkProperties().apply {
            setFeature("sharing")
            setCampaign(campaignName)
            addControlParameter("alias", "summary.bookapp.example")
            addControlParameter("after_click_url",categoryUrl)
            addControlParameter("\$desktop_url",categoryUrl)
            addControlParameter("ios_url",categoryUrl)
            addControlParameter("deeplink_path", categoryUrl)

        }

        val metadata = ContentMetadata().apply {
            addCustomMetadata("alias", "summary.bookapp.example")
            addCustomMetadata("after_click_url",categoryUrl)
            addCustomMetadata("\$desktop_url",categoryUrl)
            addCustomMetadata("ios_url",categoryUrl)
            // Both category kinds share the same URL and fields. Only this type value tells them
            // apart.
            addCustomMetadata("\$share_req_type", if(isListCategory) "List_Category" else "Category")
            addCustomMetadata("\$share_req_value", selectedCatUrl)
            addCustomMetadata("deeplink_path", categoryUrl)
        }

        val buo = BranchUniversalObject().apply {
            // The raw title, not the slug, is the canonical identifier, so two categories with the
            // same title share one identifier.
            setCanonicalIdentifier(titleText)
            setTitle(titleText)
            setContentDescription(description)
            setCanonicalUrl(categoryUrl)
            setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setContentMetadata(metadata)
        }

        // Same two-path split as shareBook. Only the analytics call and the values passed to it
        // differ.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            buo.generateShortUrl(activity, linkProperties) { url, error ->
                if(error == null) {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, url)
                        type = "text/plain"
                    }

                    val callback = Intent(activity, AppSelectedReceiver::class.java)
                    val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getBroadcast(
                            activity, 0, callback, PendingIntent.FLAG_MUTABLE
                        )

                    } else {
                        PendingIntent.getBroadcast(
                            activity, 0, callback, PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }
                    activity.startActivity(Intent.createChooser(sendIntent, "Share via", pendingIntent.intentSender))
                    // As in shareBook, this is logged as soon as the chooser opens, with the
                    // package name SessionManagerHelper holds at that point.
                    AnalyticsUtils.logCategoryPageSharedEvent(activity,
                        campaignName,
                        titleText,
                        SessionManagerHelper.getInstance().selectedPkgName)
                    Branch.getInstance(activity).userCompletedAction("Share Completed")
                }else{
                    Timber.e("Error while generating shorten url...." + error.message)
                }
            }
        }else{
            val shareSheetStyle = getShareSheetForBranch(activity)
            buo.showShareSheet(activity, linkProperties,  shareSheetStyle,
                object : Branch.BranchLinkShareListener {
                    override fun onShareLinkDialogLaunched() {}
                    override fun onShareLinkDialogDismissed() {}
                    override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {
                        if (error == null) {
                            Timber.e("success....onLinkShareResponse ")
                        } else {
                            Timber.e("Error in onLinkShareResponse..." + error.message)
                        }
                    }

                    // Channel selection is the only point where the older path logs the category
                    // share and records Share Completed.
                    override fun onChannelSelected(channelName: String?) {
                        Timber.e("onChannelSelected()......$channelName")
                        AnalyticsUtils.logCategoryPageSharedEvent(activity,
                            campaignName,
                            titleText.toString(),
                            channelName ?: "")
                        Branch.getInstance(activity).userCompletedAction("Share Completed")
                    }
                })
        }
    }


    /**
     * Shares a playlist. Unlike the book and category flows, every link target is the fixed value
     * below rather than a per-item URL, and the list itself is identified only through
     * $share_req_value.
     */
    fun shareList(activity : Activity,
                  playListInfoItem: PlayListInfoItem,
    ){
        val listName = playListInfoItem.listName
        Branch.getInstance(activity).userCompletedAction("Share Started")
        // Example: listName "Summer Reads" gives the campaign "share/list/Summer Reads". Spaces
        // are kept because the campaign is not slugged.
        val campaignName = "share/list/"+listName
        val cleanText = listName.replace(Regex(SPECIAL_CHARS), "").replace(" ","-").replace("--","-").lowercase(Locale.getDefault())
        val discoverUrl = "bookapp.example"
        val description = "Discover playlist '" + listName + "'"
        val linkProperties = LinkProperties().apply {
            setFeature("sharing")
            setCampaign(campaignName)
            addControlParameter("alias", "summary.bookapp.example")
            addControlParameter("after_click_url",discoverUrl)
            addControlParameter("\$desktop_url",discoverUrl)
            addControlParameter("ios_url",discoverUrl)
        }

        val metadata = ContentMetadata().apply {
            addCustomMetadata("alias", "summary.bookapp.example")
            addCustomMetadata("after_click_url",discoverUrl)
            addCustomMetadata("\$desktop_url",discoverUrl)
            addCustomMetadata("ios_url",discoverUrl)
            addCustomMetadata("\$share_req_type", "List")
            // listId is sent as its decimal string form, e.g. 7 becomes "7".
            addCustomMetadata("\$share_req_value", playListInfoItem.listId.toString())
        }

        val buo = BranchUniversalObject().apply {
            // The list name serves as both canonical identifier and title, so two lists with the
            // same name share an identifier.
            setCanonicalIdentifier(listName)
            setTitle(listName)
            setContentDescription(description)
            setCanonicalUrl(discoverUrl)
            setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
            setContentMetadata(metadata)
        }

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Same asynchronous short-link and chooser path as shareBook. The analytics event here
            // is logListEvent with the fixed name "List Shared" and no package name.
            buo.generateShortUrl(activity, linkProperties) { url, error ->
                if(error == null) {
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, url)
                        type = "text/plain"
                    }


                    val callback = Intent(activity, AppSelectedReceiver::class.java)
                    val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.getBroadcast(
                            activity, 0, callback, PendingIntent.FLAG_MUTABLE
                        )

                    } else {
                        PendingIntent.getBroadcast(
                            activity, 0, callback, PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }

                    activity.startActivity(Intent.createChooser(sendIntent, "Share via", pendingIntent.intentSender))
                    AnalyticsUtils.logListEvent(activity,
                        "List Shared",
                        playListInfoItem)
                    Branch.getInstance(activity).userCompletedAction("Share Completed")
                }else{
                    Timber.e("Error while generating shorten url...." + error.message)
                }
            }
        }else{
            val shareSheetStyle = getShareSheetForBranch(activity)
            buo.showShareSheet(activity, linkProperties,  shareSheetStyle,
                object : Branch.BranchLinkShareListener {
                    override fun onShareLinkDialogLaunched() {}
                    override fun onShareLinkDialogDismissed() {}
                    override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {
                        if (error == null) {
                            Timber.e("success....onLinkShareResponse ....$sharedLink")
                        } else {
                            Timber.e("Error in onLinkShareResponse..." + error.message)
                        }
                    }

                    // On the older path, the list share is logged on channel selection. The
                    // channel name is only written to the log and is not passed to analytics.
                    override fun onChannelSelected(channelName: String?) {
                        Timber.e("onChannelSelected()......$channelName")
                        AnalyticsUtils.logListEvent(activity,
                            "List Shared",playListInfoItem)
                        Branch.getInstance(activity).userCompletedAction("Share Completed")
                    }
                })
        }
    }
}
