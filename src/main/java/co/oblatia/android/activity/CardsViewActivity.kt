/*
 * Shows a book's cards as a swipeable stack, where a right swipe or the like button likes the top
 * card and a left swipe or the dismiss button skips it or unlikes it. Data arrives through
 * LiveData on CardsViewModel. The network observer asks for cards once connected while none are
 * loaded. bookCardsObserver switches the loading, error and stack layouts and passes results to
 * processCardsResponse, which builds the adapter and jumps to the last viewed card. Each swipe
 * goes through onCardSwiped, which saves the new top card as last viewed, updates the counter and,
 * after the final card, starts a three second countdown that loads the next book. Button taps set
 * isFromClick so that onCardSwiped does not send a second like or analytics event for the same
 * card.
 */
package co.oblatia.android.activity

import android.animation.TimeAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator

import co.oblatia.android.R
import co.oblatia.android.adapter.CardShareClickListener
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.Profile
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel

import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import com.yuyakaido.android.cardstackview.Duration
import com.yuyakaido.android.cardstackview.RewindAnimationSetting
import com.yuyakaido.android.cardstackview.StackFrom
import com.yuyakaido.android.cardstackview.SwipeAnimationSetting
import com.yuyakaido.android.cardstackview.SwipeableMethod

import io.branch.referral.Branch
import io.branch.referral.BranchError

import timber.log.Timber

class CardsViewActivity : AppCompatActivity(), CardStackListener {

    /**
     * Total number of cards in the book. It starts from the intent extra, which is -1 when absent,
     * and is replaced by the server's cardCount. A manager.topPosition equal to this value means
     * every card has been swiped.
     */
    internal var cardsCount: Int = 0

    /**
     * Created by initializeCards, so onCardSwiped and the card callbacks that use it must not run
     * before processCardsResponse has been called once.
     */
    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    /**
     * Source of the account email, the liked-card state and the last viewed card id saved per book
     * object id.
     */
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var vibrator: Vibrator

    /**
     * Created on first use with this activity as both the context and the CardStackListener, so
     * the swipe callbacks below come from it; initializeCards sets its options.
     */
    internal val manager by lazy { CardStackLayoutManager(this, this) }

    internal lateinit var cardsViewModel: CardsViewModel

    /**
     * Latest value from the session's network LiveData. bookCardsObserver shows the error layout
     * only while this is true, leaving the offline case to networkObserver.
     */
    var isConnected: Boolean = false
    /**
     * selectedBookId is used when fetching cards; selectedBookObjId keys the saved last viewed
     * card and the share link, and an empty value skips saving.
     */
    var selectedBookId: Long = 0L

    var selectedBookObjId: String = ""
    var bookSummaryType: String = ""
    /**
     * Summary type and category feed only the like analytics; they come from the intent or from
     * bookResponseObserver.
     */
    var bookCateogryName: String = ""

    /**
     * Card id to resume from; processCardsResponse makes the card with this id the top card. The
     * intent default is 0, and the stack stays at the first card unless some card has the saved
     * id.
     */
    var lastViewedCardId: Long = 0L
    /**
     * True while the current swipe was started by a button. onCardDragging clears it for finger
     * swipes, and onCardSwiped returns early when it is set because the button handler has already
     * sent the like or the analytics event.
     */
    var isFromClick: Boolean = false
    /**
     * Set when a right swipe happens without a signed-in account; onResume then rewinds that card
     * once, after the user comes back from the login screen.
     */
    private var shouldRewindCard = false

    /**
     * Name of the raw resource loaded as the error image when the card request fails.
     */
    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    /**
     * Cards currently in the stack, indexed the same way as the adapter and manager.topPosition.
     */
    var cardsList: List<CardsItem> = ArrayList()

