/*
 * Shows another user's profile and lets the signed-in user follow or unfollow them. The profile's
 * login id comes from the launching intent: a card-stack id, a profile object passed in, or an id
 * taken from a notification's meta according to the notification type. Each time the shared
 * network LiveData reports a connection, the activity asks CommonProfileViewModel for the profile.
 * Its response observer fills the header, the counts and a four-tab ViewPager2 whose fragments
 * receive the profile through a Bundle. Follow and unfollow go through CardsViewModel, and their
 * observers update the button pair, the follower count, the locally stored follow total and
 * analytics. The followingBtn opens a bottom panel that holds the unfollow action and a
 * following-since date; a touch outside the panel's content closes it.
 */
package co.oblatia.android.profilecreation.thirdpartycreation.ui

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.text.util.Linkify
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.CommentsFragment
import co.oblatia.android.profilecreation.models.Notification
import co.oblatia.android.profilecreation.models.ThirdPartyFollow
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyCardFragment
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyInstareads
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyLists
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class ThirdPartyProfileActivity : AppCompatActivity() {
    /**
     * Read from the position extra in onCreate, and -1 when the extra is absent; onNewIntent
     * leaves it unchanged.
     */
    var profilePosition = -1
    /**
     * Despite the name, this holds the signed-in account's login id from prefs. It goes to
     * analytics and to the pager adapter as the second id, beside the viewed profile's login id.
     */
    var creatorId = 0L
    /**
     * Name of a raw resource that is looked up at runtime with getIdentifier for the server-down
     * SVG; the lookup returns 0 when no resource has that name.
     */
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    /**
     * Profile passed in through the profileData extra. Its login id comes before the
     * notification-derived id for fetching, following and unfollowing, but the card-stack id comes
     * before it.
     */
    var userProfileData: UserProfileResult? = null
    var notificationData: Notification? = null
    /**
     * Set only by a successful profile response. setUserData, the followingBtn click handler and
     * the page callback read it without an isInitialized check, so they need that load to have
     * happened first; the follow observers do check.
     */
    lateinit var profileDataPref: profileDataPref
    /**
     * Stats from the last profile response; the follow observer bases the new follower count on
     * it.
     */
    lateinit var stats: Stats
    /**
     * Panel content, inflated once in onCreate and kept as the only child of
     * profileBottomPanelView; the outside-touch test measures child 0, which is this view.
     */
    lateinit var followingBottomView: View
    /**
     * Last value from the network LiveData. Every click handler and onNewIntent check it before
     * making a request.
     */
    var isConnected: Boolean = false
    /**
     * Raw timestamp text for the following-since line; a timestamp from the loaded profile
     * overrides one taken from a follow response.
     */
    private var followingSinceTimeStamp: String = ""
    /**
     * Profile id when the screen is opened from the card stack, and zero otherwise; zero also
     * keeps the own-profile check in setUserData from matching.
     */
    var cardsStackProfileLoginId: Long = 0L
    /**
     * Selects which meta field of notificationData supplies the login id; it is empty when the
     * extra is absent.
     */
    var notificationType: String = ""
    var isFromCardStackView: Boolean = false
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    lateinit var cardsViewModel: CardsViewModel
    lateinit var context: Context
    /**
     * True when the signed-in user follows this profile. setUserData and the follow and unfollow
     * observers set it, and onResume reads it to restore the button pair.
     */
    var followingUser = false
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Count shown in tv_finished_books. onCreate observes it, and because it is public, code
     * holding this activity can post new values.
     */
    var finishedCount = MutableLiveData<Int>()

    companion object {
        // One slot shared by all instances. Each onCreate points it at that activity's handle
        // view, so a later instance replaces an earlier instance's reference.
        var textView: AppCompatTextView? = null
    }

    /**
     * Runs whenever the shared network LiveData changes. Because LiveData replays its latest value
     * to a newly active observer, it also runs on start once a value exists. Each true value
     * refetches the profile, so a reconnect reloads the page. A false value only shows the
     * no-network layout and leaves the current content in place.
     */
    val networkObserver = Observer<Boolean> { network ->
        isConnected = network
        if (isConnected) {
            if (isFromCardStackView) {
                // Card-stack mode uses the id parsed from the profileLoginId extra. Otherwise the
                // profile extra's id is used, then the notification id, which is 0 when neither
                // applies.
                commonProfileViewModel.getThirdPartyProfileData(cardsStackProfileLoginId)
            } else {
                commonProfileViewModel.getThirdPartyProfileData(
                    this.userProfileData?.userprofile?.login_id ?: notificationTypeLoginId()
                )
            }
        } else {
            findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Handles the unfollow call. Requesting does nothing. A 200 rolls back the follow state on
     * screen and in prefs. Any other code of 400 or more shows the response message as a toast,
     * and a transport failure toasts its error text.
     */
    private val unFollowUserObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
            }

            is IRNetworkResult.Success -> {
                when {
                    it.response.code() == 200 -> {
                        if (::stats.isInitialized)
                            // The new follower count comes from the displayed text, not from
                            // stats, and stops at zero: "6" becomes "5" and "0" stays "0". The
                            // text must parse as an Int for toInt to succeed.
                            findViewById<TextView>(R.id.tv_followersCount).text =
                                if (findViewById<TextView>(R.id.tv_followersCount).text.toString()
                                        .toInt() != 0
                                ) (findViewById<TextView>(R.id.tv_followersCount).text.toString()
                                    .toInt() - 1).toString() else "0"
                        // A successful unfollow also closes the panel that the unfollow came from.
                        hideBottomSheetPanel()
                        findViewById<AppCompatButton>(R.id.followingBtn).visibility = View.GONE
                        findViewById<AppCompatButton>(R.id.followBtn).visibility = View.VISIBLE
                        followingUser = false
                        Stats("", 0, 0, 0)
                        // The stored follow total drops by one. With prefs holding follows 3 it
                        // becomes 2. With no stored stats, a fresh Stats is used and the fallback
                        // of 1 yields 0, so a missing value gives 0 rather than -1.
                        val userStats = userPrefsHelper.userStatsDataInPref ?: Stats()
                        val followsCount = userPrefsHelper.userStatsDataInPref?.follows ?: 1L
                        userStats.follows = followsCount - 1
                        userPrefsHelper.updateUserStatsDataInPrefs(userStats)
                        if (::profileDataPref.isInitialized)
                        // Logged only when a profile has loaded, with the viewed profile's id and
                        // creatorId.
                        AnalyticsUtils.logCreatorFollowUnFollow(
                            this,
                            "creator unfollowed",
                            profileDataPref.login_id,
                            creatorId
                        )
                        // Tells observers of the shared updateUserStats LiveData that the
                        // signed-in user's stats changed.
                        SessionManagerHelper.getInstance().updateUserStats.value = true
                    }

                    it.response.code() >= 400 -> {
                        val msg = it.response.message()
                        toast(msg)
                    }

                    it.response.code() >= 500 -> {
                        val msg = it.response.message()
                        toast(msg)
                    }
                }
            }

            is IRNetworkResult.Failure -> {
                toast(it.errorMessage.toString())
            }
        }
    }

    /**
     * Handles the follow call. It mirrors the unfollow observer: it shows followingBtn instead of
     * followBtn, adds one to both counts and stores the timestamp of the new follow.
     */
    private val followotherUserObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {}

            is IRNetworkResult.Success -> {
                when {
                    it.response.code() == 200 -> {
                        if (::stats.isInitialized)
                            // The follower count is stats.followers plus one, taken from the
                            // loaded stats rather than the displayed text; with followers 5 it
                            // shows "6".
                            findViewById<TextView>(R.id.tv_followersCount).text =
                                stats.followers?.plus(1).toString()
                        // If the body is not a ThirdPartyFollow or has no follow, this stores the
                        // text "null", because toString on a null receiver returns that string.
                        followingSinceTimeStamp = (it.response.body() as? ThirdPartyFollow)?.follow?.timestamp.toString()
                        findViewById<AppCompatButton>(R.id.followingBtn).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.followBtn).visibility = View.GONE
                        followingUser = true
                        Stats("", 0, 0, 0)
                        // With stored follows 3 the total becomes 4; with no stored stats the
                        // fallback 0 gives 1.
                        val userStats = userPrefsHelper.userStatsDataInPref ?: Stats()
                        val followsCount = userPrefsHelper.userStatsDataInPref?.follows ?: 0L
                        userStats.follows = followsCount + 1
                        userPrefsHelper.updateUserStatsDataInPrefs(userStats)
                        SessionManagerHelper.getInstance().updateUserStats.value = true
                        if (::profileDataPref.isInitialized)
                        AnalyticsUtils.logCreatorFollowUnFollow(
                            this,
                            "creator followed",
                            profileDataPref.login_id,
                            creatorId
                        )
                    }

                    it.response.code() >= 400 -> {
                        val msg = it.response.message()
                        toast(msg)
                    }

                    it.response.code() >= 500 -> {
                        val msg = it.response.message()
                        toast(msg)
                    }
                }
            }

            is IRNetworkResult.Failure -> {
                toast(it.errorMessage.toString())
            }

        }
    }

    /**
     * Drives the loading, error and content layouts for the profile fetch. Requesting shows the
     * progress layout and hides the no-network, server-down and oops layouts, so a retry starts
     * from a clear screen.
     */
    private val userProfileObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Requesting -> {
                findViewById<FrameLayout>(R.id.progressBarLayout).visibility = View.VISIBLE
                findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.oopsLayout).visibility = View.GONE
            }

            is IRNetworkResult.Success -> {
                findViewById<FrameLayout>(R.id.progressBarLayout).visibility = View.GONE
                val profileResponse = it.response.body() as? UserProfileMain
                when {
                    it.response.code() == 200 -> {
                        profileResponse?.let {
                            it.userprofile?.let {
                                // The field must be assigned before setUserData runs, because
                                // setUserData reads the field for the timestamp rather than its
                                // parameter. The pager is also built from this field.
                                profileDataPref = it
                                setUserData(profileDataPref)
                                setViewPager(findViewById(R.id.viewpager))
                            }
                            it.stats?.let {
                                stats = it
                                // Counts are filled only when the body carries stats; otherwise
                                // the previous values stay.
                                setProfileStatsData()
                            }
                        }
                    }

                    // Client errors show the oops layout. A 200 whose body is not a
                    // UserProfileMain changes nothing except hiding the progress layout.
                    it.response.code() in 400..499 -> {
                        findViewById<LinearLayout>(R.id.oopsLayout).visibility = View.VISIBLE
                    }

                    it.response.code() >= 500 -> {
                        // Server errors load the server-down SVG from the raw resource found by
                        // name, pass the same id as both arguments of loadSvgImage, and show that
                        // layout.
                        val identifier: Int =
                            resources.getIdentifier(
                                SERVER_DOWN_IMAGE_RES_NAME,
                                "raw",
                                this.packageName
                            )
                        findViewById<LinearLayout>(R.id.serverDownLayout).findViewById<IRAppImageView>(
                            R.id.serverDownImage
                        )
                            .loadSvgImage(identifier, identifier)
                        findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.VISIBLE
                    }
                }
            }

            is IRNetworkResult.Failure -> {
                // A transport failure shows the same server-down layout and also an alert with the
                // error message, or with the generic oops text when the message is null.
                findViewById<FrameLayout>(R.id.progressBarLayout).visibility = View.GONE
                val identifier: Int =
                    resources.getIdentifier(
                        SERVER_DOWN_IMAGE_RES_NAME,
                        "raw",
                        this.packageName
                    )
                findViewById<LinearLayout>(R.id.serverDownLayout).findViewById<IRAppImageView>(R.id.serverDownImage)
                    .loadSvgImage(identifier, identifier)
                findViewById<LinearLayout>(R.id.serverDownLayout).visibility = View.VISIBLE
                AppUtils.getAlertDialog(
                    this@ThirdPartyProfileActivity,
                    it.errorMessage ?: resources.getString(R.string.oops_error_text)
                )
            }
        }
    }

    /**
     * Views and view models are set up first, and the intent extras are read before the observers
     * that use them are registered. None of those observers runs until the activity is started,
     * and by then userPrefsHelper and the panel are in place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_party_profile)
        // The settings and edit icons are hidden and the back icon is shown, because this screen
        // displays another user.
        findViewById<AppCompatImageView>(R.id.profileSettings).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.profileEdit).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.profile_back).visibility =
            View.VISIBLE
        context = this

        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        creatorId = UserAccountPrefsHelper.getInstance(this).getLoginId()

        notificationType = intent.getStringExtra("NotificationType") ?: ""
        // A missing extra, or one of another type, leaves these null, so the id falls through to
        // notificationTypeLoginId.
        userProfileData = intent.getSerializableExtra("profileData") as? UserProfileResult?
        notificationData = intent.getSerializableExtra("NotificationData") as? Notification
        profilePosition = intent.getIntExtra("position", -1)
        isFromCardStackView = intent.getBooleanExtra("isFromCardStack", false)
        // In card-stack mode, profileLoginId must hold a decimal number. An absent extra becomes
        // an empty string, and toLong then throws NumberFormatException.
        if (isFromCardStackView)
            cardsStackProfileLoginId =
                (intent.getStringExtra("profileLoginId").orEmpty()).toLong()
        // These observers are tied to this activity's lifecycle: they receive results only while
        // it is at least started and are removed on destroy.
        cardsViewModel.followOtherUser.observe(this, followotherUserObserver)
        cardsViewModel.unFollowOtherUser.observe(this, unFollowUserObserver)
        commonProfileViewModel.thirdPartyProfileResponse.observe(
            this,
            userProfileObserver
        )
        SessionManagerHelper.getInstance().networkLiveData.observe(
            this,
            networkObserver
        )
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied;
        // removeAllViews keeps this view as the panel's single child.
        followingBottomView =
            layoutInflater.inflate(R.layout.following_bottom_view, null)
        findViewById<LinearLayout>(R.id.profileBottomPanelView).removeAllViews()
        findViewById<LinearLayout>(R.id.profileBottomPanelView).addView(followingBottomView)
        setOnClicklisteners()
        // A touch outside the panel's content closes the panel
        findViewById<LinearLayout>(R.id.profileBottomPanelView).setOnTouchListener { _, event ->
            val bounds = Rect()
            // This runs only when the panel has content. The content's visible screen rectangle is
            // compared with the raw screen coordinates of the touch. Returning true consumes every
            // touch that reaches the container.
            if (findViewById<LinearLayout>(R.id.profileBottomPanelView).getChildAt(
                    0
                ) != null
            ) {
                findViewById<LinearLayout>(R.id.profileBottomPanelView).getChildAt(0)
                    .getGlobalVisibleRect(bounds)
                if (!bounds.contains(
                        event.rawX.toInt(),
                        event.rawY.toInt()
                    )
                ) {
                    hideBottomSheetPanel()
                }
            }
            true
        }
        // The handle view first gets the handle from the profile extra; setUserData overwrites it
        // once the fetched profile arrives.
        textView = findViewById(R.id.thirdPartyHandle)
        textView?.text = userProfileData?.userprofile?.userhandle
        finishedCount.observe(this) {
            findViewById<TextView>(R.id.tv_finished_books).text = it.toString()
        }
    }

    /**
     * While offline the new intent is ignored after a toast. NotificationType, profileData,
     * NotificationData and isFromCardStack are re-read from the new intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (!isConnected) {
            Toast.makeText(
                this,
                resources.getString(R.string.no_internet_taost_message),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        notificationType = intent?.getStringExtra("NotificationType") ?: ""
        userProfileData = intent?.getSerializableExtra("profileData") as? UserProfileResult?
        notificationData = intent?.getSerializableExtra("NotificationData") as? Notification
        isFromCardStackView = intent?.getBooleanExtra("isFromCardStack", false) == true
        // The refetch uses the profile extra's id or the notification id, even when
        // isFromCardStack is true. cardsStackProfileLoginId and profilePosition keep their values
        // from onCreate.
        commonProfileViewModel.getThirdPartyProfileData(
            this.userProfileData?.userprofile?.login_id
                ?: notificationTypeLoginId()
        )
    }


    /**
     * Maps the notification type to the meta field that holds the other user's id. LIKE uses
     * liked_by, FOLLOW uses follower_id, and both COMMENT_LIKE and COMMENT_NEW use commented_by.
     * An empty or unknown type, a null notification or a null field all give 0.
     */
    fun notificationTypeLoginId(): Long {
        var loginId = 0L
        if (notificationType.isNotEmpty()) {
            when {
                notificationType == "LIKE" -> {
                    loginId = notificationData?.meta?.liked_by ?: 0L
                }

                notificationType == "FOLLOW" -> {
                    loginId = notificationData?.meta?.follower_id ?: 0L
                }

                notificationType == "COMMENT_LIKE" -> {
                    loginId = notificationData?.meta?.commented_by ?: 0L
                }

                notificationType == "COMMENT_NEW" -> {
                    loginId = notificationData?.meta?.commented_by ?: 0L
                }
            }
        }
        return loginId
    }

    /**
     * Sets the button pair from the follows flag of the profile extra and treats a missing profile
     * as not followed; followingUser is left unchanged.
     */
    fun setFollowVisibility() {
        val isFollowed = this.userProfileData?.userprofile?.follows ?: false
        if (isFollowed) {
            findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                View.VISIBLE
            findViewById<AppCompatButton>(R.id.followBtn).visibility =
                View.GONE
        } else {
            findViewById<AppCompatButton>(R.id.followBtn).visibility =
                View.VISIBLE
            findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                View.GONE
        }
    }

    /**
     * Recomputes the button pair on every resume from the account id in prefs and from
     * followingUser. When the viewed id equals the signed-in account's id, all three buttons are
     * hidden, so no follow action is offered on one's own profile. An account id of 0 never counts
     * as a match.
     */
    override fun onResume() {
        super.onResume()

        // This compares against userAccount.id, while setUserData compares against getLoginId().
        val profileLoginId = UserAccountPrefsHelper.getInstance(this).userAccount?.id ?: 0L
        if (isFromCardStackView) {
            if (profileLoginId != 0L && cardsStackProfileLoginId == profileLoginId) {
                findViewById<AppCompatButton>(R.id.followBtn).visibility =
                    View.GONE
                findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                    View.GONE
                findViewById<AppCompatButton>(R.id.inCompleteProfilebtn).visibility = View.GONE
            }
        } else {
            if (profileLoginId != 0L && notificationTypeLoginId() == profileLoginId) {
                findViewById<AppCompatButton>(R.id.followBtn).visibility =
                    View.GONE
                findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                    View.GONE
                findViewById<AppCompatButton>(R.id.inCompleteProfilebtn).visibility = View.GONE
            } else {
                // Before the profile has loaded, followBtn is shown by default; afterwards
                // followingUser decides.
                if (::profileDataPref.isInitialized) {
                    if (isFromCardStackView) {
                        findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                            View.GONE
                        findViewById<AppCompatButton>(R.id.followBtn).visibility =
                            View.GONE
                    } else {
                        if (followingUser) {
                            findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                                View.VISIBLE
                            findViewById<AppCompatButton>(R.id.followBtn).visibility =
                                View.GONE
                        } else {
                            findViewById<AppCompatButton>(R.id.followBtn).visibility =
                                View.VISIBLE
                            findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                                View.GONE
                        }
                    }
                } else {
                    findViewById<AppCompatButton>(R.id.followBtn).visibility =
                        View.VISIBLE
                    findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                        View.GONE
                }
            }
        }
    }

    /**
     * Fills the header and the bottom panel's name and date lines from the fetched profile, and
     * sets followingUser unless this is the user's own profile.
     */
    fun setUserData(userData: profileDataPref) {
        findViewById<CircleImageView>(R.id.roundedimag).setMargins(0, 10, 0, 0);
        // The picture loads only when AppUtils.isNull of the URL is non-empty; otherwise the view
        // keeps the image from the layout.
        if (AppUtils.isNull(userData.profile_picture)
                .isNotEmpty()
        ) GlideApp.with(this).load(userData.profile_picture)
            .placeholder(R.drawable.bg_with_dummyprofile)
            .into(findViewById<CircleImageView>(R.id.roundedimag))
        // The display name is first and last name joined by a space and trimmed. Only lastname
        // "Doe" gives "Doe". Both missing gives an empty string, which ifBlank replaces with the
        // email.
        val txt = TextUtils.concat(
            userData.firstname.orEmpty(),
            " ",
            userData.lastname.orEmpty()
        ).trim()
        findViewById<AppCompatTextView>(R.id.tv_profileName).text =
            txt.ifBlank { userData.email }
        // The handle row is hidden when the handle is empty; otherwise the handle is formatted
        // through the uname_field string resource.
        if (AppUtils.isNull(userData.userhandle)
                .equals("")
        ) findViewById<AppCompatTextView>(R.id.tv_userName).visibility =
            View.GONE else {
            findViewById<AppCompatTextView>(R.id.tv_userName).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.tv_userName).text =
                String.format(
                    resources.getString(R.string.uname_field),
                    userData.userhandle
                )
        }
        if (AppUtils.isNull(userData.description).equals("")
        ) findViewById<AppCompatTextView>(R.id.tv_bio).visibility =
            View.GONE else {
            findViewById<AppCompatTextView>(R.id.tv_bio).text = userData.description
        }
        // The website text goes through generateWebLink and is then linkified for every link type,
        // with clicks handled by BetterLinkMovementMethod.
        if (AppUtils.isNull(userData.website).equals("")
        ) findViewById<AppCompatTextView>(R.id.tv_website).visibility =
            View.GONE else {
            findViewById<AppCompatTextView>(R.id.tv_website).text =
                AppUtils.generateWebLink(userData.website)
            BetterLinkMovementMethod.linkify(Linkify.ALL, findViewById<AppCompatTextView>(R.id.tv_website))
        }
        // In card-stack mode, when the viewed id equals the signed-in login id, all three buttons
        // are hidden and followingUser keeps its earlier value. A zero card-stack id skips this
        // test.
        if (cardsStackProfileLoginId != 0L && cardsStackProfileLoginId == userPrefsHelper.getLoginId()) {
            findViewById<AppCompatButton>(R.id.followBtn).visibility =
                View.GONE
            findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                View.GONE
            findViewById<AppCompatButton>(R.id.inCompleteProfilebtn).visibility = View.GONE
        } else {
            if (userData.follows) {
                findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                    View.VISIBLE
                findViewById<AppCompatButton>(R.id.followBtn).visibility =
                    View.GONE
                followingUser = true
            } else {
                findViewById<AppCompatButton>(R.id.followBtn).visibility =
                    View.VISIBLE
                findViewById<AppCompatButton>(R.id.followingBtn).visibility =
                    View.GONE
                followingUser = false
            }
        }
        // The panel name needs both names. Otherwise it falls back to the handle, then to the
        // fixed "Oblatia User".
        if (userData.firstname?.isNotEmpty() == true && userData.lastname?.isNotEmpty() == true) {
            findViewById<AppCompatTextView>(R.id.profileName).text =
                "${
                    AppUtils.isNull(
                        userData.firstname
                    )
                } ${
                    AppUtils.isNull(
                        userData.lastname
                    )
                }"
        } else {
            if (userData.userhandle.isNullOrEmpty()) {
                findViewById<AppCompatTextView>(R.id.profileName).text = "Oblatia User"
            } else {
                findViewById<AppCompatTextView>(R.id.profileName).text =
                    AppUtils.isNull(
                        userData.userhandle
                    )
            }
        }
        // This reads the field, not the parameter. A null timestamp becomes the text "null"
        // through toString, so both that and an empty string are rejected and the earlier value is
        // kept.
        if (profileDataPref.timestamp.toString() != "null" && profileDataPref.timestamp.toString().isNotEmpty()) {
            followingSinceTimeStamp = profileDataPref.timestamp.toString()
        }
        // The following-since line is set only when some timestamp is known; otherwise profileYear
        // keeps its earlier text.
        if (!followingSinceTimeStamp.isNullOrEmpty()) {
            findViewById<AppCompatTextView>(R.id.profileYear).text =
                String.format(
                    resources.getString(R.string.following_time),
                    getFollowingSinceTime(followingSinceTimeStamp)
                )
        }
        textView?.text = userData.userhandle
    }

    /**
     * Shows the likes, followers and following counts; it must run after stats is assigned,
     * because reading the lateinit field throws before then.
     */
    fun setProfileStatsData() {
        findViewById<TextView>(R.id.tv_likesCount).text =
            stats.user_cards_likes.toString()
        findViewById<TextView>(R.id.tv_followersCount).text =
            stats.followers.toString()
        findViewById<TextView>(R.id.tv_followingCount).text =
            stats.follows.toString()
    }

    /**
     * Hides the whole panel container; its content and the visibility of ll_following_view are
     * left as they are.
     */
    fun hideBottomSheetPanel() {
        findViewById<LinearLayout>(R.id.profileBottomPanelView).visibility =
            View.GONE
    }

    /**
     * Wires the header buttons. Each network action first checks isConnected and shows the
     * no-internet toast when offline.
     */
    fun setOnClicklisteners() {
        findViewById<AppCompatButton>(R.id.followBtn).setSingleOnClickListener {
            if (isConnected) {
                // An email on the account is taken to mean the user is signed in; without one, the
                // user is sent to AccountActivity instead of following.
                if (userPrefsHelper.getEmailFromAccount()
                        .isNotEmpty()
                ) {
                    if (isFromCardStackView) {
                        cardsViewModel.followOtherUser(cardsStackProfileLoginId)
                    } else {
                        cardsViewModel.followOtherUser(
                            this.userProfileData?.userprofile?.login_id
                                ?: notificationTypeLoginId()
                        )
                    }
                } else startActivityForResult(Intent(this, AccountActivity::class.java).apply {
                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }.apply {
                    // FLAG_ACTIVITY_NEW_TASK is set on the AccountActivity intent. That intent is
                    // started with request code -1, so no result is delivered back to this
                    // activity.
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                }, -1, null)

            } else {
                val msg = resources.getString(R.string.no_internet_taost_message)
                toast(msg)
            }
        }
        // Opens the panel with the unfollow action and fills its name and following-since lines
        // the same way setUserData does. It reads profileDataPref without a check, so it needs a
        // loaded profile.
        findViewById<AppCompatButton>(R.id.followingBtn).setSingleOnClickListener {
            if (isConnected) {
                findViewById<LinearLayout>(R.id.profileBottomPanelView).visibility =
                    View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_following_view).visibility =
                    View.VISIBLE
                if (profileDataPref.firstname?.isNotEmpty() == true && profileDataPref.lastname?.isNotEmpty() == true) {
                    findViewById<AppCompatTextView>(R.id.profileName).text =
                        "${
                            AppUtils.isNull(
                                profileDataPref.firstname
                            )
                        } ${
                            AppUtils.isNull(
                                profileDataPref.lastname
                            )
                        }"
                } else {
                    if (profileDataPref.userhandle.isNullOrEmpty()) {
                        findViewById<AppCompatTextView>(R.id.profileName).text = "Oblatia User"
                    } else {
                        findViewById<AppCompatTextView>(R.id.profileName).text =
                            AppUtils.isNull(
                                profileDataPref.userhandle
                            )
                    }
                }
                if (profileDataPref.timestamp.toString() != "null" && profileDataPref.timestamp.toString()
                        .isNotEmpty()
                ) {
                    followingSinceTimeStamp = profileDataPref.timestamp.toString()
                }
                // The date is formatted before the emptiness test. An empty timestamp fails to
                // parse and gives "", and the view is not changed.
                val followingSince = getFollowingSinceTime(followingSinceTimeStamp)
                if (followingSinceTimeStamp.isNotEmpty()) {
                    findViewById<AppCompatTextView>(R.id.profileYear).text =
                        String.format(
                            resources.getString(R.string.following_time),
                            followingSince
                        )
                }
            } else {
                val msg = resources.getString(R.string.no_internet_taost_message)
                toast(msg)
            }
        }
        // Unfollow targets the same id as follow: the card-stack id first, then the profile extra,
        // then the notification id. A signed-out user gets a toast instead of the sign-in screen.
        findViewById<AppCompatTextView>(R.id.unFollow).setSingleOnClickListener {
            if (isConnected) {
                if (userPrefsHelper.getEmailFromAccount()
                        .isNotEmpty()
                ) {
                    if (isFromCardStackView) {
                        cardsViewModel.unFollowUser(cardsStackProfileLoginId)
                    } else {
                        cardsViewModel.unFollowUser(
                            this.userProfileData?.userprofile?.login_id
                                ?: notificationTypeLoginId()
                        )
                    }
                } else toast("Please do login to unfollow!...")
            } else {
                val msg = resources.getString(R.string.no_internet_taost_message)
                toast(msg)
            }
        }
        findViewById<AppCompatImageView>(R.id.profile_back).setOnClickListener {
            finish()
        }
    }

    /**
     * Parses the layout that Date.toString produces (day name, month name, day, time, zone, year).
     * It returns the day of month, the full month name and the year separated by spaces, with an
     * unpadded day, so 05 becomes 5. Day and month names are parsed and printed in the default
     * locale. Any exception, including unparsable text, is logged and gives an empty string.
     */
    private fun getFollowingSinceTime(timestamp: String): String {
        try {
            val inputFormatter = SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy")
            val date: Date = inputFormatter.parse(timestamp)
            val milliseconds = date.time
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = milliseconds
            return "${calendar.get(Calendar.DAY_OF_MONTH).toString()} ${
                calendar.getDisplayName(
                    Calendar.MONTH,
                    Calendar.LONG,
                    Locale.getDefault()
                )
            } ${calendar.get(Calendar.YEAR).toString()}"
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Builds the four-tab pager for the loaded profile. Swiping is disabled, so pages change only
     * through the tabs, which TabLayoutMediator links to the pager. Tab icons are tinted for the
     * theme when created and when unselected, and replaced with selected drawables when selected.
     */
    fun setViewPager(viewPager: ViewPager2) {
        val adapter = ViewPagerAdapterCommon(
            this,
            supportFragmentManager,
            lifecycle,
            profileDataPref,
            creatorId
        )
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = viewPager.childCount
        viewPager.isUserInputEnabled = false
        // onPageChangeCallback reads profileDataPref, which is assigned before this method is
        // called.
        viewPager.registerOnPageChangeCallback(onPageChangeCallback)
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(p0: TabLayout.Tab?) {
                // Tabs are told apart by the pager's current item, not by the tab passed in, so
                // the pager must already show the new page when this runs. Page 3 also logs a
                // comments analytics event with the viewed id.
                if (viewPager.currentItem == 3) {
                    AnalyticsUtils.onCommentsTabSelected(
                        context,
                        "Comments Tab Tapped Thirdparty",
                        this@ThirdPartyProfileActivity.userProfileData?.userprofile?.login_id
                            ?: notificationTypeLoginId()
                    )
                }
                when (viewPager.currentItem) {
                    0 -> {
                        // Selected icons have a dark and a light drawable, chosen by
                        // ThemeHelper.isDarkMode.
                        if (ThemeHelper.isDarkMode(context)) p0?.icon =
                            context.getDrawable(
                                R.drawable.profile_tab_cards_selected_dark
                            ) else p0?.icon =
                            context.getDrawable(R.drawable.profile_tab_cards_selected)
                    }

                    1 -> {
                        if (ThemeHelper.isDarkMode(context)) p0?.icon =
                            context.getDrawable(
                                R.drawable.profile_tab_oblatia_selected_dark
                            ) else p0?.icon =
                            context.getDrawable(R.drawable.profile_tab_oblatia_selected)
                    }

                    2 -> {
                        // The list tab has a single selected drawable for both themes.
                        p0?.icon = getDrawable(R.drawable.profile_tab_list_selected)
                    }

                    3 -> {
                        if (ThemeHelper.isDarkMode(context)) p0?.icon =
                            context.getDrawable(
                                R.drawable.profile_tab_comments_selected_dark
                            ) else p0?.icon =
                            context.getDrawable(R.drawable.profile_tab_comments_selected)
                    }
                }

            }

            // Restores the plain drawable tinted for the theme. SRC_IN keeps the icon's shape and
            // replaces its colors with darktab_bar_bg in dark mode or bg_color_black otherwise.
            override fun onTabUnselected(p0: TabLayout.Tab?) {
                when (viewPager.currentItem) {
                    0 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_cards)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        p0?.icon = icon
                    }

                    1 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_oblatia)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    this@ThirdPartyProfileActivity,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        p0?.icon = icon
                    }

                    2 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_list)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        p0?.icon = icon
                    }

                    3 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_comments)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        p0?.icon = icon
                    }
                }
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

        })
        // Creates each tab with the same tinted plain icons as onTabUnselected; attach links tab
        // selection and page changes in both directions.
        TabLayoutMediator(
            findViewById<TabLayout>(R.id.tabs),
            viewPager,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                when (position) {
                    0 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_cards)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        tab.icon = icon
                    }

                    1 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_oblatia)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    this@ThirdPartyProfileActivity,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        tab.icon = icon
                    }

                    2 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_list)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    this,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        tab.icon = icon
                    }

                    3 -> {
                        val icon = context.getDrawable(R.drawable.profile_tab_comments)
                        if (icon != null) {
                            if (ThemeHelper.isDarkMode(context)) icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.darktab_bar_bg
                                ), PorterDuff.Mode.SRC_IN
                            )
                            else icon.setColorFilter(
                                ContextCompat.getColor(
                                    context,
                                    R.color.bg_color_black
                                ),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        tab.icon = icon
                    }
                }
            }).attach()
    }

    /**
     * Creates one fragment per tab, and each fragment gets the profile under profileData in a
     * fresh Bundle; the comments tab also gets selfProfile set to false. The activity reference
     * serves only as the context for analytics.
     */
    class ViewPagerAdapterCommon(
        var context: ThirdPartyProfileActivity,
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle,
        var userProfileData: profileDataPref?,
        var creatorId: Long
    ) :
        FragmentStateAdapter(fragmentManager, lifecycle) {

        // this is for fragment tabs
        override fun createFragment(position: Int): Fragment {
            val bundle = Bundle()
            bundle.putSerializable("profileData", userProfileData)
            // below line is to switch our fragments.
            when (position) {
                0 -> {
                    // Logged each time the adapter creates the card fragment, which is not the
                    // same as each visit to that tab.
                    AnalyticsUtils.logProfileSectionTapped(
                        context,
                        "profile card section tapped",
                        userProfileData?.login_id ?: 0L,
                        creatorId
                    )

                    return ThirdPartyCardFragment.newInstance(bundle)
                }

                1 -> {
                    return ThirdPartyInstareads.newInstance(bundle)
                }

                2 -> {
                    return ThirdPartyLists.newInstance(bundle)
                }

                3 -> {
                    bundle.putSerializable("selfProfile", false)
                    return CommentsFragment.newInstance(bundle)
                }

                else -> {
                    // Positions outside 0 to 3 fall back to the card fragment.
                    return ThirdPartyCardFragment.newInstance(bundle)
                }
            }
        }

        // this method is used to set tab items.
        override fun getItemCount(): Int {
            // Fixed at four, matching the positions in createFragment and the icon cases in
            // setViewPager.
            return 4
        }
    }

    /**
     * Logs a section event when a page change settles into the idle state, using the viewed
     * profile's id and creatorId.
     */
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                AnalyticsUtils.logProfileSectionTapped(
                    this@ThirdPartyProfileActivity,
                    analyticEventNamePosition(),
                    profileDataPref.login_id,
                    creatorId
                )
            }

        }
    }

    /**
     * Maps the pager's current page to an analytics event name: 0 is the card section, 1 the
     * second section and 2 the lists section. Any other page, including 3, gives an empty string;
     * the comments tab logs its own event in onTabSelected.
     */
    fun analyticEventNamePosition(): String {
        if (findViewById<ViewPager2>(R.id.viewpager).currentItem == 0) {
            return "profile card section tapped"
        } else if (findViewById<ViewPager2>(R.id.viewpager).currentItem == 1) {
            return "profile oblatia section tapped"
        } else if (findViewById<ViewPager2>(R.id.viewpager).currentItem == 2) {
            return "profile lists section tapped"
        } else {
            return ""
        }
    }
}
