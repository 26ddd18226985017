package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.utils.OnDayNightStateChanged
import com.yuyakaido.android.cardstackview.CardStackListener
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged{

 lateinit var fragmentRootView: View
 var cardsCount = 0
 lateinit var cardsList: List<CardsItem>
 private lateinit var livedatalikedCardsBooksList: List<BookCardsItem>
 private lateinit var cardActionUnlikeList : List<CardsItem>
 private lateinit var cardActionLikeList : List<CardsItem>
 private var countTimer: CountDownTimer? = null
 private val openLoginScreenAction: (Intent) -> Unit = {}
  private fun checkCardIsLiked(currentBookPosition: Int, unlikeClick: Boolean) {
     // Out-of-range positions change nothing on screen, so the counter and like icon keep showing
     // the previous card.
     if(cardsList.size<=currentBookPosition) {
         return
     }
      // The counter is 1-based: position 4 shows 5. Position 0 or below shows 1 with the refresh
      // icon disabled.
      if(currentBookPosition<=0){
          updateCardsCountText(1)
          fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButtonCircle)
              .setImageResource(R.drawable.comments_refresh_disable)
      }else {
          fragmentRootView.findViewById<AppCompatImageView>(R.id.reloadButtonCircle)
              .setImageResource(R.drawable.comments_refresh_latest)
          updateCardsCountText(currentBookPosition + 1)
      }
    // An unlike click forces the empty heart without looking the card up.
    if(unlikeClick) {
        fragmentRootView.findViewById<CircleImageView>(R.id.likeButtonImageView).setImageResource(R.drawable.heart_comments_unlike)
    } else if (isLikedCard(
                    cardsList[currentBookPosition].bookId,
                    cardsList[currentBookPosition].bookCardId
            )
    ) {
        // Like
        fragmentRootView.findViewById<CircleImageView>(R.id.likeButtonImageView).setImageResource(R.drawable.heart_comments)
        fragmentRootView.findViewById<LinearLayout>(R.id.likeButton).tag = "like"
    } else {
        // UnLike
        fragmentRootView.findViewById<LinearLayout>(R.id.likeButton).tag = "like"
        fragmentRootView.findViewById<CircleImageView>(R.id.likeButtonImageView).setImageResource(R.drawable.heart_comments_unlike)
    }
 }

    internal fun checkCardLikeShareCount(position: Int) {
        likedShareCardCountUpdate(
            cardsList[position].likesCount,
            cardsList[position].sharesCount
        )
    }

    private fun updateCardCommentCount(position: Int) {
        val commentCount = cardsList[position].commentsCount
        // The count is stored in the session before it is displayed.
        SessionManagerHelper.getInstance().setCardsCommentsCount(commentCount)
        if (commentCount == 0) {
            fragmentRootView.findViewById<TextView>(R.id.userCommentCount).text = ("0")
        } else {
            fragmentRootView.findViewById<TextView>(R.id.userCommentCount).text = commentCount.toString()
        }
    }

    private lateinit var animator: TimeAnimator
    private var currentLevel =0

    private fun showButtonAnimation() {
        // The !! throws if the view or timerText is missing, so call this only while the view
        // exists and after animator is initialized.
        val timerText :AppCompatTextView? = view?.findViewById(R.id.timerText)
        timerText!!.text = String.format(resources.getString(R.string.cards_next_book_timer_text), "3")
        currentLevel = 0
        animator.start()
            // This runs for 3000 ms with a tick every 1000 ms. The label shows millisUntilFinished
            // / 1000 + 1, so 2999 ms shows 3 and 1999 ms shows 2.
            countTimer = object : CountDownTimer(
                3000,
                1000
            ) {
                override fun onTick(millisUntilFinished: Long) {
                    // If the animator has stopped, ticks and the finish do nothing, so stopping
                    // the animator also stops the automatic move to the next book.
                    if (!animator.isRunning) return
                    isCounterRunning = true
                    // Each running tick resets the card list and count, so the current cards are
                    // gone before the next book loads.
                    cardsList = ArrayList()
                    cardsCount = 0
                    if (view?.findViewById<AppCompatTextView>(R.id.timerText) != null)
                        view?.findViewById<AppCompatTextView>(R.id.timerText)?.setText(
                                    String.format(
                                            resources.getString(R.string.cards_next_book_timer_text),
                                            (millisUntilFinished / 1000 + 1).toString()))
                }

                // When the countdown ends, it triggers the next-book button as if the user had
                // tapped it.
                override fun onFinish() {
                    if (!animator.isRunning) return
                    isCounterRunning = false
                    if (view?.findViewById<View>(R.id.nextBookProgressBtn) != null)
                        view?.findViewById<AppCompatButton>(R.id.nextBookProgressBtn)?.callOnClick()
                }
            }
            (countTimer as CountDownTimer).start()

    }

  private var isCounterRunning : Boolean = false


  private fun openLoginScreen() {
        context?.let {
            val intent = Intent(it, AccountActivity::class.java)
            // The callback receives the intent before FLAG_ACTIVITY_NEW_TASK is added. Nothing
            // happens if the fragment has no context.
            openLoginScreenAction.invoke(intent)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent, null)
        }
    }

    companion object {
        fun newInstance(): CardsFragmentSwipe {
            val fragment = CardsFragmentSwipe()
            // The arguments bundle is empty, so nothing is passed in at creation.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

   override fun filterCategoriesStates(state : Boolean) {
      // filter states
       if(state) {
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
                   .setTextColor(resources.getColor(R.color.search_tab_header_text_color))
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
                   .setEnabled(true)
       }else{
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear)
                   .setTextColor(resources.getColor(R.color.clear_text_color))
           fragmentRootView.findViewById<AppCompatTextView>(R.id.card_filter_clear).isEnabled = false
       }
  }

  /**
   * A card counts as liked if its book is in the liked-books list with a matching bookCardId, or
   * if the like-action list has that bookCardId. Any match in the unlike-action list wins over
   * both, so a card in both action lists reads as not liked. All three lateinit lists must be
   * assigned before this runs.
   */
  fun isLikedCard(bookId: Long, bookCardId: Long): Boolean {
        var isLiked: Boolean = false
        var isUnliked: Boolean = false
        livedatalikedCardsBooksList.forEach { bookCardsItem ->
            if (bookCardsItem.bookId == bookId) {
                bookCardsItem.cards.forEach { cardModel ->
                    if (cardModel.bookCardId == bookCardId) {
                        isLiked = true
                    }
                }
            }
        }
        cardActionLikeList.forEach { bookCardsItem ->
                if (bookCardsItem.bookCardId == bookCardId) {
                        isLiked = true
                    }
            }
        cardActionUnlikeList.forEach { bookCardsItem ->
            if (bookCardsItem.bookCardId == bookCardId) {
                isUnliked = true
            }
        }
        return if(isUnliked) {
            false
        }else {
            isLiked
        }
  }

  fun likedShareCardCountUpdate(likesCount: Int, shareCount: Int) {
        // A zero count shows the word label instead of a number. The same applies to shares.
        if (likesCount == 0) {
            fragmentRootView.findViewById<TextView>(R.id.likeCount).text = "Like"
        } else {
            fragmentRootView.findViewById<TextView>(R.id.likeCount).text = likesCount.toString()
        }
        if (shareCount == 0) {
            fragmentRootView.findViewById<TextView>(R.id.shareCount).text = "Share"
        } else {
            fragmentRootView.findViewById<TextView>(R.id.shareCount).text = shareCount.toString()
        }
    }


    @SuppressLint("MissingPermission")
    private fun doSlightVibrate() {

    }

    override fun onCardDisappeared(view: View?, position: Int) {

    }

    override fun onCardCanceled() {

    }

    override fun onCardRewound() {

    }

    /**
     * This returns cardsList without any card whose bookCardId appears in a liked book. When
     * nothing matches, the same list instance is returned.
     */
    private fun duplicateListCards(livedatalikedCardsBooksList: List<BookCardsItem>, cardsList: List<CardsItem>): List<CardsItem> {
        val differencetime = System.currentTimeMillis()
        val userAccount = UserAccountPrefsHelper.getInstance(fragmentRootView.context).userAccount
        // The subject is only logged. It falls back to the session subject when there is no
        // account or the account subject is empty.
        var subject = userAccount?.subject ?: ""
        if(subject.isEmpty()){
            subject = SessionManagerHelper.getInstance().subject
        }

        // Collect the cards that already appear in the liked books
        var duplicatelist = mutableListOf<CardsItem>()
        livedatalikedCardsBooksList.forEach { books ->
            books.cards.forEach { cardsBook ->
                cardsList.forEach { cardObject ->
                    if (cardsBook.bookCardId == cardObject.bookCardId) {
                        duplicatelist.add(cardObject)
                    }
                }
            }
        }
        var tempDuplicateCardsList = cardsList
        if(duplicatelist.size>0){
            val originalArray = mutableListOf<CardsItem>();
            originalArray.addAll(cardsList)
            // Matching entries are the same objects taken from cardsList, so removeAll drops
            // exactly those. Every copy that is equal to one of them goes too.
            originalArray.removeAll(duplicatelist.toSet())
            tempDuplicateCardsList = originalArray
        }else {
            tempDuplicateCardsList = cardsList
        }
        Timber.e("-----duplicateListCards finding subjectId--" + subject + " and duplicatelist size--" + duplicatelist.size+", differencetime--"+(differencetime-System.currentTimeMillis()))
        return  tempDuplicateCardsList
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDayNightApplied(mode: Int) {
        // Only MODE_NIGHT_NO gets the light colours. Every other mode, including follow-system,
        // gets the dark ones. requireContext throws if the fragment is detached.
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            fragmentRootView.findViewById<FrameLayout>(R.id.card_swipe_bg)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_bg_light))
            }

            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.bg_color_black))

            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.bg_color_black))

            }
            // The dropdown item is looked up through view and not fragmentRootView, so it is
            // skipped when view is null.
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_color))
            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.free_card_daily_bg))
            }
        } else {
            fragmentRootView.findViewById<FrameLayout>(R.id.card_swipe_bg)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_bg_dark))
            }

            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorWhite))

            }

            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon)?.apply {
                setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorWhite))

            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setTextColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            }
            view?.findViewById<TextView>(R.id.dropdownmenuitem)?.apply {
                setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.darkfree_card_daily_bg))
            }
        }
    }
 }