    /**
     * Switches layouts for the card request: Requesting shows only the loader, Success hands the
     * body to processCardsResponse, and Failure shows the oops image.
     */
    private val bookCardsObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            is IRNetworkResult.Requesting -> {
                findViewById<TextView>(R.id.numberOfCardsCount).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE

                AppUtils.updateLoaderImage(this@CardsViewActivity, findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
                findViewById<View>(R.id.cardsLoadingView).findViewById<TextView>(R.id.loaderGifMessage).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                // Check if returned bookCard response is not empty
                processCardsResponse(result.response.body() as? BookCardsResponse)
            }
            is IRNetworkResult.Failure -> {
                if (isConnected) {
                    findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE

                    // The image is looked up by name in res/raw at runtime rather than through a
                    // generated R id; getIdentifier returns 0 when no such resource exists.
                    val imageId = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", packageName)
                    findViewById<LinearLayout>(R.id.cardsOopsLayout).findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(imageId, imageId)
                    findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Fills the stack from the first BookCardsItem only. A null response, a null card list or an
     * empty one hides the loader and shows a toast, leaving the other layouts as they were.
     */
    private fun processCardsResponse(response: BookCardsResponse?) {
        if (response?.bookCards?.isNotEmpty() == true) {
            findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE

            val bookCards: BookCardsItem = response.bookCards.get(0)

            // Server values replace the values from the intent; a missing count or book id becomes
            // 0.
            cardsCount = bookCards.cardCount ?: 0
            selectedBookId = bookCards.bookId ?: 0L
            selectedBookObjId = bookCards.bookObjectId
            // Must run before updateCardsData, because initializeCards replaces cardsDataAdapter
            // with a new, empty adapter.
            initializeCards()

            cardsList = bookCards.cards ?: ArrayList()
            cardsDataAdapter.updateCardsData(cardsList)

            // Makes the saved card the top card. For example, if the match is at index 4, the
            // stack scrolls there and the counter reads 5. The return leaves processCardsResponse
            // at the first match.
            cardsList.forEachIndexed { index, element ->
                if (element.bookCardId == lastViewedCardId) {
                    manager.topPosition = index
                    manager.scrollToPosition(index)
                    updateCardsCountText(index.inc())
                    return
                }
            }

        } else {
            findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
            Toast.makeText(this, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stores the server's list of liked cards in prefs, where isLikedCard reads it when
     * checkCardIsLiked picks the button icons; other states are ignored.
     */
    private val likedCardsObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            is IRNetworkResult.Requesting -> {
            }
            is IRNetworkResult.Success -> {
                result.response.body()?.let { bookCardsResponse ->
                    if (bookCardsResponse is BookCardsResponse) {
                        userPrefsHelper.updateLikedCardsResponse(bookCardsResponse.bookCards)
                    }
                }
            }
            is IRNetworkResult.Failure -> {

            }
        }
    }

    /**
     * Fills the summary type and category used by the like analytics when onCreate requested the
     * book details for a shared link.
     */
    private val bookResponseObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            is IRNetworkResult.Requesting -> {
            }
            is IRNetworkResult.Success -> {
                result.response.body()?.let { bookResponse ->
                    if (bookResponse is BooksItem) {
                        bookSummaryType = bookResponse.summaryType
                        bookCateogryName = bookResponse.categoryName
                    }
                }
            }
            is IRNetworkResult.Failure -> {

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.cards_view_activity)

        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)

        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)

        // The next-book button's background must be a LayerDrawable with a ClipDrawable layer
        // named clip_drawable, or these casts throw. timerListener raises that layer's level to
        // draw the progress fill.
        val background = findViewById<View>(R.id.nextBookProgressBtn).background
        animationDrawable = (background as LayerDrawable).findDrawableByLayerId(R.id.clip_drawable) as ClipDrawable

        // The animator is only created here; showButtonAnimation starts it and the next-book
        // button cancels it.
        animator = TimeAnimator()
        animator.setTimeListener(timerListener)

        // Intent extras give the starting book, card count and resume point; missing string extras
        // become empty strings.
        if (intent.extras != null) {
            cardsCount = intent.getIntExtra("cards_count", -1)
            selectedBookId = intent.getLongExtra("selected_book_id", 0L)
            selectedBookObjId = if (intent.getStringExtra("object_id") != null) intent.getStringExtra("object_id")!! else ""
            lastViewedCardId = intent.getLongExtra("last_viewed_card_id", 0L)
            bookSummaryType = if (intent.getStringExtra("summary") != null) intent.getStringExtra("summary")!! else ""
            bookCateogryName = if (intent.getStringExtra("category") != null) intent.getStringExtra("category")!! else ""
            val title = if (getIntent().getStringExtra("title") != null) getIntent().getStringExtra("title")!! else ""
            // The book details are fetched only when the title extra equals FROM_SHARE_SOURCE;
            // bookResponseObserver then fills the summary type and category.
            when {
                title.isNotEmpty() -> {
                    if (title == GAConstants.Property.FROM_SHARE_SOURCE) {
                        cardsViewModel.getBookContentsData(selectedBookObjId)
                    }
                }
            }
        }

        // Cards are not requested here. networkObserver requests them once the network LiveData
        // reports a connection and cardsList is empty.
        cardsViewModel.bookCardsResponse.observe(this, bookCardsObserver)
        cardsViewModel.likedCardsResponse.observe(this, likedCardsObserver)

        cardsViewModel.selectedBookResponse.observe(this, bookResponseObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)
        setClickListeners()
    }

    override fun onResume() {
        super.onResume()
        SessionManagerHelper.getInstance().updateShareIntentMap("Card", selectedBookObjId)
        // Undoes a right swipe made while signed out (see onCardSwiped) when the user returns from
        // the login screen.
        if (shouldRewindCard) {
            findViewById<CardStackView>(R.id.cardStackView).rewind()
            shouldRewindCard = false
        }
    }

    /**
     * Configures the manager and attaches a new adapter. processCardsResponse calls it for every
     * non-empty response, so any earlier adapter is replaced.
     */
    private fun initializeCards() {
        manager.setStackFrom(StackFrom.None)
        // Three cards are drawn, each lower one shifted by a translation interval of 8 and scaled
        // by 0.95 relative to the card above it.
        manager.setVisibleCount(3)
        manager.setTranslationInterval(8.0f)
        manager.setScaleInterval(0.95f)
        // A drag counts as a swipe after 30 percent of the threshold distance, and cards tilt at
        // most 20 degrees. Only horizontal swipes are allowed, both by hand and through the
        // buttons' swipe() calls.
        manager.setSwipeThreshold(0.3f)
        manager.setMaxDegree(20.0f)
        manager.setDirections(Direction.HORIZONTAL)
        manager.setCanScrollHorizontal(true)
        manager.setCanScrollVertical(false)
        manager.setSwipeableMethod(SwipeableMethod.AutomaticAndManual)
        manager.setOverlayInterpolator(LinearInterpolator())
        val cardStackView = findViewById<CardStackView>(R.id.cardStackView)
        cardStackView.setLayoutManager(manager)
        // Starts empty; processCardsResponse fills it through updateCardsData right after.
        cardsDataAdapter = CardsDataRecyclerAdapter(this, emptyList(), cardShareClickListener, false)
        cardStackView.setAdapter(cardsDataAdapter)
        (cardStackView.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
    }

    /**
     * Callbacks from the card views. Title, author and profile taps open other screens, and a
     * double tap is sent through the like button so the login check and analytics run the same
     * way.
     */
    private val cardShareClickListener = object : CardShareClickListener {
        override fun onBookTitleClicked(cardItem: CardsItem) {
            val bookItem = BooksItem(title = cardItem.title, objectId = selectedBookObjId)
            // The book reaches BookOverViewActivity through the session singleton rather than
            // through the intent, with only its title and object id set.
            SessionManagerHelper.getInstance().intentExtraBookObj = bookItem
            val intent = Intent(this@CardsViewActivity, BookOverViewActivity::class.java).apply {
                putExtra("title", "Cards")
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        override fun onAuthorNameClicked(cardItem: CardsItem) {
            val intent = Intent(this@CardsViewActivity, BottomNavigationActivity::class.java).apply {
                putExtra("fragment_id", 3)
                putExtra("searchQuery", cardItem.authorName)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        override fun isLikedCardValue(cardId: Long, bookId: Long): Boolean {
            return userPrefsHelper.isLikedCard(bookId, cardId)
        }

        // A double tap on a card likes it the way the like button does.
        override fun likedThisCard(cardId: Long, bookId: Long) {
            findViewById<AppCompatImageView>(R.id.likeButton).performClick()
        }

        // This screen has no debug strip.
        override fun onUpdateDebugViewStrip(s: String) {
        }

        override fun onProfileClicked(profile: Profile) {
            val intent = Intent(this@CardsViewActivity, ThirdPartyProfileActivity::class.java).apply {
                putExtra("profileLoginId", profile.loginId)
                putExtra("isFromCardStack", true)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * Wires the close, dismiss, rewind, like, next-book and share controls. Dismiss and like set
     * their own swipe animation before calling swipe(), because the manager uses whichever setting
     * it was given last.
     */
    private fun setClickListeners() {
        findViewById<AppCompatImageView>(R.id.cardsCloseIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatImageView>(R.id.dismissCardBtn).setSingleOnClickListener {
            // Marks the swipe as button-driven so that onCardSwiped skips its own unlike request
            // and analytics.
            isFromClick = true
            val setting = SwipeAnimationSetting.Builder()
                    .setDirection(Direction.Left)
                    .setDuration(Duration.Normal.duration)
                    .setInterpolator(AccelerateInterpolator())
                    .build()
            manager.setSwipeAnimationSetting(setting)
            // checkCardIsLiked tags this button "unlike" when the top card is liked. The tag is
            // compared, ignoring case, with the unlike string resource: a match sends an unlike
            // request, otherwise a skip is logged.
            if (findViewById<ImageView>(R.id.dismissCardBtn).tag.toString().equals(resources.getString(R.string.cards_unlike_btn_text), true)) {
                // Card Already Liked
                cardsViewModel.requestForUnLikeCard(cardsList.get(manager.topPosition).bookCardId)
            } else {
                // Card Not Liked
                AnalyticsUtils.logCardLikeEvent(application, false, cardsList.get(manager.topPosition), bookCateogryName, bookSummaryType, manager.topPosition, cardsList.size)
            }
            findViewById<CardStackView>(R.id.cardStackView).swipe()
        }

        // Rewinds the previous card back in from the bottom, then saves a card id as the last
        // viewed card.
        findViewById<AppCompatImageView>(R.id.reloadButton).setSingleOnClickListener {
            val setting = RewindAnimationSetting.Builder()
                    .setDirection(Direction.Bottom)
                    .setDuration(Duration.Normal.duration)
                    .setInterpolator(DecelerateInterpolator())
                    .build()
            manager.setRewindAnimationSetting(setting)
            findViewById<CardStackView>(R.id.cardStackView).rewind()

            if (selectedBookObjId.isNotEmpty()) {
                // Once every card has been swiped, topPosition equals cardsCount and would index
                // past the end, so the previous card's id is saved instead. For example, with 10
                // cards, topPosition 10 saves cardsList[9].
                userPrefsHelper.updateLastViewedCardId(
                        selectedBookObjId,
                        if (manager.topPosition == cardsCount) cardsList.get(manager.topPosition.dec()).bookCardId else cardsList.get(manager.topPosition).bookCardId
                )
            }
        }

        findViewById<AppCompatImageView>(R.id.likeButton).setSingleOnClickListener {
            // Liking needs an account email; without one the login screen opens and no swipe or
            // request happens.
            if (UserAccountPrefsHelper.getInstance(this@CardsViewActivity).emailFromAccount.isEmpty()) {
                openLoginScreen()
                return@setSingleOnClickListener
            }
            isFromClick = true
            // Clears any pending rewind, because this like comes from a signed-in user.
            shouldRewindCard = false
            val setting = SwipeAnimationSetting.Builder()
                    .setDirection(Direction.Right)
                    .setDuration(Duration.Normal.duration)
                    .setInterpolator(AccelerateInterpolator())
                    .build()
            manager.setSwipeAnimationSetting(setting)
            doSlightVibrate()
            AnalyticsUtils.logCardLikeEvent(application, true, cardsList.get(manager.topPosition), bookCateogryName, bookSummaryType, manager.topPosition, cardsList.size)
            // The like is sent for the card still on top; swipe() then animates that card away to
            // the right.
            cardsViewModel.requestForLikeCard(cardsList.get(manager.topPosition).bookCardId)
            findViewById<CardStackView>(R.id.cardStackView).swipe()
        }

        findViewById<AppCompatButton>(R.id.nextBookProgressBtn).setSingleOnClickListener {
            // Cancelling the countdown on a manual tap keeps onFinish from firing this handler and
            // the next-book request a second time.
            countTimer?.cancel()
            if (animator.isRunning) animator.cancel()
            cardsViewModel.getNextBookCardsData(selectedBookId, getString(R.string.all))
        }

        // Shares the top card through a Branch link. The share event is logged once on the tap and
        // again with the channel when one is picked, and only then is the server told.
        findViewById<AppCompatImageView>(R.id.cardShare).setSingleOnClickListener {
            val cardsItem = cardsList.get(manager.topPosition)
            AnalyticsUtils.logCardShareEvent(this@CardsViewActivity, false, cardsItem, "", cardsCount)
            val branchObject = ShareUtils.shareCard(this@CardsViewActivity, cardsItem.bookId, selectedBookObjId, cardsItem.title, cardsItem.content, cardsItem.bookCardId)
            branchObject.buo.showShareSheet(this@CardsViewActivity, branchObject.linkProperties, ShareUtils.getShareSheetForBranch(this@CardsViewActivity, cardsItem.content), object : Branch.BranchLinkShareListener {
                override fun onShareLinkDialogLaunched() {

                }

                override fun onShareLinkDialogDismissed() {

                }

                override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {
                    if (error == null) {
                        Timber.e("Error is null..." + error)
                    } else {
                        Timber.e("Error in onLinkShareResponse..." + error.message)
                    }
                }

                override fun onChannelSelected(channel: String) {
                    Timber.e("onChannelSelected()......" + channel)
                    // Records a Branch user action named "Share Completed" for the chosen channel.
                    Branch.getInstance(this@CardsViewActivity).userCompletedAction("Share Completed")
                    AnalyticsUtils.logCardShareEvent(this@CardsViewActivity, true, cardsItem, channel, cardsCount)
                    cardsViewModel.updateCardShareToServer(cardsItem.bookCardId)
                }
            })
        }
    }

    /**
     * Sends a signed-out user to BottomNavigationActivity with fragment_id 4; the like is dropped,
     * or rewound later by onResume.
     */
    private fun openLoginScreen() {
        val intent = Intent(this, BottomNavigationActivity::class.java).apply {
            putExtra("fragment_id", 4)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * A 100 ms buzz on a like. API 26 and later use VibrationEffect; older versions use the
     * millisecond overload.
     */
    private fun doSlightVibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else vibrator.vibrate(100)
    }

    var countTimer: CountDownTimer? = null
    /**
     * Runs after the last card: the progress fill and a three second countdown run together, and
     * when the countdown ends it taps the next-book button through callOnClick.
     */
    private fun showButtonAnimation() {
        findViewById<TextView>(R.id.timerText).text = String.format(resources.getString(R.string.cards_next_book_timer_text), 3.toString())
        // Restarts the fill from empty; a ClipDrawable draws nothing at level 0 and the whole
        // drawable at 10000.
        currentLevel = 0
        animator.start()
        // 3000 ms in total, with a tick every 1000 ms.
        countTimer = object : CountDownTimer(3000, 1000) {
            override fun onFinish() {
                findViewById<AppCompatButton>(R.id.nextBookProgressBtn).callOnClick()
            }

            override fun onTick(p0: Long) {
                cardsList = ArrayList()
                cardsCount = 0
                // Shows the whole seconds left, rounded up: 2999 ms left gives 2999 / 1000 + 1 =
                // 3.
                findViewById<TextView>(R.id.timerText).text = String.format(resources.getString(R.string.cards_next_book_timer_text), (p0.div(1000).plus(1)).toString())
            }
        }.start()
    }

    /**
     * A finger drag means the coming swipe is manual, so onCardSwiped must send the like or the
     * skip itself.
     */
    override fun onCardDragging(direction: Direction, ratio: Float) {
        isFromClick = false
    }

    /**
     * Runs after a card has left the stack, when manager.topPosition already points at the next
     * card.
     */
    override fun onCardSwiped(direction: Direction) {
        // A right swipe without an account opens login and flags the card for a rewind in
        // onResume; nothing is saved or sent.
        if (direction == Direction.Right && UserAccountPrefsHelper.getInstance(this).emailFromAccount.isEmpty()) {
            shouldRewindCard = true
            openLoginScreen()
            return
        }
        shouldRewindCard = false
        if (selectedBookObjId.isNotEmpty()) {
            // Index of the new top card, or 0 once all are swiped. For example, with 10 cards,
            // swiping index 2 gives topPosition 3: item 2 is rebound, the counter shows 4 of 10
            // and card 3 is saved as last viewed. Swiping the last card saves card 0.
            val iterator = 0.takeIf { manager.topPosition == cardsCount } ?: manager.topPosition
            cardsDataAdapter.notifyItemChanged(iterator.dec())
            updateCardsCountText(iterator.inc())
            userPrefsHelper.updateLastViewedCardId(selectedBookObjId, cardsList.get(iterator).bookCardId)
        }
        // Past the final card, the stack is replaced by the next-book layout and its countdown.
        if (manager.topPosition == cardsCount) {
            findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
            showButtonAnimation()
        } else {
            findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
        }

        // Button swipes have already sent their request and analytics.
        if (isFromClick) return

        if (direction == Direction.Right) {
            doSlightVibrate()
            // The swiped card is the one just before the new top card, held at 0 at minimum.
            val position = if (manager.topPosition > 0) manager.topPosition.dec() else 0
            AnalyticsUtils.logCardLikeEvent(application, true, cardsList.get(position), bookCateogryName, bookSummaryType, position, cardsList.size)
            cardsViewModel.requestForLikeCard(cardsList.get(position).bookCardId)
        } else if (direction == Direction.Left) {
            val position = if (manager.topPosition > 0) manager.topPosition.dec() else 0
            // Same tag check as the dismiss button: a liked card is unliked, otherwise a skip is
            // logged.
            if (findViewById<ImageView>(R.id.dismissCardBtn).tag.toString().equals(resources.getString(R.string.cards_unlike_btn_text), true)) {
                // Card Already Liked
                cardsViewModel.requestForUnLikeCard(cardsList.get(position).bookCardId)
            } else {
                // Card Not Liked
                AnalyticsUtils.logCardLikeEvent(application, false, cardsList.get(position), bookCateogryName, bookSummaryType, position, cardsList.size)
            }
        }

    }

    /**
     * Refreshes the counter, the rewind icon and the like state for the card that is now on top.
     */
    override fun onCardAppeared(view: View?, position: Int) {
        checkCardIsLiked(position)
    }

    fun updateCardsCountText(position: Int) {
        // The format gets the 1-based position and cardsCount, for example 4 and 10.
        findViewById<TextView>(R.id.numberOfCardsCount).text = String.format(resources.getString(R.string.count_of_liked_cards_format_text), position, cardsCount)
    }

    private fun checkCardIsLiked(position: Int) {
        // The first card has nothing before it to rewind to, so the rewind icon shows as disabled
        // and the counter reads 1.
        if (position <= 0) {
            updateCardsCountText(1)
            findViewById<AppCompatImageView>(R.id.reloadButton).setImageResource(R.drawable.card_rewind_disabled)
        } else {
            findViewById<AppCompatImageView>(R.id.reloadButton).setImageResource(R.drawable.card_rewind)
            updateCardsCountText(position.inc())
        }
        // A liked card gets the liked icon and a dismiss button tagged "unlike", which both
        // dismiss paths read to send an unlike instead of logging a skip.
        if (userPrefsHelper.isLikedCard(cardsList.get(position).bookId, cardsList.get(position).bookCardId)) {
            findViewById<AppCompatImageView>(R.id.likeButton).setImageResource(R.drawable.card_liked)
            findViewById<AppCompatImageView>(R.id.dismissCardBtn).setImageResource(R.drawable.card_unlike)
            findViewById<ImageView>(R.id.likeButton).tag = "like"
            findViewById<ImageView>(R.id.dismissCardBtn).tag = "unlike"
        } else {
            findViewById<ImageView>(R.id.likeButton).tag = "like"
            findViewById<ImageView>(R.id.dismissCardBtn).tag = "skip"
            findViewById<AppCompatImageView>(R.id.likeButton).setImageResource(R.drawable.card_like)
            findViewById<AppCompatImageView>(R.id.dismissCardBtn).setImageResource(R.drawable.card_dismiss)
        }
    }

    override fun onCardRewound() {

    }

    override fun onCardCanceled() {

    }

    override fun onCardDisappeared(view: View?, position: Int) {

    }

    private var currentLevel = 0
    lateinit var animationDrawable: Drawable
    lateinit var animator: TimeAnimator
    /**
     * Runs on each animation frame and raises the fill level by 60, so filling to 10000 takes
     * about 167 frames. The level is set before it is raised, so the first frame draws an empty
     * fill.
     */
    private val timerListener: TimeAnimator.TimeListener = object : TimeAnimator.TimeListener {
        override fun onTimeUpdate(animation: TimeAnimator, totalTime: Long, deltaTime: Long) {
            animationDrawable.level = currentLevel
            currentLevel += 60
        }
    }

    /**
     * Rebuilds the visible layout on each connection change. When online, it shows the next-book
     * screen if every card has been swiped, otherwise the stack, and fetches cards when none are
     * loaded. When offline, it shows only the no-network layout.
     */
    private val networkObserver = Observer<Boolean> { isConnected ->
        this@CardsViewActivity.isConnected = isConnected
        if (isConnected) {
            if (manager.topPosition == cardsCount) {
                findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.VISIBLE
                showButtonAnimation()
            } else {
                findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                if (cardsList.isEmpty()) {
                    cardsViewModel.getBookCardsData(selectedBookId, getString(R.string.all))
                }
            }
            findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
            if (findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
            findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE

            findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val title = if (getIntent().getStringExtra("title") != null) getIntent().getStringExtra("title")!! else ""
        // A screen opened from a share source with nothing beneath it in the task goes to
        // BottomNavigationActivity instead of simply closing.
        if (isTaskRoot && title.isNotEmpty() && title == GAConstants.Property.FROM_SHARE_SOURCE) {
            val intent = Intent(this, BottomNavigationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
