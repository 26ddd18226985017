/*
 * Feeds a RecyclerView with notification rows of four kinds, chosen from each item's
 * notification_type string. getItemViewType maps that string to a view type. onCreateViewHolder
 * inflates either the follow layout or the shared like layout and wraps it in a tagging holder.
 * onBindViewHolder casts the holder back and builds one styled sentence from three clickable
 * spans: name, action phrase and time. Taps on names, avatars, covers and content go to the
 * setClickListeners callback given at construction, and the backing list is the constructor's list
 * itself, mutated in place by updateData and updateDataClear.
 */
package co.oblatia.android.profilecreation.adapters

import android.graphics.Color
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.profilecreation.models.Notification
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.ThemeHelper

import kotlinx.android.synthetic.main.follow_notification_view.view.*
import kotlinx.android.synthetic.main.like_notification_view.view.*

import java.util.ArrayList

/**
 * Both properties are public vars; replacing notifications directly bypasses updateData, so any
 * change notification is then up to the caller.
 */
class NotificationAdapter(
    var notifications: ArrayList<Notification>,
    var clickListener: setClickListeners
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Appends a page after the current rows. ArrayList.addAll copies the element references, so
     * later changes to the passed list don't alter the adapter's list. An empty batch inserts
     * nothing and notifies a range of count zero.
     */
    fun updateData(notifications: ArrayList<Notification>) {
        this.notifications.addAll(notifications)
        // For a batch of 3 added to 10 existing rows, this notifies positions 10 to 12.
        notifyItemRangeInserted(this.notifications.size - notifications.size, notifications.size)
    }

    /**
     * notifyDataSetChanged makes the RecyclerView rebind every row, and since getItemCount reads
     * this same list, it then sees zero items.
     */
    fun updateDataClear() {
        notifications.clear()
        notifyDataSetChanged()
    }

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. Any other notification_type yields -1, which none of these constants name.
     */
    companion object {
        const val VIEW_TYPE_FOLLOW = 0
        const val VIEW_TYPE_LIKE = 1
        const val VIEW_TYPE_COMMENT = 2
        const val VIEW_TYPE_COMMENT_LIKE = 3
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The like, comment and comment-like types and the -1 fallback all inflate
        // like_notification_view, so their binding code shares the ids commentProfilePic,
        // txt_content, likeProfileName and cardsActionIcon. Only the follow type uses
        // follow_notification_view.
        return when (viewType) {
            VIEW_TYPE_FOLLOW -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.follow_notification_view, parent, false)
                FollowViewHolder(view)
            }
            VIEW_TYPE_LIKE -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.like_notification_view, parent, false)
                LikeViewHolder(view)
            }
            VIEW_TYPE_COMMENT -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.like_notification_view, parent, false)
                CommentViewHolder(view)
            }
            VIEW_TYPE_COMMENT_LIKE -> {
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.like_notification_view, parent, false)
                CommentLikeViewHolder(view)
            }
            else -> {
                // Reached for view type -1. The holder is a LikeViewHolder, but onBindViewHolder
                // has no branch for -1, so such a row keeps the inflated layout's default content.
                val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.like_notification_view, parent, false)
                LikeViewHolder(view)
            }
        }
    }

    /**
     * Binds by position: the item's view type picks a branch, the holder is cast to the class
     * onCreateViewHolder built for that type, and the row's views are filled. Each branch makes
     * three spans with AppUtils.notificationLinkSpan and joins them with single spaces.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val notification = notifications[position]
        // Computed once from created_at before the branch choice and shown in every branch as the
        // third, gray span.
        val timeZone = AppUtils.getTimeZone(notification.created_at)
        // Declared without a value; each branch assigns it exactly once, which Kotlin's
        // definite-assignment rules allow for a val. For view type -1 no branch runs, and it stays
        // unassigned and unread.
        val name: String
        when (getItemViewType(position)) {
            VIEW_TYPE_FOLLOW -> {
                // The cast holds because onCreateViewHolder builds a FollowViewHolder for this
                // same view type; a holder of another class here would throw ClassCastException.
                holder as FollowViewHolder
                // While this flag is false, RecyclerView keeps the holder out of its recycled
                // pool.
                holder.setIsRecyclable(false)
                // run makes itemView the receiver, so context and the synthetic ids profilePic and
                // followProfileName resolve against this row's view.
                holder.itemView.run {
                    // When meta or profile_picture is null, Glide gets a null model and the
                    // drawable given here stays in place of the photo.
                    GlideApp.with(context).load(notification.meta?.profile_picture)
                        .placeholder(R.drawable.bg_with_dummyprofile).into(profilePic)
                    // Uses the fixed fallback name when either part is null or empty. For example,
                    // firstname "A" with lastname "" gives the fallback, while firstname "A" with
                    // lastname "B" gives "A B".
                    name = if (notification.meta?.firstname.isNullOrEmpty() ||
                        notification.meta?.lastname.isNullOrEmpty()
                    ) {
                        "Oblatia User"
                    } else {
                        "${notification.meta?.firstname} ${notification.meta?.lastname}"
                    }
                    // Only the name span forwards taps, reporting the type string FOLLOW.
                    // updateDrawState removes the link underline and paints the text white in dark
                    // mode, black otherwise.
                    val comicClickableSpan1: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            clickListener.onProfileNameClicked(notification, "FOLLOW")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    // The name span uses the medium font at the preview body size. The action and
                    // time spans below switch to the regular font, and the time span also uses a
                    // smaller dimen.
                    val notStarted =
                        AppUtils.notificationLinkSpan(
                            name,
                            comicClickableSpan1,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_medium,
                            "sf_pro_display_medium"
                        )
                    // linkify takes vararg TextViews, hence the one-element array spread with *.
                    // ClickableSpan.onClick only fires when the TextView has a link-aware movement
                    // method, and this call is where followProfileName gets one.
                    val textViews = arrayOfNulls<TextView>(1)
                    textViews[0] = followProfileName
                    BetterLinkMovementMethod.linkify(15, *textViews)

                    // The action phrase is also a ClickableSpan so it shares the same draw
                    // styling, but its empty onClick makes taps on it do nothing.
                    val comicClickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {

                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted1 =
                        AppUtils.notificationLinkSpan(
                            " started following you ",
                            comicClickableSpan,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )
                    // Time span: tapping it does nothing, and its color comes from the
                    // search_tabs_disabled_text_color resource instead of the theme-dependent
                    // black or white.
                    val clickableSpanGray: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {

                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            ds.color = ContextCompat.getColor(
                                context,
                                R.color.search_tabs_disabled_text_color
                            )
                        }
                    }
                    val notStarted3 =
                        AppUtils.notificationLinkSpan(
                            timeZone,
                            clickableSpanGray,
                            context,
                            R.dimen.playlist_books_count_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )
                    // TextUtils.concat keeps each piece's spans in the combined text, so the name
                    // stays tappable after joining.
                    followProfileName.text =
                        TextUtils.concat(notStarted, " ", notStarted1, " ", notStarted3)

                    // Avatar taps report the same FOLLOW event as the name span.
                    profilePic.setOnClickListener {
                        clickListener.onProfileNameClicked(notification, "FOLLOW")
                    }
                }
            }
            // Like rows add the card's content text and cover image. Profile taps report LIKE, and
            // card taps report isLikeAction = true.
            VIEW_TYPE_LIKE -> {
                holder as LikeViewHolder
                holder.setIsRecyclable(false)
                holder.itemView.run {
                    GlideApp.with(context).load(notification.meta?.profile_picture)
                        .placeholder(R.drawable.bg_with_dummyprofile).into(commentProfilePic)
                    // Reads meta?.content, whereas both comment branches read comment_content. A
                    // null value leaves the TextView empty.
                    txt_content.text = notification.meta?.content
                    name = if (notification.meta?.firstname.isNullOrEmpty() ||
                        notification.meta?.lastname.isNullOrEmpty()
                    ) {
                        "Oblatia User"
                    } else {
                        "${notification.meta?.firstname} ${notification.meta?.lastname}"
                    }
                    // Name span for like rows; same styling as the follow branch, reporting LIKE
                    // on tap.
                    val comicClickableSpan1: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            clickListener.onProfileNameClicked(notification, "LIKE")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted =
                        AppUtils.notificationLinkSpan(
                            name,
                            comicClickableSpan1,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_medium,
                            "sf_pro_display_medium"
                        )
                    // The sentence goes into likeProfileName, the shared id from
                    // like_notification_view, so linkify targets that view here.
                    val textViews = arrayOfNulls<TextView>(1)
                    textViews[0] = likeProfileName
                    BetterLinkMovementMethod.linkify(15, *textViews)
                    val comicClickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted1 =
                        AppUtils.notificationLinkSpan(
                            " liked your card ",
                            comicClickableSpan,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )

                    val clickableSpanGray: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {

                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            // holder.itemView.context is the same object as the context that the
                            // run receiver exposes, so the gray matches the follow branch.
                            ds.color = ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.search_tabs_disabled_text_color
                            )
                        }
                    }
                    val notStarted3 =
                        AppUtils.notificationLinkSpan(
                            timeZone,
                            clickableSpanGray,
                            context,
                            R.dimen.playlist_books_count_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )
                    likeProfileName.text =
                        TextUtils.concat(notStarted, " ", notStarted1, " ", notStarted3)

                    // Card cover: a null meta or cover_url leaves the book placeholder showing in
                    // cardsActionIcon.
                    GlideApp.with(context).load(notification.meta?.cover_url)
                        .placeholder(R.drawable.book_cover_placeholder).into(cardsActionIcon)
                    commentProfilePic.setOnClickListener {
                        clickListener.onProfileNameClicked(notification, "LIKE")
                    }
                    cardsActionIcon.setOnClickListener {
                        // true marks a like notification; both comment branches pass false.
                        clickListener.onCardClicked(notification, true)
                    }
                    // callOnClick runs whatever listener cardsActionIcon has at tap time, so
                    // tapping the content text leads to the same onCardClicked call as tapping the
                    // cover.
                    txt_content.setOnClickListener { cardsActionIcon.callOnClick() }

                }
            }
            // Same layout and steps as the like branch, except it uses comment_content as text,
            // COMMENT_LIKE as the profile type string and false for card taps.
            VIEW_TYPE_COMMENT_LIKE -> {
                holder as CommentLikeViewHolder
                holder.setIsRecyclable(false)
                holder.itemView.run {
                    GlideApp.with(context).load(notification.meta?.profile_picture)
                        .placeholder(R.drawable.bg_with_dummyprofile).into(commentProfilePic)
                    // comment_content is the comment text, shown in the same txt_content view that
                    // like rows fill from content.
                    txt_content.text = notification.meta?.comment_content
                    name = if (notification.meta?.firstname.isNullOrEmpty() ||
                        notification.meta?.lastname.isNullOrEmpty()
                    ) {
                        "Oblatia User"
                    } else {
                        "${notification.meta?.firstname} ${notification.meta?.lastname}"
                    }
                    val comicClickableSpan1: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // Each branch's type string equals the notification_type value that
                            // getItemViewType matched to pick that branch.
                            clickListener.onProfileNameClicked(notification, "COMMENT_LIKE")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted =
                        AppUtils.notificationLinkSpan(
                            name,
                            comicClickableSpan1,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_medium,
                            "sf_pro_display_medium"
                        )
                    val textViews = arrayOfNulls<TextView>(1)
                    textViews[0] = likeProfileName
                    BetterLinkMovementMethod.linkify(15, *textViews)
                    val comicClickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted1 =
                        AppUtils.notificationLinkSpan(
                            " liked your comment ",
                            comicClickableSpan,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )

                    val clickableSpanGray: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {

                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            ds.color = ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.search_tabs_disabled_text_color
                            )
                        }
                    }
                    val notStarted3 =
                        AppUtils.notificationLinkSpan(
                            timeZone,
                            clickableSpanGray,
                            context,
                            R.dimen.playlist_books_count_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )
                    likeProfileName.text =
                        TextUtils.concat(notStarted, " ", notStarted1, " ", notStarted3)

                    GlideApp.with(context).load(notification.meta?.cover_url)
                        .placeholder(R.drawable.book_cover_placeholder).into(cardsActionIcon)
                    commentProfilePic.setOnClickListener {
                        clickListener.onProfileNameClicked(notification, "COMMENT_LIKE")
                    }
                    cardsActionIcon.setOnClickListener {
                        // false tells the listener this card tap came from a comment-like row, not
                        // a like row.
                        clickListener.onCardClicked(notification, false)
                    }
                    txt_content.setOnClickListener { cardsActionIcon.callOnClick() }

                }
            }
            // New-comment rows match the COMMENT_LIKE branch except for the action phrase and the
            // COMMENT_NEW type string. when matches by value, so this branch being listed last
            // changes nothing.
            VIEW_TYPE_COMMENT -> {
                holder as CommentViewHolder
                holder.setIsRecyclable(false)
                holder.itemView.run {
                    GlideApp.with(context).load(notification.meta?.profile_picture)
                        .placeholder(R.drawable.bg_with_dummyprofile).into(commentProfilePic)
                    txt_content.text = notification.meta?.comment_content
                    name = if (notification.meta?.firstname.isNullOrEmpty() ||
                        notification.meta?.lastname.isNullOrEmpty()
                    ) {
                        "Oblatia User"
                    } else {
                        "${notification.meta?.firstname} ${notification.meta?.lastname}"
                    }
                    val comicClickableSpan1: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            // COMMENT_NEW here matches the raw notification_type, not the
                            // VIEW_TYPE_COMMENT constant name.
                            clickListener.onProfileNameClicked(notification, "COMMENT_NEW")
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted =
                        AppUtils.notificationLinkSpan(
                            name,
                            comicClickableSpan1,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_medium,
                            "sf_pro_display_medium"
                        )
                    val textViews = arrayOfNulls<TextView>(1)
                    textViews[0] = likeProfileName
                    BetterLinkMovementMethod.linkify(15, *textViews)
                    val comicClickableSpan: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            if (ThemeHelper.isDarkMode(context)) {
                                ds.color = Color.WHITE
                            } else {
                                ds.color = Color.BLACK
                            }
                        }
                    }
                    val notStarted1 =
                        AppUtils.notificationLinkSpan(
                            " commented on your card ",
                            comicClickableSpan,
                            context,
                            R.dimen.preview_body_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )

                    val clickableSpanGray: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {

                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                            ds.color = ContextCompat.getColor(
                                holder.itemView.context,
                                R.color.search_tabs_disabled_text_color
                            )
                        }
                    }
                    val notStarted3 =
                        AppUtils.notificationLinkSpan(
                            timeZone,
                            clickableSpanGray,
                            context,
                            R.dimen.playlist_books_count_text_size,
                            R.font.sf_pro_display_regular,
                            "sf_pro_display_regular"
                        )
                    likeProfileName.text =
                        TextUtils.concat(notStarted, " ", notStarted1, " ", notStarted3)

                    GlideApp.with(context).load(notification.meta?.cover_url)
                        .placeholder(R.drawable.book_cover_placeholder).into(cardsActionIcon)
                    commentProfilePic.setOnClickListener {
                        clickListener.onProfileNameClicked(notification, "COMMENT_NEW")
                    }
                    cardsActionIcon.setOnClickListener {
                        // As in the comment-like branch, card taps report isLikeAction = false.
                        clickListener.onCardClicked(notification, false)
                    }
                    txt_content.setOnClickListener { cardsActionIcon.callOnClick() }

                }
            }
        }
    }

    /**
     * Reads the shared list directly, so the count reflects updateData and updateDataClear as soon
     * as they run.
     */
    override fun getItemCount(): Int {
        return notifications.size
    }

    /**
     * These empty holders serve only as type tags for the casts in onBindViewHolder; each row's
     * views are reached through itemView with synthetic ids.
     */
    class FollowViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class LikeViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view)
    class CommentLikeViewHolder(view: View) : RecyclerView.ViewHolder(view)


    /**
     * Compares exact, case-sensitive strings. "FOLLOW" gives 0 and "COMMENT_NEW" gives 2, while
     * "follow" or a null notification_type falls through to -1.
     */
    override fun getItemViewType(position: Int): Int =
        if (notifications[position]?.notification_type == "FOLLOW") VIEW_TYPE_FOLLOW
        else if (notifications[position]?.notification_type == "LIKE") VIEW_TYPE_LIKE
        else if (notifications[position]?.notification_type == "COMMENT_NEW") VIEW_TYPE_COMMENT
        else if (notifications[position]?.notification_type == "COMMENT_LIKE") VIEW_TYPE_COMMENT_LIKE
        else -1

    /**
     * Implemented by the host screen. onProfileNameClicked receives the notification plus its type
     * string, and onCardClicked receives isLikeAction = true only from like rows.
     */
    interface setClickListeners {
        fun onProfileNameClicked(notification: Notification, type: String)
        fun onCardClicked(notification: Notification, isLikeAction: Boolean)
    }
}
