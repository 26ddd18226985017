package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardsItem
import com.yuyakaido.android.cardstackview.CardStackListener
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Shows the swipeable card stack: the login prompt, the like state of the current card,
 * the countdown to the next book, the filter clear button and duplicate-card filtering.
 */
class CardsFragment : Fragment(), CardStackListener, filterCategories {

    private lateinit var animationDrawable: Drawable
    private lateinit var animator: TimeAnimator
    internal var cardsCount: Int = 0
    private var countTimer: CountDownTimer? = null
    private var currentLevel = 0
    internal lateinit var fragmentRootView: View
    private var isCounterRunning = false
    private var shouldRewindCard = false
    private var cardsList: List<CardsItem> = ArrayList()
    private var cardActionLikeList: MutableList<CardsItem> = ArrayList()

    private var livedatalikedCardsBooksList: List<BookCardsItem> = ArrayList()

    // Advances the progress drawable of the next-book button on every animator frame
    private val timerListener = TimeAnimator.TimeListener { _, _, _ ->
        animationDrawable.setLevel(currentLevel)
        // Drawable levels run from 0 to 10000, so at 60 per frame the progress fills after about
        // 167 frames.
        currentLevel += 60
    }

    /**
     * This only stores the list; the buttons pick up the new like state the next time a card
     * appears.
     */
    private val livedataLikedCardObserver = Observer<List<BookCardsItem>> {
        livedatalikedCardsBooksList = it
    }

    override fun onCardDisappeared(view: View?, position: Int) {

    }

    override fun onCardCanceled() {

    }

    override fun onCardAppeared(view: View?, position: Int) {
        checkCardIsLiked(position)
    }

    override fun onCardRewound() {

    }

