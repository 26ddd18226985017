/*
 * Binds a list of comment records to rows that show the author's name followed by a relative time,
 * the comment text, the like count, a heart icon and a profile picture. Click listeners are wired
 * once per holder in onCreateViewHolder. They pass the tapped record and its position to the
 * OnCommentsLikedUnliked callback, which handles likes and profile taps. updateAdapter replaces
 * the list, while addCreatedAdapter changes one record's likesCount in place. Both redraw every
 * row through notifyDataSetChanged.
 */
package co.oblatia.android.adapter

import android.content.Context
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CommentsModelsClass
import co.oblatia.android.utils.AppUtils

import de.hdodenhof.circleimageview.CircleImageView

import kotlinx.android.synthetic.main.adapter_user_comments.view.*

class UserCommentsAdapter(
    var commentsModelsClass: List<CommentsModelsClass>,
    var onCommentsLikedUnliked: OnCommentsLikedUnliked,
) : RecyclerView.Adapter<UserCommentsAdapter.ViewHolder>() {

    // Set from the parent in onCreateViewHolder, so it is usable only after the first holder
    // exists; onBindViewHolder relies on it for drawables and Glide.
    lateinit var context: Context

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_user_comments, parent, false)
        context = parent.context
        val viewHolder = ViewHolder(view)

        /**
         * Listeners are attached once per holder, not on every bind, so each one reads
         * adapterPosition at tap time to find the row the holder now shows.
         */
        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.comments_heart_like).setSingleOnClickListener {
            // A negative adapterPosition means the holder no longer maps to a row, so the tap is
            // dropped instead of indexing the list with it.
            if (viewHolder.adapterPosition < 0) return@setSingleOnClickListener
            // The current heart icon tells whether this tap likes or unlikes the comment
            if (viewHolder.itemView.findViewById<AppCompatImageView>(R.id.comments_heart_like).drawable.constantState == context.resources.getDrawable(R.drawable.comments_unlike).constantState) {
                // The unlike icon is showing, so this tap sends like = true; any other icon sends
                // false.
                onCommentsLikedUnliked.OnCommentsLikedUnliked(commentsModelsClass[viewHolder.adapterPosition],viewHolder.adapterPosition, true)
            } else {
                onCommentsLikedUnliked.OnCommentsLikedUnliked(commentsModelsClass[viewHolder.adapterPosition],viewHolder.adapterPosition, false)

            }
        }
        /**
         * The row and the avatar report the same thing: the record and its comment_created_by as
         * text, which becomes "null" when meta or the field is null.
         */
        viewHolder.itemView.findViewById<LinearLayout>(R.id.linearUserComments).setSingleOnClickListener {
            if (viewHolder.adapterPosition < 0) return@setSingleOnClickListener
            onCommentsLikedUnliked.OnProfileClicked(commentsModelsClass[viewHolder.adapterPosition], commentsModelsClass[viewHolder.adapterPosition].meta?.comment_created_by.toString())
        }
        viewHolder.itemView.findViewById<CircleImageView>(R.id.commentProfilePic).setSingleOnClickListener {
            if (viewHolder.adapterPosition < 0) return@setSingleOnClickListener
            onCommentsLikedUnliked.OnProfileClicked(commentsModelsClass[viewHolder.adapterPosition], commentsModelsClass[viewHolder.adapterPosition].meta?.comment_created_by.toString())
        }

        return viewHolder
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val commentData = commentsModelsClass[position]

        // Appended after the name as "  . <time>" through the span built below.
        val time =
            AppUtils.getTimeZone(commentData.createdAt)

        holder.itemView.apply {
            // onClick does nothing; the span exists only so updateDrawState can style the time
            // text with no underline, no fake bold and the search_tabs_disabled_text_color color.
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                }
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                    ds.color = ContextCompat.getColor(holder.itemView.context, R.color.search_tabs_disabled_text_color)
                    ds.isFakeBoldText = false
                }
            }
            val timeSpan = AppUtils.notificationLinkSpan(
                "  . $time",
                clickableSpan,
                holder.itemView.context,
                R.dimen.playlist_books_count_text_size,
                R.font.sf_pro_display_regular,
                "sf_pro_display_regular"
            )


            // With a non-empty first name, the label is the first name, a space and the last name
            // passed through AppUtils.isNull; otherwise it is a fixed fallback name. Either way,
            // the time span follows.
            if (commentsModelsClass[position].meta?.firstname.isNullOrEmpty().not()) {
                likeProfileName.text = TextUtils.concat("${commentsModelsClass[position].meta?.firstname} ${AppUtils.isNull(commentsModelsClass[position].meta?.lastname)}", timeSpan)
            } else {
                likeProfileName.text = TextUtils.concat("Oblatia User", timeSpan)
            }

            userComments.text = commentsModelsClass[position].content

            // INVISIBLE rather than GONE keeps the count's space reserved, so the row layout does
            // not shift when likesCount moves between 0 and 1.
            if (commentsModelsClass[position].likesCount!=0)
            {
                commentsCount.visibility = View.VISIBLE
                commentsCount.text = commentsModelsClass[position].likesCount.toString()
            }else
            {
                commentsCount.visibility = View.INVISIBLE
            }
            // The heart listener compares against the icon set here, so this must stay one of
            // these two drawables.
            if (commentsModelsClass[position].selfLike)
            {
                comments_heart_like.setImageDrawable(context.getDrawable(R.drawable.comments_like))
            }else
            {
                comments_heart_like.setImageDrawable(context.getDrawable(R.drawable.comments_unlike))
            }

            // The placeholder shows while the picture loads.
            GlideApp.with(context).load(commentsModelsClass[position].meta?.profile_picture).placeholder(R.drawable.bg_with_dummyprofile).into(holder.itemView.commentProfilePic)
        }

    }



    override fun getItemCount(): Int {
    return commentsModelsClass.size
}

    // Replaces the whole list and redraws every row.
    fun updateAdapter(commentsModelsClass: List<CommentsModelsClass>) {
        this.commentsModelsClass = commentsModelsClass
        notifyDataSetChanged()
    }

    // Sets likesCount on the record at position in the current list, then redraws all rows;
    // position must lie within the list.
    fun addCreatedAdapter(commentsModelsClass: List<CommentsModelsClass>, position: Int,count :Int) {
        this.commentsModelsClass[position].likesCount = count
        notifyDataSetChanged()
    }

// Implemented by the host screen: like is true when the tap should like the comment, and userId is
// the author's comment_created_by as text.
interface OnCommentsLikedUnliked {
    fun OnCommentsLikedUnliked(commentsModelsClass: CommentsModelsClass?,position:Int,like: Boolean)
    fun OnProfileClicked(commentsModelsClass: CommentsModelsClass?,userId:String)
}

}
