/*
 * Shows and posts comments for one card: the card id comes in the launching intent, and every
 * load, post and like goes through CommentsViewModel, whose LiveData results drive the observers
 * declared below. Loading starts in networkObserver, not in onCreate: each time connectivity is
 * reported as available, it marks the list as requesting and fetches all comments. When the screen
 * is opened from a notification, it also fetches the card itself, because the card object is not
 * passed in that case. A successful post clears the input and triggers a new fetch, which replaces
 * the stored list that the like and unlike handlers index by adapter position. intentCard can stay
 * uninitialised until that card arrives, so every analytics call checks it first.
 */
package co.oblatia.android.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.UserCommentsAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsCommentsModelClass
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.CommentsModelsClass
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommentsViewModel
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Screen listing a card's comments; it also acts as the adapter's listener for like, unlike and
 * profile taps.
 */
class CommentsActivity : AppCompatActivity(),UserCommentsAdapter.OnCommentsLikedUnliked {

    lateinit var userCommentsAdapter: UserCommentsAdapter
    lateinit var commentsViewModel:CommentsViewModel
    lateinit var cardsViewModel:CardsViewModel
    /**
     * Holds the latest value reported by networkObserver.
     */
    var isConnected = false
    /**
     * Word count of the last comment the user tried to post, set in the post click handler.
     */
    var wordLength: Int=0
    /**
     * Size of the last non-empty comment list loaded; an empty result leaves it unchanged.
     */
    var commentsCount: Int=0
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Copy of the list last given to the adapter, so a like callback's position refers to the same
     * entry here.
     */
    private var commentsModelClass: List<CommentsModelsClass> = emptyList()
    /**
     * Set from the intent on a normal launch, or by cardNotificationObserver when opened from a
     * notification; read only after an isInitialized check.
     */
    private lateinit var intentCard: CardsItem
    private lateinit var intentCardId: String
    /**
     * Holds the error dialog so a second error does not open a second dialog while one is showing.
     */
    private var loadingDialog: AlertDialog? = null
    private var isFromNotification: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        userCommentsAdapter= UserCommentsAdapter(emptyList(),this)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)
        commentsViewModel = ViewModelProvider(this)[CommentsViewModel::class.java]
        cardsViewModel = ViewModelProvider(this)[CardsViewModel::class.java]

        // The card id extra must be present as a String; if it is missing, the !! throws and the
        // screen fails to start.
        intentCardId = (intent.getSerializableExtra("last_viewed_card_id") as? String)!!
        // The cast to Boolean throws if this extra is absent, so every launch has to supply it.
        isFromNotification = intent.getSerializableExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION) as Boolean
        if(!isFromNotification)
            // In the notification path no card object is passed, and the card is loaded later by
            // id.
            intentCard = (intent.getSerializableExtra("last_viewed_card") as? CardsItem)!!

        // Observers are registered before any request is made, so no result is missed;
        // networkObserver is the one that starts the first fetch.
        cardsViewModel.cardNotificationData.observe(this, cardNotificationObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)
        commentsViewModel.createCommentResponse.observe(this, createCommentResponseObserver)
        commentsViewModel.getCommentsListResponse.observe(this, getCommentsListResponseObserver)
        commentsViewModel.likeUnLikeCommentResponse.observe(this,likeUnLikeCommentResponse)

        findViewById<RecyclerView>(R.id.recycler_comments).apply {
            adapter=userCommentsAdapter
            layoutManager=LinearLayoutManager(this@CommentsActivity, RecyclerView.VERTICAL, false)
        }
        val userInfo = userPrefsHelper.profileDataInPref
        // The picture is loaded only when stored profile data exists and its picture value is
        // non-empty; otherwise the layout's default image stays.
        if (userInfo != null && AppUtils.isNull(userInfo.profile_picture).isNotEmpty()){
            GlideApp.with(this@CommentsActivity)
                .load(userInfo.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(findViewById<CircleImageView>(R.id.userProfilePic))
        }
        setOnCLick()

    }

    private fun setOnCLick() {
       findViewById<AppCompatImageView>(R.id.iconBack).setOnClickListener{
           finish()
       }
        findViewById<TextView>(R.id.postText).setOnClickListener {
            // Only a completely empty field is rejected here; text made only of spaces counts as
            // zero words below and is sent.
            if (findViewById<AppCompatEditText>(R.id.textTypeComment).text.toString().isEmpty()) {
                Toast.makeText(
                    this,
                    "Please Type Your Comment",
                    Toast.LENGTH_SHORT
                ).show()
            }else{
                wordLength = countWords(findViewById<AppCompatEditText>(R.id.textTypeComment).text.toString())
                // Text of 50 or more words is refused, so the longest comment accepted has 49
                // words.
                if(wordLength >= 50){
                    Toast.makeText(
                        this,
                        " Words Shall Not Be More Than 50 ",
                        Toast.LENGTH_LONG
                    ).show()
                }else {
                    // The result arrives in createCommentResponseObserver, which clears the field
                    // and reloads the list.
                    commentsViewModel.createCommentsResponse(
                        intentCardId,
                        findViewById<AppCompatEditText>(R.id.textTypeComment).text.toString()
                    )
                    // In the notification path the card may not have loaded yet, and then the
                    // analytics event is skipped.
                    if (::intentCard.isInitialized)
                        AnalyticsUtils.postAndDeleteComment(this, intentCardId,
                            "Comment Posted",intentCard,
                            UserAccountPrefsHelper.getInstance(this).loginId)
                }
            }

        }
    }

    /**
     * Handles [CardsViewModel.cardNotificationData] updates: stores the loaded card, or shows an error
     * when the card is not found.
     * */
    private val cardNotificationObserver = androidx.lifecycle.Observer<IRNetworkResult>{
        when(it){
            IRNetworkResult.Requesting ->
                {
                }
            is IRNetworkResult.Success -> {
                if(it.response.code() == 200)
                {
                    // The card is kept so later analytics calls can include it.
                    intentCard = it.response.body() as CardsItem
                }else{
                    if(it.response.code() == NetworkConstants.NO_CARD_FOUND_ERROR_CODE){
                        AppUtils.getErrorMessageFromResponse(it.response)
                        findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.cardText).setTextSize(20F)
                        showErrorDialog("Card not found")
                    }
                }
            }

            is IRNetworkResult.Failure ->
                {}
        }
    }

    /**
     * Handles [CommentsViewModel.createCommentResponse] updates: clears the input and reloads the comments.
     * */
    private val createCommentResponseObserver = androidx.lifecycle.Observer<IRNetworkResult>{
        when(it){
            IRNetworkResult.Requesting ->
            {
            }
            is IRNetworkResult.Success -> {
                // Hides any empty-state message left by an earlier load, since the card now has at
                // least one comment.
                findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
                findViewById<AppCompatEditText>(R.id.textTypeComment).setText("")
                // Reloads the whole list instead of inserting the new comment locally, so the
                // count and order come from the server.
                commentsViewModel.getAllCommentsResponse(intentCardId)
            }

            is IRNetworkResult.Failure ->
            {
            }
        }
    }

    /**
     * Handles [CommentsViewModel.getCommentsListResponse] updates: shows the loader, the comments
     * or an empty / error state.
     * */
    private val getCommentsListResponseObserver = androidx.lifecycle.Observer<IRNetworkResult>{
        when(it){
            IRNetworkResult.Requesting ->
            {
                // Requesting shows the loader image without its text message and hides the list
                // until a result arrives.
                findViewById<View>(R.id.commentsLoadingView).visibility = View.VISIBLE
                findViewById<View>(R.id.commentsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage).visibility = View.VISIBLE
                AppUtils.updateLoaderImage(this, findViewById<View>(R.id.commentsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
                findViewById<View>(R.id.commentsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.relative_comments).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                findViewById<View>(R.id.commentsLoadingView).visibility = View.GONE
                findViewById<View>(R.id.commentsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage).visibility = View.GONE
                findViewById<View>(R.id.commentsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.relative_comments).visibility = View.VISIBLE
                // Only a 200 response fills the list; the two not-found codes below show a dialog,
                // and other codes only switch the loader off.
                if (it.response.code() == 200) {
                    if(it.response.body() != null) {
                        val ccmc = it.response.body() as CardsCommentsModelClass
                        if (ccmc.commentsModelsClass.isNotEmpty()) {
                            commentsCount = ccmc.commentsModelsClass.size
                            // Publishes the new count through the shared session helper, and the
                            // true value signals that the count changed.
                            SessionManagerHelper.getInstance().cardsCommentsCountMutableData.value = true
                            SessionManagerHelper.getInstance().cardsCommentsCount = commentsCount
                            commentsModelClass = emptyList()
                            // Stored together with the adapter update so later like callbacks
                            // index into the same list the adapter shows.
                            commentsModelClass = ccmc.commentsModelsClass
                            userCommentsAdapter.updateAdapter(ccmc.commentsModelsClass)
                        }
                        else {
                            findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                            findViewById<AppCompatTextView>(R.id.cardText).setText(R.string.comments_oops_message)
                            findViewById<AppCompatTextView>(R.id.cardText).setTextSize(20F)
                        }
                    }else{
                        findViewById<AppCompatTextView>(R.id.cardText).setText(R.string.cards_oops_message)
                        findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                    }
                }else{
                    if(it.response.code() == NetworkConstants.NOT_FOUND_ERROR_CODE || it.response.code() == NetworkConstants.NO_CARD_FOUND_ERROR_CODE){
                        AppUtils.getErrorMessageFromResponse(it.response)
                        findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                        findViewById<AppCompatTextView>(R.id.cardText).setTextSize(20F)
                        showErrorDialog("Card not found")
                    }
                }

            }

            is IRNetworkResult.Failure ->
            {
            }
        }
    }

    /**
     * Handles [CommentsViewModel.likeUnLikeCommentResponse] updates; no UI change is needed.
     * */
    private val likeUnLikeCommentResponse =
        androidx.lifecycle.Observer<IRNetworkResult> {
            when (it) {
                IRNetworkResult.Requesting -> {}

                is IRNetworkResult.Success -> {}

                is IRNetworkResult.Failure -> {}
            }
    }

    /**
     * Handles [SessionManagerHelper.networkLiveData] updates: reloads the comments when connected,
     * otherwise shows the no-network layout.
     * */
    private val networkObserver = androidx.lifecycle.Observer<Boolean> {
        // Every true value reloads the comments, so regaining connectivity refreshes the list.
        isConnected = it
        if (it) {
            findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
            // Setting Requesting first makes the list observer show the loader before the call is
            // sent.
            commentsViewModel.getCommentsListResponse.value = IRNetworkResult.Requesting
            commentsViewModel.getAllCommentsResponse(intentCardId)
            if(isFromNotification)
                // The id must be numeric for toLong; the card is fetched only when it was not
                // passed in the intent.
                cardsViewModel.getCardNotificationData(intentCardId.toLong())
        }else{
            // Offline, the list is hidden and the no-network layout is shown until a true value
            // arrives.
            findViewById<RelativeLayout>(R.id.relative_comments).visibility = View.GONE
            findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Counts the whitespace-separated words of the trimmed text.
     * */
    private fun countWords(str: String): Int {
        // Moves start forward and end backward past characters at or below a space, the same rule
        // as String.trim, and then splits the rest on runs of whitespace. For example, "  good
        // card " trims to "good  card" and gives 2; all-blank text leaves an empty substring and
        // gives 0.
        var start = 0
        var end = str.length - 1
        var startFound = false
        while (start <= end) {
            val isBlank = (if (!startFound) str[start] else str[end]) <= ' '
            if (!startFound) {
                if (!isBlank) startFound = true else start++
            } else {
                if (!isBlank) break else end--
            }
        }
        val trimmed = str.substring(start, end + 1)
        return if (trimmed.isEmpty()) 0 else trimmed.split("\\s+".toRegex()).size
    }

    /**
     * The like or unlike request is sent, and the local entry and count shown are changed right
     * away without waiting for its response. For example, a comment with 3 likes is shown with 4
     * after a like and with 2 after an unlike.
     */
    override fun OnCommentsLikedUnliked(cmc: CommentsModelsClass?, position: Int, like: Boolean) {
        if(like)
        {
            commentsViewModel.likeComment(cmc?.id.toString())
            // position is assumed to index commentsModelClass, which holds the list last passed to
            // the adapter.
            commentsModelClass[position].selfLike =true
            userCommentsAdapter.addCreatedAdapter(commentsModelClass,position, commentsModelClass[position].likesCount + 1)
            if (::intentCard.isInitialized)
                AnalyticsUtils.likedAComment(this, "Comment Liked" ,cmc,intentCard,UserAccountPrefsHelper.getInstance(this).loginId)
        }
        else {
            commentsViewModel.unLikeComment(cmc?.id.toString())
            commentsModelClass[position].selfLike =false
            userCommentsAdapter.addCreatedAdapter(commentsModelClass, position, commentsModelClass[position].likesCount - 1)
            if (::intentCard.isInitialized)
                AnalyticsUtils.likedAComment(this, "Comment Unliked" ,cmc,intentCard,UserAccountPrefsHelper.getInstance(this).loginId)
        }
    }

    override fun OnProfileClicked(cmc: CommentsModelsClass?, commentedBy: String) {
        // Opens the commenter's profile by login id, with a flag telling that screen it was opened
        // from the card stack.
        val intent = Intent(this, ThirdPartyProfileActivity::class.java).apply {
            putExtra("profileLoginId",commentedBy)
            putExtra("isFromCardStack",true)
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A negative request code means no result is delivered back to this activity.
        startActivityForResult(intent, -1, null)
    }

    private fun showErrorDialog(message: String) {
        // If an error dialog is already showing, it stays and this message is dropped.
        if (loadingDialog != null && loadingDialog!!.isShowing) return
        // The dialog cannot be cancelled, so OK is the only way out; it triggers onBackPressed to
        // leave the screen.
        loadingDialog = AlertDialog.Builder(this).setMessage(message).setCancelable(false)
            .setPositiveButton(
                android.R.string.ok
            ) { dialog: DialogInterface, _: Int ->
                onBackPressed()
                dialog.dismiss()
            }.show()
    }
}
