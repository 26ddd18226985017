/*
 * Shows a list of book cards in a RecyclerView. Each row shows a profile header or a logo, a
 * background image or gradient, the card text, the book title and author, a type label, and like
 * and share counts. Click handlers are attached once per holder in onCreateViewHolder, and they
 * look up the card through holder.layoutPosition only when tapped. onBindViewHolder sets
 * visibility on both branches of each condition, because reused rows still carry the state of the
 * card they showed before. updateCardsData swaps the backing list and redraws every row.
 */
package co.oblatia.android.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.TAGSFORCARDCREATION
import co.oblatia.android.view.AutoResizingTextView
import co.oblatia.android.view.IRAppImageView
import de.hdodenhof.circleimageview.CircleImageView

/**
 * isExperimentCard hides all like and share counts and icons. cardShareClickListener receives
 * every user action that comes from a row.
 */
class CardsDataRecyclerAdapter(
    context: Context,
    cardItems: List<CardsItem>,
    var cardShareClickListener: CardShareClickListener,
    private val isExperimentCard: Boolean
) :
    RecyclerView.Adapter<CardItemViewHolder>() {

    /**
     * Holds the list reference it is given and does not copy it. It is replaced only by the
     * constructor and by updateCardsData.
     */
    private var cardsList: List<CardsItem> = arrayListOf()
    /**
     * Two taps on a row count as a like only when the second comes less than this many
     * milliseconds after the first.
     */
    private val DOUBLE_CLICK_TIME_DELTA: Long = 300//milliseconds
    private val app: OblatiaApp

    init {
        cardsList = cardItems
        // The application context must be an OblatiaApp, or construction throws
        // ClassCastException. Glide loads in bind use it, so they follow the application's
        // lifecycle and not the activity's.
        app = context.applicationContext as OblatiaApp
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardItemViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.cards_activity_item_view,
            parent, false
        ) as ViewGroup

        val holder = CardItemViewHolder(itemView)

        // The current position is read at click time and not captured here, so the handler stays
        // correct after the holder is rebound to another card.
        holder.itemView.findViewById<AppCompatTextView>(R.id.bookTitle).setSingleOnClickListener {
            cardShareClickListener.onBookTitleClicked(cardsList[holder.layoutPosition])
        }

        holder.itemView.findViewById<AppCompatTextView>(R.id.bookAuthor).setSingleOnClickListener {
            cardShareClickListener.onAuthorNameClicked(cardsList[holder.layoutPosition])
        }

        holder.itemView.findViewById<IRAppImageView>(R.id.oblatiaLogo).isClickable = false
        // The picture and the full name forward their taps to the user name view, so all three go
        // through the same login-id check.
        holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic)
            .setSingleOnClickListener {
                holder.itemView.findViewById<AppCompatTextView>(R.id.userName).callOnClick()
            }
        holder.itemView.findViewById<AppCompatTextView>(R.id.userFullName)
            .setSingleOnClickListener {
                holder.itemView.findViewById<AppCompatTextView>(R.id.userName).callOnClick()
            }
        holder.itemView.findViewById<AppCompatTextView>(R.id.userName).setSingleOnClickListener {
            val userId = cardsList[holder.layoutPosition].profile.loginId
            // The profile opens only when loginId is not blank. For example, "" and "  " are both
            // ignored.
            if (userId.isNotEmpty() && !userId.isNullOrBlank()) {
                cardShareClickListener.onProfileClicked(cardsList[holder.layoutPosition].profile)
            }

        }

        // on click listener for double tap
        var lastClickTime = 0L
        // lastClickTime belongs to this holder's closure, so each row times its own taps. Because
        // it starts at 0, the first tap never likes. For example, taps at 1000 ms and 1250 ms give
        // a gap of 250, which is under 300, so the card is liked. A third tap at 1400 ms (gap 150)
        // likes it again.
        holder.itemView.setOnClickListener {
            var clickTime = System.currentTimeMillis()
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                cardShareClickListener.likedThisCard(
                    cardsList[holder.layoutPosition].bookCardId,
                    cardsList[holder.layoutPosition].bookId
                )
            }
            lastClickTime = clickTime
        }


        return holder
    }

    /**
     * Clears the background image so a row waiting for reuse does not keep the previous card's
     * image.
     */
    override fun onViewRecycled(holder: CardItemViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
            .clear(holder.itemView.context)

    }

    /**
     * Follows whichever list updateCardsData set last.
     */
    override fun getItemCount() = cardsList.size


    override fun onBindViewHolder(holder: CardItemViewHolder, position: Int) {
        val card = cardsList[position]
        val user = card.profile

        // With no profile, the picture and both name fields are hidden and the logo is shown in
        // their place.
        if (user != null) {
            if (user.profilePicture != null) {
                GlideApp.with(app)
                    .load(user.profilePicture)
                    .placeholder(R.drawable.bg_with_dummyprofile)
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic))
                holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.VISIBLE
                holder.itemView.findViewById<IRAppImageView>(R.id.oblatiaLogo).visibility =
                    View.GONE
            } else {
                // With no picture URL, the placeholder drawable is loaded as the image itself.
                GlideApp.with(app)
                    .load(R.drawable.bg_with_dummyprofile)
                    .into(holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic))
                holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.VISIBLE
                holder.itemView.findViewById<IRAppImageView>(R.id.oblatiaLogo).visibility =
                    View.GONE

            }

            holder.itemView.findViewById<AppCompatTextView>(R.id.userFullName).text =
                TextUtils.concat(user.firstName, " ", user.lastName)

            // The handle is formatted into the uname_field string resource.
            holder.itemView.findViewById<AppCompatTextView>(R.id.userName).text = String.format(
                app.getString(R.string.uname_field), user.userHandle
            )

            holder.itemView.findViewById<AppCompatTextView>(R.id.userFullName).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.userName).visibility =
                View.VISIBLE


        } else {
            holder.itemView.findViewById<CircleImageView>(R.id.userProfilePic).visibility = View.GONE
            holder.itemView.findViewById<IRAppImageView>(R.id.oblatiaLogo).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.userFullName).visibility =
                View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.userName).visibility = View.GONE


        }

        // The background is cleared again before loading, because the holder may have been bound
        // before without being recycled. If there is no image URL, a gradient from startColor to
        // endColor is set as the view's background instead.
        holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
            .clear(holder.itemView.context)
        if (card.cardMeta.bgImage.isNotEmpty()) {
            holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground)
                .loadImage(card.cardMeta.bgImage, 0)

        } else {
            holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground).background =
                AppUtils.getGradientDrawableFromColors(
                    card.cardMeta.startColor, card.cardMeta.endColor
                )

        }
        // cardtint must not be null here. The tint color filter is applied only when it is true.
        if (card.cardMeta.cardtint!!) {
            holder.itemView.findViewById<IRAppImageView>(R.id.cardBackground).setColorFilter(
                ContextCompat.getColor(app, R.color.image_tint_color)
            )
        }
        holder.itemView.findViewById<AutoResizingTextView>(R.id.cardText).text = card.content
        holder.itemView.findViewById<AppCompatTextView>(R.id.bookTitle).text = card.title
        holder.itemView.findViewById<AppCompatTextView>(R.id.bookAuthor).text = card.authorName
        // Type values that match the quote or insight tag get fixed labels. A value equal to the
        // highlight_text string is shown as add_to_highlight_text. Any other type is shown
        // unchanged.
        holder.itemView.findViewById<AppCompatTextView>(R.id.cardType).text = when {
            card.cardType == TAGSFORCARDCREATION.QUOTES.value -> "Quote"
            card.cardType == TAGSFORCARDCREATION.INSIGHTS.value -> "Insight"
            card.cardType == holder.itemView.context.getString(R.string.highlight_text) -> holder.itemView.context.getString(
                R.string.add_to_highlight_text
            )

            else -> card.cardType
        }
        // Both counts are written as text even when the lines below hide them.
        holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).setText(card.likesCount.toString())
        holder.itemView.findViewById<AppCompatTextView>(R.id.sharesCount).setText(card.sharesCount.toString())

        // On normal cards, each count and its icon appear only when the count is above zero. For
        // example, likesCount 0 hides both likesCount and likesIcon, while sharesCount 3 shows its
        // pair. Experiment cards hide all four views.
        if(!isExperimentCard){
        if (card.likesCount > 0) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesIcon).visibility =
                View.VISIBLE

        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).visibility = View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesIcon).visibility = View.GONE

        }
        if (card.sharesCount > 0) {
            holder.itemView.findViewById<AppCompatTextView>(R.id.sharesCount).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatTextView>(R.id.sharesIcon).visibility =
                View.VISIBLE
        } else {
            holder.itemView.findViewById<AppCompatTextView>(R.id.sharesCount).visibility =
                View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.sharesIcon).visibility = View.GONE
        }
        }else{
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesCount).visibility = View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.likesIcon).visibility = View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.sharesCount).visibility = View.GONE
            holder.itemView.findViewById<AppCompatTextView>(R.id.sharesIcon).visibility = View.GONE


        }
        // dwell time start time
        card.startTimeMiles = System.currentTimeMillis()
        // view debug mode
        if (app.debugView) {
            // This runs on every bind, including rebinds while scrolling, so the listener may
            // receive the same card's model more than once. A null recommendedModel is passed as
            // an empty string. The dwell start time set just above is stored on the card object
            // itself, so it is overwritten each time the card is bound.
            cardShareClickListener.onUpdateDebugViewStrip(card.recommendedModel?:"")
        }
    }

    /**
     * Replaces the list wholesale and redraws every row without diffing. Handlers already attached
     * pick up the new list the next time they are tapped.
     */
    fun updateCardsData(cardsList: List<CardsItem>) {
        this.cardsList = cardsList
        notifyDataSetChanged()
    }
}
