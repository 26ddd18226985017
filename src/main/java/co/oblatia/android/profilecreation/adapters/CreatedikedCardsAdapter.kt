/*
 * Binds a list of CardsItem objects into card rows for a RecyclerView. Each row shows the
 * creator's picture and names, or the app logo when a card has no profile, plus the card text and
 * type label, a position counter, a background image or gradient, and like and share counts.
 * onCreateViewHolder makes taps on the name and handle behave like taps on the picture. The
 * picture's listener, set in onBindViewHolder, opens either the signed-in user's profile tab or
 * another creator's profile screen. Heart and share taps go to a CardsClickListener, and
 * updateHeartIcon or updateLikesUnlikesCount change an item in place and rebind its row.
 */
package co.oblatia.android.profilecreation.adapters

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.TAGSFORCARDCREATION
import co.oblatia.android.view.AutoResizingTextView
import co.oblatia.android.view.IRAppImageView

import de.hdodenhof.circleimageview.CircleImageView

class CreatedikedCardsAdapter(
    var cardsList: List<CardsItem>,
    var clickListener: CardsClickListener,
    var isUserCreatedCards: Boolean,
) : RecyclerView.Adapter<CreatedikedCardsAdapter.CreatedLikedViewHolder>() {
    /**
     * Assigned whenever a holder is created and read only inside the picture's click listener,
     * which cannot fire before a holder exists.
     */
    private lateinit var userPrefsHelper : UserAccountPrefsHelper

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreatedLikedViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.created_liked_card_view, parent, false)
        // Fills the adapter-wide context field, which the third-party profile branch of the
        // picture click handler uses to start its activity.
        context = parent.context
        return CreatedLikedViewHolder(
            v
        ).apply {
            userPrefsHelper = UserAccountPrefsHelper.getInstance(parent.context)
            val userFullName = itemView.findViewById<AppCompatTextView>(R.id.userFullName)
            // The name and handle re-use the picture's listener through callOnClick, so navigation
            // is decided in one place; these are wired once per holder, while the picture's
            // listener is replaced on each bind.
            userFullName.setSingleOnClickListener {
                itemView.findViewById<CircleImageView>(R.id.userProfilePic).callOnClick()
            }
            val username = itemView.findViewById<AppCompatTextView>(R.id.username)
            username.setSingleOnClickListener {
                itemView.findViewById<CircleImageView>(R.id.userProfilePic).callOnClick()
            }

        }
    }

    /**
     * Calls clear on the background and logo views each time a holder is recycled, before it is
     * bound to another card.
     */
    override fun onViewRecycled(holder: CreatedLikedViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
            .clear(holder.itemView.context)
        holder.itemView.findViewById<IRAppImageView>(R.id.app_logo)
            .clear(holder.itemView.context)
    }

    override fun onBindViewHolder(holder: CreatedLikedViewHolder, position: Int) {
        // Overwrites the adapter-wide cardsData field, so it holds the card bound most recently,
        // not the card of any particular row.
        cardsData = cardsList[position]
        val item = holder.itemView
        // With a profile, the row shows the picture (or the placeholder when there is no URL) and
        // both name labels and hides the logo; the run block below does the reverse.
        cardsData.profile?.let {
            if (it.profilePicture != null) {
                GlideApp.with(item.context)
                    .load(it.profilePicture)
                    .placeholder(R.drawable.bg_with_dummyprofile)
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic))
                item.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.VISIBLE
                item.findViewById<IRAppImageView>(R.id.app_logo).visibility = View.GONE

            }else{
                // Cancelling any Glide request on this view first stops an earlier load for a
                // recycled holder from replacing the placeholder set next.
                GlideApp.with(item.context).clear(item.findViewById<CircleImageView>(R.id.userProfilePic))
                item.findViewById<CircleImageView>(R.id.userProfilePic).setImageResource(R.drawable.bg_with_dummyprofile)
                item.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.VISIBLE
                item.findViewById<IRAppImageView>(R.id.app_logo).visibility = View.GONE
            }
            item.findViewById<AppCompatTextView>(R.id.userFullName).text =
                TextUtils.concat(it.firstName," ",it.lastName)
            item.findViewById<AppCompatTextView>(R.id.username).text = String.format(
                    holder.itemView.context.getString(R.string.uname_field),it.userHandle)
            holder.itemView.findViewById<AppCompatTextView>(R.id.userFullName).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.username).visibility = View.VISIBLE
        } ?: run {
            item.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.GONE
            item.findViewById<IRAppImageView>(R.id.app_logo).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.userFullName).visibility =
                View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.username).visibility = View.GONE
        }
        item.findViewById<AutoResizingTextView>(R.id.cardText).text = cardsData.content
        val cardType = cardsData.cardType
        // The QUOTES and INSIGHTS tag values become fixed words, a type equal to the highlight
        // string shows the add-to-highlight string, and any other type is shown unchanged.
        item.findViewById<AppCompatTextView>(R.id.cardType).text = (when {
            cardType == TAGSFORCARDCREATION.QUOTES.value -> {
                "Quote"
            }
            cardType == TAGSFORCARDCREATION.INSIGHTS.value -> {
                "Insight"
            }
            cardType == holder.itemView.context.getString(R.string.highlight_text) -> {
                holder.itemView.context.getString(R.string.add_to_highlight_text)
            }
            else -> {
                cardType
            }
        })
        // Uses the 1-based position, so the third of ten cards passes 3 and 10 to the format
        // string; a null resource lookup falls back to an empty format.
        item.findViewById<AppCompatTextView>(R.id.count).text = String.format(item.context?.resources?.getString(
                R.string.count_of_liked_cards_format_text
            ) ?: "",(position + 1),cardsList.size)
        holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
            .clear(holder.itemView.context)
        // A non-empty bgImage is loaded with 0 as loadImage's second argument; otherwise AppUtils
        // builds a gradient from startColor to endColor and sets it as the view's background.
        if (cardsData.cardMeta.bgImage.isNotEmpty()) {
            holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
                .loadImage(
                    cardsData.cardMeta.bgImage, 0
                )
        } else {
            holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
                .background = AppUtils.getGradientDrawableFromColors(
                cardsData.cardMeta.startColor,
                cardsData.cardMeta.endColor
            )
        }
        if (cardsData.cardMeta.cardtint) {
            holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground).setColorFilter(
                ContextCompat.getColor(
                    item.context, R.color.image_tint_color
                )
            )
        }
        // Gets the same position and size numbers as the count label, formatted with a different
        // string resource.
        item.findViewById<AppCompatTextView>(R.id.bookCount).text =
        String.format(item.context?.resources?.getString(R.string.count_of_cards_format_text) ?: "",
            (position + 1),cardsList.size)
        item.findViewById<TextView>(R.id.likesCount).text = cardsData.likesCount.toString()
        item.findViewById<TextView>(R.id.shareCount).text = cardsData.sharesCount.toString()

        // The icon follows likeStatus, so updateHeartIcon only has to change the flag and rebind
        // the row.
        if (cardsData.likeStatus) {
            item.findViewById<AppCompatImageView>(R.id.heart_icon)
                .setImageResource(R.drawable.filled_heart_max)
        } else {
            item.findViewById<AppCompatImageView>(R.id.heart_icon)
                .setImageResource(R.drawable.heart_max)
        }
        // These listeners capture the position of this bind; notifyItemChanged in the update
        // helpers rebinds the row and replaces them.
        item.findViewById<AppCompatImageView>(R.id.share_icon).setSingleOnClickListener {
            clickListener.onShareClicked(cardsList[position])
        }
        item.findViewById<AppCompatImageView>(R.id.heart_icon).setSingleOnClickListener {
            // The position given to the listener is the same index that updateHeartIcon and
            // updateLikesUnlikesCount take.
            clickListener.onLikeClicked(cardsList[position], position)
        }
        // Own cards open the user's profile tab; other creators open their third-party profile
        item.findViewById<CircleImageView>(R.id.userProfilePic)
            .setSingleOnClickListener {
                // createdBy is converted with toLong and compared with the stored login id, and a
                // match marks the card as the signed-in user's own.
                if (cardsList[position].createdBy.toLong() == userPrefsHelper.loginId) {

                    val activity: Context = (holder.itemView.context)
                    val intent = Intent(activity, BottomNavigationActivity::class.java).apply {
                        putExtra("fragment_id", 4)
                        flags =  Intent.FLAG_ACTIVITY_NEW_TASK
                        flags =  Intent.FLAG_ACTIVITY_CLEAR_TASK
                        flags =  Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    activity.startActivity(intent, null)
                } else {
                    val intent = Intent(context, ThirdPartyProfileActivity::class.java).apply {
                        putExtra(
                            "profileLoginId",
                            cardsList[holder.adapterPosition].profile.loginId
                        )
                        putExtra("isFromCardStack", true)

                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent, null)
                }

            }

    }

    override fun getItemCount(): Int {
        return cardsList.size
    }

    /**
     * Holds the card from the most recent onBindViewHolder call.
     */
    lateinit var cardsData: CardsItem
    lateinit var context: Context
    /**
     * Set only through updateCards.
     */
    var userProfile: profileDataPref? = null

    /**
     * Replaces the list and flags, then redraws every row with notifyDataSetChanged, since the new
     * list may differ in size and order.
     */
    fun updateCards(result: List<CardsItem>,userProfileDataPref: profileDataPref?, isUserCreatedCards: Boolean) {
        this.cardsList = result
        this.isUserCreatedCards=isUserCreatedCards
        this.userProfile=userProfileDataPref
        notifyDataSetChanged()
    }

    class CreatedLikedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * Implemented by the adapter's owner, which receives taps on a card's share and heart icons.
     */
    interface CardsClickListener {
        fun onLikeClicked(cardsItem: CardsItem, adapterPosition: Int)
        fun onShareClicked(cardsItem: CardsItem)
    }

    /**
     * Changes the CardsItem in place, so anything else holding the same list sees the new flag,
     * then rebinds only that row.
     */
    fun updateHeartIcon(likeStatus: Boolean, position: Int) {
        cardsList[position].likeStatus = likeStatus
        notifyItemChanged(position)
    }

    /**
     * Stores the new count, for example 12 after a like on 11, and rebinds the row so the
     * likesCount text is redrawn.
     */
    fun updateLikesUnlikesCount(likesCount: Int, position: Int) {
        cardsList[position].likesCount = likesCount
        notifyItemChanged(position)
    }


}