    /**
     * Updates the card counter, the reload button and the like/dismiss buttons
     * for the card at the given position.
     * @param position the position of the current item.
     */
    private fun checkCardIsLiked(position: Int) {
        // Positions past the end of the list leave the counter and buttons untouched.
        if (cardsList.size > position){
            // The counter is 1-based, and the first card shows the disabled refresh icon.
            if (position <= 0){
            updateCardsCountText(1)
           fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButton).setImageResource(R.drawable.refresh_disable)
            }else{
                fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButton).setImageResource(R.drawable.refresh_latest)
                updateCardsCountText(position + 1)
            }
            // A card counts as liked if it is in the fetched liked list or was liked during this
            // session.
            if (isLikedCard(cardsList[position].bookId, cardsList[position].bookCardId)) {
                fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).setImageResource(R.drawable.liked_latest)
                fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).setImageResource(R.drawable.dislike_latest)
                // For a liked card the dismiss button unlikes instead of skipping
                fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).tag = "like"
                fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag = "unlike"
            } else {
                fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).tag = "like"
                fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).tag = "skip"
               fragmentRootView.findViewById<AppCompatImageView>(R.id.likeButton).setImageResource(R.drawable.like_latest)
               fragmentRootView.findViewById<AppCompatImageView>(R.id.dismissCardBtn).setImageResource(R.drawable.dismiss_cross)
            }
        }
    }
    /**
     * Shows a custom dialog prompting unauthenticated users to log in.
     * The login button opens the account screen and marks the card to be rewound.
     */
    private fun showLoginDialog() {
        val loginDialog = Dialog(requireContext())

        loginDialog.setContentView(layoutInflater.inflate(R.layout.login_strip_cards, null))

        loginDialog.findViewById<AppCompatButton>(R.id.btn_loginsignup).setOnClickListener {
            val context = fragmentRootView.context
            val activityIntent = Intent(context, AccountActivity::class.java)
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(activityIntent, null)
            // This records that the current card should be rewound.
            shouldRewindCard = true
            loginDialog.dismiss()
        }

        loginDialog.findViewById<TextView>(R.id.txt_okay).setOnClickListener {
            loginDialog.dismiss()
        }
        // The dialog can only be closed through its two buttons.
        loginDialog.setCancelable(false)
        loginDialog.window!!.setBackgroundDrawable(ColorDrawable(0x07000000))
        // Integer width times 6 is divided as a double, so a 1080 px screen gives 925.71, rounded
        // to 926.
        val dialogWidth = (AppUtils.getScreenWidth() * 6 / 7.toDouble()).roundToInt()
        loginDialog.window!!.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        loginDialog.show()
    }

    /**
     * Starts the progress animation and the countdown to the next book.
     * Updates the timer text each second and clears the current cards.
     */
    private fun showButtonAnimation() {
        // view!! requires the fragment's view to exist. The first value, "3", matches the 3000 ms
        // countdown below.
        view!!.findViewById<AppCompatTextView>(R.id.timerText).text = String.format(this.resources.getString(R.string.cards_next_book_timer_text), "3")
        currentLevel = 0
        animator.start()
        countTimer = object :
            android.os.CountDownTimer(3000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // When the animator has been stopped, ticks are ignored, so ending the animation
                // silences the countdown without cancelling the timer itself.
                if(!animator.isRunning) return

                isCounterRunning = true
                // Every tick empties the card list and zeroes the count while the next book is
                // pending.
                cardsList = arrayListOf()
                cardsCount = 0
                if (view?.findViewById<View>(R.id.timerText) != null)
                    // The view may already be destroyed when a tick fires, so the text is updated
                    // only while timerText can still be found.
                    view?.findViewById<AppCompatTextView>(R.id.timerText)?.text = String.format(
                        resources.getString(R.string.cards_next_book_timer_text),
                        ((millisUntilFinished / 1000) + 1).toString()
                    )
            }

            override fun onFinish() {
                // As in onTick, the finish is ignored once the animator has stopped, so no next
                // book is triggered.
                if(!animator.isRunning) return

                isCounterRunning = false
                if (view?.findViewById<View>(R.id.nextBookProgressBtn) != null)
                    // This runs the next-book button's click listener as if the user had tapped
                    // it.
                    view?.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)?.callOnClick()
            }
        }.start()
    }

    private fun openLoginScreen() {
        val context = context
        // When the fragment is detached, context is null and nothing is started.
        val activityIntent = context?.let { Intent(it, AccountActivity::class.java) }
        if (activityIntent != null) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(activityIntent, null)
        }
    }

    override fun filterCategoriesStates(isFilterNotEmpty: Boolean) {
        // The clear button is enabled and highlighted only while some filter is selected.
        if (isFilterNotEmpty){
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).setTextColor(resources.getColor(R.color.search_tab_header_text_color))
            fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).isEnabled = true
        }else{
        fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).setTextColor(resources.getColor(R.color.clear_text_color))
            fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).isEnabled = false
        }
    }

    /**
     * Checks if a specific card has been liked by the user.
     * Checks the fetched liked cards list and the current session's like actions.
     * @param bookId The ID of the book containing the card
     * @param bookCardId The ID of the card to check
     * @return true if the card is liked, false otherwise
     */
    fun isLikedCard(bookId: Long, bookCardId: Long): Boolean {
        // Check in fetched liked cards
        val isLikedCard = livedatalikedCardsBooksList.any { bookAction ->
            bookAction.bookId == bookId && bookAction.cards.any { likedCard ->
                likedCard.bookCardId == bookCardId
            }
        }

        // Check in current session's liked cards
        val isLikedInAction = cardActionLikeList.any { likedCard -> 
            likedCard.bookCardId == bookCardId 
        }

        // The session check matches on bookCardId alone, while the fetched check also requires the
        // same bookId.
        return isLikedCard || isLikedInAction
    }

    /**
     * Removes from [duplicateList] the cards already present in [bookCards], matched by bookCardId.
     * Returns [duplicateList] itself when no card matches.
     */
    private fun duplicateListCards(bookCards: List<BookCardsItem>, duplicateList: List<CardsItem>) : List<CardsItem> {
        val beforeTime = System.currentTimeMillis()
        val savedAccount =
            UserAccountPrefsHelper.getInstance(fragmentRootView.context).getUserAccount()
        // If the account has no subject, the session subject is used. subjectIds is only read by
        // the log lines.
        var subjectIds = savedAccount?.subject ?: ""
        if (subjectIds.isEmpty()) {
            subjectIds = SessionManagerHelper.getInstance().getSubject()
        }
        val duplicateCards = ArrayList<CardsItem>()
        run {
            bookCards.forEach { book ->
                book.cards.forEach { cardsItem ->
                    duplicateList.forEach { newPostCards ->
                        if (cardsItem.bookCardId == newPostCards.bookCardId) {
                            // A card is added once for each match, so an id found in several books
                            // appears more than once.
                            duplicateCards.add(newPostCards)
                        }
                    }
                }
            }
        }

        // With no matches, the caller gets the same list instance back.
        if (duplicateCards.isEmpty()) {
            val afterTime = System.currentTimeMillis()
            val differencetime = afterTime - beforeTime
            Timber.e("-----duplicateListCards finding subjectId--$subjectIds and duplicatelist size--${duplicateCards.size}, differencetime--$differencetime")

            return duplicateList
        }
        // Minus removes every element that equals any entry in duplicateCards, so repeated entries
        // do no harm.
        val noDuplicatesList = duplicateList - duplicateCards
        val afterTime = System.currentTimeMillis()
        val differencetime = afterTime - beforeTime
        Timber.e("-----duplicateListCards finding subjectId--$subjectIds and duplicatelist size--${duplicateCards.size}, differencetime--$differencetime")
        return noDuplicatesList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Factory method to create a new instance of CardsFragment.
         * @return new instance of CardsFragment
         */
        fun newInstance(): CardsFragment {
            val fragment = CardsFragment()
            val args = Bundle()
            // Arguments are set to an empty bundle.
            fragment.arguments = args
            return fragment
        }
    }
}
