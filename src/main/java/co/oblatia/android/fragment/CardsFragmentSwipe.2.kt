/*
 * Shows a swipeable stack of cards and reacts to results that CardsViewModel publishes through
 * LiveData observers. Several observers chain requests: a profile success asks for liked cards, a
 * book success asks for book cards, and a filter success asks for standalone cards. Each result
 * sets cardsList and cardsFliterList, which are shared across the class. While userFirstVisit is
 * true the cards go to setAllCardsAdapterString; after that they go through checkListDataPresent
 * with the saved filter ids for bookCateogryName. When a response is null or fails, cached liked
 * cards from UserAccountPrefsHelper can stand in. A timer listener keeps a seconds label current
 * and fires one automatic like when the timer reaches ten seconds.
 */
package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.adapter.CardShareClickListener
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.LikedCardsBooksList
import co.oblatia.android.model.Profile
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackLayoutManager
import com.yuyakaido.android.cardstackview.CardStackListener
import java.util.ArrayList

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {

    private var animator: TimeAnimator? = null
    /**
     * Cleared whenever the timer reads under ten seconds, so at most one automatic like happens
     * each time the timer passes ten seconds.
     */
    private var tenSecondAutoLikeDone = false
    private lateinit var fragmentRootView: View
    private var isConnected: Boolean = false
    private lateinit var userPrefsHelper : UserAccountPrefsHelper
    private val TO_CHECK_ISLOGIN_SUCCESS = 101
    private lateinit var cardsViewModel: CardsViewModel
    private var fromShareSource = ""
    private var lastDebugTimeStamp = -1L
    private val MULTI_TAP_INTERVAL = 1000
    /**
     * Filter categories from the latest response's analyticsmetaList; each liked or recommended
     * result replaces them.
     */
    private var cardsFliterList: List<CardsFilterCategoryItem> = emptyList<CardsFilterCategoryItem>()
    private val NO_RECOMMENDATION_IMAGE_RES_NAME = "cards_recommendation_over"

    /**
     * Cards from the latest network response, or from the cached liked data in prefs when a
     * response is null or fails; the filtering paths read it again later.
     */
    var cardsList: List<CardsItem> = ArrayList()

    /**
     * Created on first access, so fragmentRootView must already be assigned by then. It passes
     * this fragment as the CardStackListener, so swipe callbacks come back here.
     */
    private val manager by lazy { CardStackLayoutManager(fragmentRootView.context, this) }

    private val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_image"
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    private val CARD_ALERT_ICON = "card_alert_icon"
    private var selectedBookObjId = ""
    private var intentSource = ""
    private var currentSelectedToggleBookPreview = "Oblatia"
    private var currentSelectedToggleRecommendation = "Trending"
    private var bookSummaryType: String = ""
    private var bookCateogryName: String = ""
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED = 1
    /**
     * Chooses how results are shown: while true they go to setAllCardsAdapterString, otherwise
     * through the filter for bookCateogryName.
     */
    private var userFirstVisit = true
    private var cardActionUnLikeList: List<CardsItem> = ArrayList()
    private var cardActionLikeList: List<CardsItem> = ArrayList()
    private val cardListMetrics: List<CardMetrics> = ArrayList()

    private var cardsSpinnerArrayStandAlone = ArrayList<String>()
    private var cardsSpinnerArrayBookPreview = ArrayList<String>()

    /**
     * Liked items from livedataLikedCardObserver; isLikedCard reads this list to decide the liked
     * state of a card.
     */
    private var livedatalikedCardsBooksList : List<BookCardsItem> = ArrayList()
    private var appliedFilterIds : String = ""


    /**
     * A true value clears the liked state through likeACardIconDoubleClick(false) before
     * confirming; a false or null value only shows the error toast.
     */
    private val localLikedDeleteObserver = Observer<Boolean?>{
        if (it == true){
            likeACardIconDoubleClick(false)
            toast(fragmentRootView.context,"Likes removed!")
        }else{
            toast(fragmentRootView.context,"Opps! Something went wrong")
        }
    }

    /**
     * For each returned value, bookPreviewId runs and then resetDebugToggleDeatails runs with a
     * key that depends on the toggles: the case-sensitive value "recommended" maps the preview
     * toggle to BOOK_PREVIEWS or UGC_SELF, and any other value uses selectedBookObjId. A preview
     * toggle that matches neither constant resets nothing.
     */
    private val metricListResponseObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                it.value.forEach { value ->
                    bookPreviewId(value)
                    if (currentSelectedToggleRecommendation == "recommended") {
                        when (currentSelectedToggleBookPreview) {
                            AppConstants.FROM_BOOK_TOGGLE_PREVIEW -> {
                                resetDebugToggleDeatails(AppConstants.BOOK_PREVIEWS)
                            }
                            AppConstants.FROM_BOOK_TOGGLE_UGC -> {
                                resetDebugToggleDeatails(AppConstants.UGC_SELF)
                            }
                        }
                    } else {
                        resetDebugToggleDeatails(selectedBookObjId)
                    }

                }
            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-MetricListResponse"), it.error)
            }
        }
    }

    /**
     * Only a true value refreshes the like, follower and following counters, and only when stats
     * are cached in prefs.
     */
    private val updateUserStatsObserver = Observer<Boolean?>{
        if (it == true){
            val localStats = userPrefsHelper.getUserStatsDataInPref()
            if (localStats != null){
                fragmentRootView.findViewById<TextView>(R.id.cards_like_counter).text = userPrefsHelper.getUserStatsDataInPref()?.likes.toString()
                fragmentRootView.findViewById<TextView>(R.id.followers_text).text = userPrefsHelper.getUserStatsDataInPref()?.followers.toString()
                fragmentRootView.findViewById<TextView>(R.id.following_text).text = userPrefsHelper.getUserStatsDataInPref()?.follows.toString()
            }
        }
    }

    private val networkObserver = Observer<Boolean?>{
    }

    /**
     * Handles the liked-cards response and also refreshes the spinner tags that come from the same
     * payload.
     */
    private val likedCardsObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                val streamContent = it.value
                    if (streamContent != null) {
                        setLoader(false)
                        cardsList = streamContent.result
                        cardsFliterList = streamContent.analyticsmetaList
                        val cardsListfinal = ArrayList<CardsItem>()

                        // The spinner list is cleared before it is refilled, so tags from an
                        // earlier response do not pile up.
                        cardsSpinnerArrayStandAlone.clear()
                        cardsSpinnerArrayStandAlone.addAll(mappingcardsSpinnerArray(streamContent))

                        if (userFirstVisit){
                            setAllCardsAdapterString(cardsListfinal)
                        }else{
                            var isDataPresent = checkListDataPresent(cardsList,userPrefsHelper.getFilterIds(bookCateogryName))
                            // Falls back to the full list only for the LIKED category. In another
                            // category, a filter that matches nothing leaves the adapter empty.
                            if (isDataPresent.size == 0 && bookCateogryName.equals(AppConstants.LIKED)){
                                isDataPresent = cardsList as ArrayList<CardsItem>
                            }
                            setAllCardsAdapter(isDataPresent)
                        }

                    } else {
                        // When the value is null, the cached liked data is used, but only if it
                        // holds at least one card. Unlike the success path, an empty filter result
                        // falls back to all cards in every category.
                        toast(
                            fragmentRootView.context,
                            "Response was unsuccessful. Please try again!"
                        )
                        val likedCardsDataInPref = userPrefsHelper.getLikedCardsDataInPref()
                        if (likedCardsDataInPref?.result != null && likedCardsDataInPref.result.isNotEmpty()) {
                            cardsList = likedCardsDataInPref.result
                            cardsFliterList = likedCardsDataInPref.analyticsmetaList
                            val cardsListfinal = ArrayList<CardsItem>()

                            if (userFirstVisit){
                                setAllCardsAdapterString(cardsListfinal)
                            }else{
                                var isDataPresent = checkListDataPresent(cardsList,userPrefsHelper.getFilterIds(bookCateogryName))
                                if (isDataPresent.size == 0){
                                    isDataPresent = cardsList as ArrayList<CardsItem>
                                }
                                setAllCardsAdapter(isDataPresent)
                            }
                        }
                    }

            }
            is IRNetworkResult.Error -> {
                // The error path also uses the cached data, but it has no fallback, so a filter
                // that matches nothing shows an empty stack.
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-likedCardsObserver"), it.error)
                val likedCardsDataInPref = userPrefsHelper.getLikedCardsDataInPref()
                if (likedCardsDataInPref?.result != null && likedCardsDataInPref.result.isNotEmpty()) {
                    cardsList = likedCardsDataInPref.result
                    cardsFliterList = likedCardsDataInPref.analyticsmetaList
                    val cardsListfinal = ArrayList<CardsItem>()
                    if (userFirstVisit){
                        setAllCardsAdapterString(cardsListfinal)
                    }else{
                        setAllCardsAdapter(checkListDataPresent(cardsList,userPrefsHelper.getFilterIds(bookCateogryName)))
                    }
                }
            }
        }
    }

    private val recommendedUsersResponseObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {

            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-NetworkObserver"), it.error)
            }
        }
    }

    /**
     * Compares the tapped profile's login id with the signed-in user's. A match opens
     * BottomNavigationActivity; any other id opens ThirdPartyProfileActivity with that login id
     * and name as extras. Both use FLAG_ACTIVITY_NEW_TASK and do nothing while the fragment has no
     * context.
     */
    private val profileClickListener = object : ProfileListAdapter.ProfileClickListener {

        override fun searchProfileClickListener(profileData: List<UserProfileResult>, index: Int) {
            if (profileData[index].userprofile.login_id == userPrefsHelper.getLoginId()) {
                context?.let {
                    Intent(it, BottomNavigationActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            } else {
                context?.let {
                    Intent(it, ThirdPartyProfileActivity::class.java).apply {
                        putExtra(AppConstants.LOGIN_ID_INTENT_FLAG, profileData[index].userprofile.login_id)
                        putExtra(AppConstants.USER_NAME_FIRST, profileData[index].userprofile.name.toString())
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            }
        }

        // Needs both a connection and a non-empty account email. It then requests the follow,
        // forces the following endpoint, re-enables the following row and filter icon, and counts
        // the follow locally.
        override fun followClickListener(profile: UserProfileResult, position: Int) {
            if (isConnected()) {
                if (userPrefsHelper.getEmailFromAccount().isNotEmpty()) {
                    cardsViewModel.followOtherUser(profile.userprofile.login_id)
                    setShouldForceFollowingEndPoint(true)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).setBackgroundResource(R.drawable.free_book_share_bg)
                    fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).isEnabled = true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = true
                    fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 1.0f
                    // If nothing is cached, a fresh Stats() is used. A null follows count is
                    // treated as 0, so the first follow stores 1 and a cached count of 4 becomes
                    // 5.
                    val userStats = userPrefsHelper.getUserStatsDataInPref() ?: Stats()
                    val defaultStats = Stats("", 0L, 0L, 0L)
                    userStats.follows = (userStats.follows ?: 0L) + 1
                    userPrefsHelper.updateUserStatsDataInPrefs(userStats)
                } else {
                    toast(fragmentRootView.context, "Please do login to follow!...")
                }
            } else {
                toast(
                    fragmentRootView.context,
                    resources.getString(R.string.no_internet_taost_message)
                )
            }
        }
    }

    /**
     * A null value or a null analyticsmetaList throws at the non-null assertions. An empty result
     * switches the background to the no-recommendation image before addCardsItemToCardsList runs.
     */
    private val recommendedCardsResponseObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                val streamContent = it.value
                cardsList = streamContent!!.result
                cardsFliterList = streamContent.analyticsmetaList!!
                val cardsListfinal = ArrayList<CardsItem>()
                if (cardsList.isNullOrEmpty()) {
                    setCardsOverBackgroundImage(NO_RECOMMENDATION_IMAGE_RES_NAME)
                    cardsList
                } else {
                    cardsList as ArrayList<CardsItem>
                }
                addCardsItemToCardsList(cardsListfinal)
            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-RecommendedCardsResponse"), it.error)
                // The error path only logs and asks the user to reopen the book; the current stack
                // stays as it is.
                toast(fragmentRootView.context, "Book has got updates. Please open book again!")
            }
        }
    }

    private val bookResponseObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                // INVISIBLE hides the stack but keeps its layout space, unlike GONE.
                fragmentRootView.findViewById<View>(R.id.cardsStackView).setVisibility(View.INVISIBLE)
            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-bookResponseObserver"), it.error)
            }
        }
    }

    private val bookResponseDeatilObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-bookResponseDeatilObserver"), it.error)
            }
        }
    }

    /**
     * A successful filter update triggers a new standalone cards request.
     */
    private val cardsFilterResponse = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                cardsViewModel.allCardStandaloneCall()

            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-cardsFilterResponse"), it.error)
            }
        }
    }

    /**
     * On error, the stack is rebuilt from the cards already held, and all of cardsList is shown
     * when the filter matches nothing.
     */
    private val bookCardsObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                cardsViewModel.allBookCardsCall()
            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-bookCardsObserver"), it.error)
                if (userFirstVisit){
                    setAllCardsAdapterString(emptyList())
                }else{
                    var isDataPresent = checkListDataPresent(cardsList,userPrefsHelper.getFilterIds(bookCateogryName))
                    if (isDataPresent.size == 0){
                        isDataPresent = cardsList as ArrayList<CardsItem>
                    }
                    setAllCardsAdapter(isDataPresent)
                }
            }
        }
    }

    /**
     * A profile success leads to the liked-cards request. A failure renders from the current
     * cardsList, the same way as bookCardsObserver.
     */
    private val userProfileObserver = Observer<IRNetworkResult?> {
        when (it) {
            is IRNetworkResult.Success -> {
                cardsViewModel.allLikedCall()
            }
            is IRNetworkResult.Error -> {
                AnalyticsUtils.logCrashlytics(this.javaClass.simpleName.plus("-userProfileObserver"), it.error)
                if (userFirstVisit){
                    setAllCardsAdapterString(emptyList())
                }else{
                    var isDataPresent = checkListDataPresent(cardsList,userPrefsHelper.getFilterIds(bookCateogryName))
                    if (isDataPresent.size == 0){
                        isDataPresent = cardsList as ArrayList<CardsItem>
                    }
                    setAllCardsAdapter(isDataPresent)
                }
            }
        }
    }



    /**
     * After a sign-in that starts from the following action, the adapter is reset with an empty
     * list; a false or null value does nothing.
     */
    private val signInFromCardsFollowing = Observer<Boolean?> {

        if (it == true) {
            setAllCardsAdapterString(emptyList())
        }
    }

    private val signInFromCardsSwipeLike = Observer<Boolean?> {
    }



    private val cardShareClickListener = object : CardShareClickListener {
        override fun onBookTitleClicked(cardItem: CardsItem) {
            AnalyticsUtils.logTitleClickEvent(fragmentRootView.context, cardItem)
            val bookTitle = cardItem.title
            // Only the standalone navigation tab uses the card's own book id; every other intent
            // source uses selectedBookObjId. The chosen book is stored in SessionManagerHelper
            // before BookOverViewActivity starts, rather than passed as an intent extra.
            val bookObjectId = if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                cardItem.bookObjectId
            } else {
                if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)){
                    selectedBookObjId
                }else{
                    selectedBookObjId
                }
            }
            SessionManagerHelper.getInstance().setIntentExtraBookObj(BooksItem(title = bookTitle, bookObjectId = bookObjectId))
            context?.let {
                Intent(it, BookOverViewActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(this, null)
                }
            }
        }

        // Logs the author click, then opens BottomNavigationActivity without extras.
        override fun onAuthorNameClicked(cardItem: CardsItem) {
            AnalyticsUtils.logAuthorClickEvent(fragmentRootView.context, cardItem.authorName)

            context?.let {
                Intent(it, BottomNavigationActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    it.startActivity(this, null)
                }
            }
        }

        // The strip is shown and tinted white first, then re-tinted by a case-insensitive match:
        // "Popular" gives green, "encoder" gray, "surprise" cyan, and any other type black.
        override fun onUpdateDebugViewStrip(recommendedType: String) {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.WHITE)

            if (recommendedType.equals("popular",true)){
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.GREEN)

            }else if (recommendedType.equals("encoder",true)){
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.GRAY)

            }else if (recommendedType.equals("surprise",true)){
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.CYAN)

            }else{
                fragmentRootView.findViewById<AppCompatTextView>(R.id.debug_line).backgroundTintList = ColorStateList.valueOf(Color.BLACK)
            }

        }

        override fun onProfileClicked(profile: Profile) {
            // Same own-profile check as searchProfileClickListener, but the login id is converted
            // to Long before comparing.
            if (profile.loginId.toLong() == userPrefsHelper.getLoginId()) {
                context?.let {
                    Intent(it, BottomNavigationActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            } else {
                context?.let {
                    Intent(it, ThirdPartyProfileActivity::class.java).apply {
                        putExtra(AppConstants.LOGIN_ID_INTENT_FLAG, profile.loginId)
                        putExtra(AppConstants.USER_NAME_FIRST, profile.name)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(this, null)
                    }
                }
            }
        }

        // Both arguments are ignored; every call marks the current card through
        // likeACardIconDoubleClick(true).
        override fun likedThisCard(cardId: Long, likedPosition: Long) {
            likeACardIconDoubleClick(true)
        }

        override fun isLikedCardValue(cardId: Long, likedPosition: Long): Boolean {
            return isLikedCard(cardId, likedPosition)
        }
    }

    /**
     * TimeAnimator reports totalTime in milliseconds and seconds truncates it, so 9999 ms shows 9
     * and 10000 ms shows 10. This listener runs on every animation frame, so a flag keeps the
     * seconds == 10 block to its first frame until the timer starts below ten seconds again.
     */
    private val timerListener = TimeAnimator.TimeListener { animation, totalTime, deltaTime ->

        val seconds = (totalTime / 1000).toInt()
        if (seconds < 10){
            tenSecondAutoLikeDone = false
        }
        if (seconds == 10 && !tenSecondAutoLikeDone){
            tenSecondAutoLikeDone = true
            // The automatic like is skipped when the last swipe action is "buttonAction" or the
            // selected item index is "bc". Otherwise likeCardItem runs and the card percentage is
            // updated for verticalIndex.
            if (AppConstants.cardSwipedAction != "buttonAction"){
                if (!indexOfSelectedCardItem.equals("bc")){
                    likeCardItem("")
                    cardsViewModel.updateCardPercentage(verticalIndex)
                }
            }
        }
        var cardTime =""
        when (seconds) {
            in 0..9 -> {
                // The label is written only while the fragment has a context; otherwise cardTime
                // stays empty and an empty string is logged.
                context?.let {
                    cardTime = "00:0$seconds"
                    fragmentRootView.findViewById<TextView>(R.id.cardTimerSec).text = "00:0$seconds"
                }
            }
            in 10..60 -> {
                context?.let {
                    cardTime = "00:$seconds"
                    fragmentRootView.findViewById<TextView>(R.id.cardTimerSec).text = "00:$seconds"
                }
            }
            in 60..61 -> {
                context?.let {
                    cardTime = "01:00"
                    fragmentRootView.findViewById<TextView>(R.id.cardTimerSec).text = "01:00"
                }
            }
        }
        Log.i(tag,cardTime)
    }

    private val cardsCommentCountObserver = Observer<Boolean?> {
        // Only failures are logged; a true value changes nothing.
        if (it != true){
            Log.i(tag,"Opps! Something went wrong while getting comment count")
        }
    }

    /**
     * Stores the liked items for isLikedCard. After the first visit, an empty liked list filters
     * with an empty id string instead of the saved filter ids for bookCateogryName.
     */
    private val livedataLikedCardObserver = Observer<List<BookCardsItem>> {
        livedatalikedCardsBooksList = it
        if (userFirstVisit){
            setAllCardsAdapterString(emptyList())
        }else{
            val isDataPresent = if (livedatalikedCardsBooksList.size == 0){
                checkListDataPresent(cardsList,"")
            }else{
                checkListDataPresent(cardsList,userPrefsHelper.getFilterIds(bookCateogryName))
            }
            setAllCardsAdapter(isDataPresent)
        }
    }

    /**
     * Keeps each analytics meta item's tag, in response order, for the spinner.
     */
    private fun mappingcardsSpinnerArray(likedCardsBooksList: LikedCardsBooksList): MutableList<String> {
        return likedCardsBooksList.analyticsmetaList.map { itemTag ->
            itemTag.tag
        }.toMutableList()
    }

    /**
     * A card whose id equals cardsOTDPosition counts as liked whenever any liked item exists. Any
     * other card is liked only if a liked item's id equals likedPosition, so ids [4, 9] with
     * likedPosition 9 give true. A null or empty login token always returns false, whatever the
     * lists hold.
     */
    fun isLikedCard(cardId: Long, likedPosition: Long): Boolean {

        var isLiked = false

        isLiked = when (cardId) {
            cardsOTDPosition -> {
                if (livedatalikedCardsBooksList.size>0){
                    true
                }else{
                    false
                }
            }
            else -> {
                livedatalikedCardsBooksList.any { pos ->
                    pos.id == likedPosition
                }
            }
        }

        if (userPrefsHelper.getLoginToken().isNullOrEmpty()){
            return false
        }
        return isLiked
    }


    companion object {
        /**
         * Creates the fragment with an empty arguments Bundle, so it takes no launch parameters.
         */
        fun newInstance(): CardsFragmentSwipe {
            return CardsFragmentSwipe().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }
}
