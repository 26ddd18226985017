/*
 * Lists a user's comments in a RecyclerView, each row showing the comment text, the commented
 * card's content and cover, a like count, a like icon, and a name line followed by a relative
 * time. Click listeners are attached once per holder when it is created and find their row through
 * adapterPosition at tap time, so a recycled holder always acts on the row it currently shows.
 * Every user action is passed to the OnCommentsCardsClicked callback. The list is replaced through
 * clearCommentsData or updateUserCommentsList, and a like count through addCreatedAdapter, each
 * followed by a full notifyDataSetChanged.
 */
package co.oblatia.android.profilecreation.adapters

import android.annotation.SuppressLint
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CommentsModelsClass
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import de.hdodenhof.circleimageview.CircleImageView

/**
 * profileDataPref supplies the name and picture shown on every row, and isSelfProfile decides
 * whether the delete menu icon is visible.
 */
class CommentsAdapter(
    var commentsModelsClass: List<CommentsModelsClass>,
    var userProfilePic: String,
    var profileDataPref: profileDataPref,
    var onCommentsCardsClicked: OnCommentsCardsClicked,
    var isSelfProfile: Boolean,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Listeners are set here rather than in onBindViewHolder, so each holder gets them exactly
     * once no matter how often it is rebound.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentsViewHolder {
        val commentsViewHolder: CommentsViewHolder = CommentsViewHolder(
            parent,
            onCommentsCardsClicked,
            commentsModelsClass,
            isSelfProfile
        )
        commentsViewHolder.itemView.findViewById<RelativeLayout>(R.id.relativeCardsLayout)
            .setOnClickListener {
                // adapterPosition is -1 (NO_POSITION) while a holder is not bound to a row, and
                // returning early keeps the list from being indexed at -1.
                if (commentsViewHolder.adapterPosition < 0) return@setOnClickListener
                onCommentsCardsClicked.OnCommentsCardClicked(commentsModelsClass[commentsViewHolder.adapterPosition].cardId)
            }

        commentsViewHolder.itemView.findViewById<AppCompatImageView>(R.id.comment_icon_like)
            .setSingleOnClickListener {
                if (commentsViewHolder.adapterPosition < 0) return@setSingleOnClickListener
                // The current like state is read from the icon itself, by comparing drawable
                // constant states. For example, a row bound with selfLike false shows
                // comments_unlike, so a tap reports isliked true and swaps the icon to
                // comments_like. The icon change lasts only until the row is rebound, when
                // selfLike sets it again.
                if (commentsViewHolder.itemView.findViewById<AppCompatImageView>(R.id.comment_icon_like).drawable.constantState ==
                    parent.context.resources.getDrawable(R.drawable.comments_unlike).constantState
                ) {
                    onCommentsCardsClicked.onCommentsLikeUnLike(
                        commentsModelsClass[commentsViewHolder.adapterPosition],
                        commentsViewHolder.adapterPosition, true
                    )
                    GlideApp.with(parent.context)
                        .load(parent.context.getDrawable(R.drawable.comments_like))
                        .into(commentsViewHolder.itemView.findViewById<AppCompatImageView>(R.id.comment_icon_like))
                } else {
                    onCommentsCardsClicked.onCommentsLikeUnLike(
                        commentsModelsClass[commentsViewHolder.adapterPosition],
                        commentsViewHolder.adapterPosition, false
                    )
                    GlideApp.with(parent.context)
                        .load(parent.context.getDrawable(R.drawable.comments_unlike))
                        .into(commentsViewHolder.itemView.findViewById<AppCompatImageView>(R.id.comment_icon_like))
                }
            }

        return commentsViewHolder




    }

    /**
     * All row views are filled from the item at position, plus the profile-wide name and picture.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.itemView.findViewById<AppCompatTextView>(R.id.userComments).text = commentsModelsClass[position].content
        holder.itemView.findViewById<AppCompatTextView>(R.id.txt_content).text = commentsModelsClass[position].card?.content
        holder.itemView.findViewById<TextView>(R.id.likeCount).text= commentsModelsClass[position].likesCount.toString()
        // The placeholder is shown while the card cover loads.
        GlideApp
            .with(holder.itemView)
            .load(commentsModelsClass[position].card?.coverUrl)
            .placeholder(R.drawable.bg_with_dummyprofile)
            .into(holder.itemView.findViewById<IRAppImageView>(R.id.cardsActionIcon))
        // INVISIBLE, rather than GONE, keeps the count's space in the layout, so a row with 0
        // likes lines up with rows that show a number.
        if (commentsModelsClass[position].likesCount>0){
            holder.itemView.findViewById<TextView>(R.id.likeCount).visibility=View.VISIBLE
        }else{
            holder.itemView.findViewById<TextView>(R.id.likeCount).visibility=View.INVISIBLE
        }
        if (commentsModelsClass[position].selfLike){
            holder.itemView.findViewById<AppCompatImageView>(R.id.comment_icon_like)
                .setImageDrawable(holder.itemView.context.getDrawable(R.drawable.comments_like))
        }else{
            holder.itemView.findViewById<AppCompatImageView>(R.id.comment_icon_like)
                .setImageDrawable(holder.itemView.context.getDrawable(R.drawable.comments_unlike))
        }
        GlideApp.with(holder.itemView)
            .load(profileDataPref.profile_picture)
            .placeholder(R.drawable.bg_with_dummyprofile)
            .into(holder.itemView.findViewById<CircleImageView>(R.id.commentProfilePic))
        // The leading spaces and dot separate the time from the name it is appended to.
        val time= "  . " +AppUtils.getTimeZone(commentsModelsClass[position].createdAt)
        // This span only restyles the time text: no underline, a muted color and no fake bold.
        val setDownClickListeners =  object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The time span is only styled, clicking it does nothing
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = ContextCompat.getColor(
                    holder.itemView.getContext(),
                    R.color.search_tabs_disabled_text_color
                )
                ds.isFakeBoldText = false
            }
        }
        val timeSetter= AppUtils.notificationLinkSpan(
            time,
            setDownClickListeners,
            holder.itemView.context,
            R.dimen.playlist_books_count_text_size,
            R.font.sf_pro_display_regular,
            "sf_pro_display_regular"
        )
        holder.itemView.findViewById<AppCompatTextView>(R.id.likeProfileName).text= TextUtils.concat(commentsModelsClass[position].card?.title,timeSetter)
        // The check against true treats a null first name the same as an empty one. The last name
        // passes through AppUtils.isNull before it is joined with a space, and without a first
        // name the fixed label "Oblatia User" is used instead.
        if (profileDataPref.firstname?.isNotEmpty() == true){
            holder.itemView.findViewById<AppCompatTextView>(R.id.likeProfileName).text= TextUtils.concat(profileDataPref.firstname+" "+AppUtils.isNull(profileDataPref.lastname),timeSetter)
        }else{
            holder.itemView.findViewById<AppCompatTextView>(R.id.likeProfileName).text= TextUtils.concat("Oblatia User",timeSetter)
        }
    }

    override fun getItemCount(): Int {

        return commentsModelsClass.size

    }

    /**
     * The host implements these callbacks for card taps, delete requests and like changes.
     */
    interface OnCommentsCardsClicked{
        fun OnCommentsCardClicked(cardId:String)
        fun OnCommentDeleteClicked(id:String, comments:CommentsModelsClass,position:Int)
        fun onCommentsLikeUnLike(comments:CommentsModelsClass,position:Int,isliked:Boolean)
    }

    /**
     * The secondary constructor inflates adapter_comments and builds the delete popup menu once
     * for each holder.
     */
    class CommentsViewHolder : RecyclerView.ViewHolder {

        private lateinit var popupMenu: PopupMenu

        constructor(itemView: View) : super(itemView)


        constructor(
            parent: ViewGroup,
            onCommentsCardsClicked: OnCommentsCardsClicked,
            commentsModelsClass: List<CommentsModelsClass>,
            isSelfProfile: Boolean
        ) : this(
            LayoutInflater.from(parent.context).inflate(R.layout.adapter_comments, parent, false)
        ) {
            // The popup is anchored to the more icon, so it opens next to the row that was tapped.
            popupMenu = PopupMenu(
                itemView.context,
                itemView.findViewById<AppCompatImageView>(R.id.moreIconCommentsDelete)
            )
            val inflater = popupMenu.menuInflater
            inflater.inflate(R.menu.commets_delete, popupMenu.menu)
            // On someone else's profile the icon is GONE, so the delete menu can never be opened
            // there.
            if (!isSelfProfile){
                itemView.findViewById<AppCompatImageView>(R.id.moreIconCommentsDelete).visibility=View.GONE
            }
            itemView.findViewById<AppCompatImageView>(R.id.moreIconCommentsDelete).setOnClickListener {
                popupMenu.show()
            }

            // Returning true marks any chosen item as handled.
            popupMenu.setOnMenuItemClickListener {
                when (it?.itemId) {
                    R.id.deleteComments -> {

                        // The position and list are read when the item is tapped, so they match
                        // the row as it is bound at that moment.
                        val currentList = ((itemView.parent as? RecyclerView)?.adapter as? CommentsAdapter)
                            ?.commentsModelsClass ?: commentsModelsClass
                        // The callback gets the comment's id, the comment object itself and its
                        // current adapter position.
                        onCommentsCardsClicked.OnCommentDeleteClicked(
                            currentList[adapterPosition].id,comments = currentList[adapterPosition], adapterPosition
                        )
                    }

                }
                true

            }
        }


    }

    /**
     * A new empty list replaces the reference, because the held List type is read-only.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun clearCommentsData(){
        commentsModelsClass=ArrayList()
        notifyDataSetChanged()
    }

    /**
     * The reference is swapped rather than copied, and every row is rebound.
     */
    fun updateUserCommentsList(commentsModelsClass: List<CommentsModelsClass>)
    {
        this.commentsModelsClass=commentsModelsClass
        notifyDataSetChanged()
    }
    /**
     * Only likesCount of the existing item at position is changed in place, and a position outside
     * the list throws IndexOutOfBoundsException. After the refresh, a count of 3 is shown as a
     * visible "3", while 0 hides the count.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun addCreatedAdapter(commentsModelsClass: List<CommentsModelsClass>,position: Int,likesCount:Int){
        this.commentsModelsClass[position].likesCount=likesCount
        notifyDataSetChanged()

    }
}
