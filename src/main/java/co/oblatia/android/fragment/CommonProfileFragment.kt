/*
 * Shows the signed-in user's own profile: a header with avatar, name, handle, bio, website,
 * finished-book count and like/follower/following stats, above a four-tab ViewPager2 whose tabs
 * are selected only by tapping. onViewCreated subscribes observers to the view model's profile and
 * stats results and to shared SessionManagerHelper LiveData (connectivity, card inserted,
 * stats-update requests, parent visibility). A connected network event requests the profile; each
 * successful result is drawn through setUserDataToView and cached in UserAccountPrefsHelper, while
 * offline or hidden states redraw from that cache instead. Edit and settings screens are added
 * over this fragment on the activity's back stack, and onDayNightApplied rebuilds the pager and
 * recolours the header when the theme changes.
 */
package co.oblatia.android.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.R
import co.oblatia.android.activity.FollowUsersActivity
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.NotificationSettings
import co.oblatia.android.model.Stats
import co.oblatia.android.model.UserAccount
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.CommentsFragment
import co.oblatia.android.profilecreation.CreatedCardsFragment
import co.oblatia.android.profilecreation.NotificationsFragment
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.ThirdPartyInstareads
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.BetterLinkMovementMethod
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import de.hdodenhof.circleimageview.CircleImageView
import timber.log.Timber

/**
 * Implements OnDayNightStateChanged so a theme switch can be pushed into this fragment through
 * onDayNightApplied instead of recreating it.
 */
class CommonProfileFragment : Fragment(), OnDayNightStateChanged {
    /**
     * Holds the last edit or settings screen pushed by replaceToEditProfile or the settings click;
     * a new instance is created on every tap, so these only ever reference the most recent one.
     */
    private var editProfileFragment: EditProfileFragment? = null
    private var settingsFragment: SettingsFragment? = null
    /**
     * Null until the first Requesting result; each show in showLoadingDialog replaces it with a
     * new dialog, so only the newest dialog can be dismissed through this field.
     */
    private var loadingDialog: AlertDialog? = null
    /**
     * Inflated once in onCreateView and reused as the content of every loading dialog, which is
     * why showLoadingDialog detaches it from its previous parent before each show.
     */
    private lateinit var loadingView: View

    /**
     * Read from prefs in onCreateView; an empty UserAccount is used when prefs hold none.
     */
    lateinit var userAccount: UserAccount

    /**
     * Scoped to this fragment through ViewModelProvider(this); its LiveData results feed
     * userProfileObserver and userStatsObserver.
     */
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    /**
     * Root of the inflated layout, set in onCreateView; almost every view lookup in this class
     * goes through it, so those lookups must not run before onCreateView.
     */
    lateinit var fragmentView: View
    /**
     * Late-initialised and assigned by the observers, onHiddenChanged and the offline branch;
     * replaceToEditProfile checks isInitialized because an edit tap can arrive before any
     * assignment.
     */
    lateinit var profileDataPref: profileDataPref
    /**
     * Stays empty until a 200 profile or stats response sets it; while it is blank, taps on the
     * follower and following counts do nothing.
     */
    var loginId: String = ""
    var firstVisit = true

    /**
     * Shared prefs store used both as the fallback source when offline and as the cache written
     * after each successful profile response.
     */
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    /**
     * Mirrors the latest SessionManagerHelper.isParentFragmentVisible value; it starts false, so
     * loading dialogs are neither shown nor dismissed until that LiveData emits true.
     */
    private var isParentFragVisible = false

    /**
     * Last value from networkLiveData; it gates error dialogs, stats refreshes and opening
     * settings.
     */
    private var isConnected = false
    /**
     * Kept from the last profile response that carried notification settings; a response without
     * them leaves the previous value in place.
     */
    private var notificationSettings: NotificationSettings? = null

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle; no arguments are read by this
         * class.
         */
        @JvmStatic
        fun newInstance(): CommonProfileFragment = CommonProfileFragment().apply {
            arguments = Bundle()
        }
    }


    /**
     * Inflates the profile and loading layouts, creates the view model and loads the cached
     * account; these late-initialised fields must be set here because onViewCreated and every
     * observer use them.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        bundle: Bundle?
    ): View {
        fragmentView = inflater.inflate(R.layout.fragment_common_profile, container, false)
        // Inflated with attachToRoot false, so the view has no parent until a loading dialog
        // adopts it.
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        commonProfileViewModel =
            ViewModelProvider(this)[CommonProfileViewModel::class.java]
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        userAccount = userPrefsHelper.userAccount ?: UserAccount()
        return fragmentView
    }

    /**
     * Only calls the superclass, so no profile state is saved; after recreation the data comes
     * back through the observers and prefs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Populate Ui and set listeners
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observers are bound to viewLifecycleOwner, so they detach when the view is destroyed and
        // re-attach on the next onViewCreated; LiveData delivers any value already set once the
        // owner is active.
        super.onViewCreated(view, savedInstanceState)
        commonProfileViewModel.userProfileResponse.observe(viewLifecycleOwner, userProfileObserver)
        commonProfileViewModel.userStatsResponse.observe(viewLifecycleOwner, userStatsObserver)
        SessionManagerHelper.getInstance().createdCardInserted.observe(viewLifecycleOwner,createdCardInserted)
        // The connectivity observer triggers the first profile request, so the profile is loaded
        // only after networkLiveData reports true.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
        SessionManagerHelper.getInstance().updateUserStats.observe(viewLifecycleOwner, updateUserStatsObserver)
        SessionManagerHelper.getInstance().isParentFragmentVisible.observe(viewLifecycleOwner, onHiddenObserver)
        // Registers click listeners before the pager exists; the listeners only read views and
        // fields when tapped, so the order is harmless.
        setOnClickListeners()
        // Builds the tabs last, once the view and all observers are in place.
        setViewPager(view.findViewById(R.id.viewpager))

    }


    /**
     * Installs a new adapter each time it is called, both from onViewCreated and from
     * onDayNightApplied, so pages and tab icons are rebuilt for the current theme.
     */
    private fun setViewPager(pager: ViewPager2) {
        pager.adapter = ViewPagerAdapterCommon(fragmentView.context, childFragmentManager,lifecycle)
        // Uses the pager's child count at this moment as the offscreen page limit, so the number
        // of neighbouring pages kept alive depends on that count, not on the four tabs.
        pager.offscreenPageLimit = pager.childCount
        // Swiping is turned off; only tab selection changes the page.
        pager.isUserInputEnabled = false
        // Moves the pager directly to the tapped tab; reselect and unselect need no work.
        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    pager.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        // For each tab position the mediator picks an icon and tints it with SRC_IN:
        // darktab_bar_bg in dark mode, bg_color_black otherwise. The check runs when the mediator
        // configures the tabs, so a later theme change needs setViewPager to run again.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabs), pager,
            TabLayoutMediator.TabConfigurationStrategy { tab, position ->
                tab.icon = when (position) {
                    // Tab 0, paired with ThirdPartyInstareads in the adapter.
                    0 -> {
                        // getDrawable can return null, in which case apply is skipped and the tab
                        // gets no icon.
                        fragmentView.context.getDrawable(R.drawable.profile_tab_oblatia)?.apply {
                            if (ThemeHelper.isDarkMode(requireContext())) {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.darktab_bar_bg
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            } else {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.bg_color_black
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            }
                        }
                    }
                    // Tab 1, paired with NotificationsFragment.
                    1 -> {
                        fragmentView.context.getDrawable(R.drawable.profile_tab_notification)?.apply {
                            if (ThemeHelper.isDarkMode(requireContext())) {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.darktab_bar_bg
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            } else {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.bg_color_black
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            }
                        }
                    }
                    // Tab 2, paired with CreatedCardsFragment.
                    2 -> {
                        fragmentView.context.getDrawable(R.drawable.profile_tab_cards)?.apply {
                            if (ThemeHelper.isDarkMode(requireContext())) {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.darktab_bar_bg
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            } else {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.bg_color_black
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            }
                        }
                    }
                    // Tab 3, paired with CommentsFragment.
                    3 -> {
                        fragmentView.context.getDrawable(R.drawable.profile_tab_comments)?.apply {
                            if (ThemeHelper.isDarkMode(requireContext())) {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.darktab_bar_bg
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            } else {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.bg_color_black
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            }
                        }

                    }
                    else -> {
                        // Any other position reuses the notification icon, matching the adapter's
                        // else branch.
                        fragmentView.context.getDrawable(R.drawable.profile_tab_notification)?.apply {
                            if (ThemeHelper.isDarkMode(requireContext())) {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.darktab_bar_bg
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            } else {
                                setColorFilter(
                                    ContextCompat.getColor(
                                        fragmentView.context,
                                        R.color.bg_color_black
                                    ),
                                    PorterDuff.Mode.SRC_IN
                                );
                            }
                        }
                    }
                }
            }).attach()
    }


    /**
     * Populate Ui with latest profile data
     */

    private val userProfileObserver = Observer<IRNetworkResult> { IRNetworkResult ->
        if (IRNetworkResult is IRNetworkResult.Requesting) {
            // Requesting: the message is set on the shared loading view before the dialog is
            // shown, and a dialog is shown only when none exists or the last one has closed, so
            // repeated Requesting values do not stack dialogs.
            loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text =
                fragmentView.context.resources.getString(R.string.loading_profile)
            if ((loadingDialog != null && !loadingDialog!!.isShowing) || loadingDialog == null) {
                showLoadingDialog(true)
            }
        } else if (IRNetworkResult is IRNetworkResult.Success) {
            // The body is cast with as?, so a body of another type becomes null and skips both the
            // profile and stats updates; only HTTP 200 updates the screen, but any Success still
            // closes the loading dialog.
            val response = IRNetworkResult.response
            val profileResponseModel = response.body() as? UserProfileMain
            if (response.code() == 200) {
                if (profileResponseModel?.userprofile != null) {
                    // The profile is drawn, cached in prefs, and its two notification flags
                    // stored; a missing notification_setting or flag stores false for both keys.
                    profileDataPref = profileResponseModel.userprofile!!
                    setUserDataToView(profileDataPref)
                    userPrefsHelper.updateProfileDataInPrefs(profileDataPref)
                    userPrefsHelper.updateNotifications(
                        AppConstants.RELEASE_NOTIFICATIONS,
                        profileDataPref.notification_setting?.new_book ?: false
                    )
                    userPrefsHelper.updateNotifications(
                        AppConstants.SOCIAL_NOTIFICATIONS,
                        profileDataPref.notification_setting?.social ?: false
                    )
                    // Enables the follower and following taps once the profile is known.
                    loginId = profileResponseModel.userprofile?.login_id.toString()
                }
                if (profileResponseModel?.stats != null) {
                    // Stats are drawn and also cached in prefs, unlike in userStatsObserver.
                    setProfileStatsData(profileResponseModel.stats!!)
                    userPrefsHelper.updateUserStatsDataInPrefs(profileResponseModel.stats!!)
                }
                if (profileResponseModel?.userprofile?.notification_setting != null) {
                    notificationSettings = profileResponseModel.userprofile!!.notification_setting
                }
            }
            // Closes the dialog for every Success, whatever the HTTP code.
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                showLoadingDialog(false)
            }
        } else if (IRNetworkResult is IRNetworkResult.Failure) {
            // Failure: uses the server message, or the generic oops text when it is null;
            // showDialogInFragment drops the dialog when the fragment is hidden or offline, and
            // the loading dialog is still closed.
            showDialogInFragment(
                AppUtils.getAlertDialog(
                    fragmentView.context,
                    IRNetworkResult.errorMessage ?: fragmentView.context.resources.getString(R.string.oops_error_text)
                )
            )
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                showLoadingDialog(false)
            }
        }
    }

    /**
     * Handles results of getUserStats: a 200 body redraws and caches the profile exactly as the
     * profile observer does, but Requesting is ignored, no loading dialog is involved, stats are
     * not written to prefs, and failures are only logged.
     */
    private val userStatsObserver = Observer<IRNetworkResult> { IRNetworkResult ->
        if (IRNetworkResult is IRNetworkResult.Requesting) {
        } else if (IRNetworkResult is IRNetworkResult.Success) {
            val response = IRNetworkResult.response
            val profileResponseModel = response.body() as? UserProfileMain
            if (response.code() == 200) {
                if (profileResponseModel?.userprofile != null) {
                    profileDataPref = profileResponseModel.userprofile!!
                    setUserDataToView(profileDataPref)
                    userPrefsHelper.updateProfileDataInPrefs(profileDataPref)
                    userPrefsHelper.updateNotifications(
                        AppConstants.RELEASE_NOTIFICATIONS,
                        profileDataPref.notification_setting?.new_book ?: false
                    )
                    userPrefsHelper.updateNotifications(
                        AppConstants.SOCIAL_NOTIFICATIONS,
                        profileDataPref.notification_setting?.social ?: false
                    )
                    loginId = profileResponseModel.userprofile?.login_id.toString()
                }
                if (profileResponseModel?.stats != null) {
                    setProfileStatsData(profileResponseModel.stats!!)
                }
            } else {
                // A non-200 reply leaves the screen unchanged and is only logged.
                Timber.e(getString(R.string.stats_error))
            }
        } else if (IRNetworkResult is IRNetworkResult.Failure) {
            Timber.e(getString(R.string.stats_error))
        }
    }

    /**
     * Null counts are shown as 0; the follower and following texts written here are read back by
     * the click listeners in setOnClickListeners to decide whether a list can be opened.
     */
    private fun setProfileStatsData(stats: Stats) {
        requireView().findViewById<TextView>(R.id.tv_likesCount).text = (stats.user_cards_likes ?: 0L).toString()
        requireView().findViewById<TextView>(R.id.tv_followersCount).text = (stats.followers ?: 0L).toString()
        requireView().findViewById<TextView>(R.id.tv_followingCount).text = (stats.follows ?: 0L).toString()
    }

    /**
     * The lambda parameter shadows the field, hence the this. prefix. Online: a fresh profile is
     * requested and arrives through userProfileObserver. Offline: a toast is shown and the cached
     * profile, or an empty one, is drawn.
     */
    private val networkObserver = Observer<Boolean> { isConnected ->
        this.isConnected = isConnected
        if (isConnected) {
            commonProfileViewModel.getUserProfileData()
        } else {
            context?.toast(getString(R.string.no_internet_taost_message))
            profileDataPref = userPrefsHelper.profileDataInPref ?: profileDataPref()
            setUserDataToView(profileDataPref)
        }
    }

    /**
     * Only a true value triggers a refresh, and only while online with a non-empty account email;
     * false values and offline requests are ignored.
     */
    private val updateUserStatsObserver = Observer<Boolean> { isStatsUpdate ->
        if (isStatsUpdate) {
            if (isConnected && UserAccountPrefsHelper.getInstance(fragmentView.context).emailFromAccount.isNotEmpty()) {
                commonProfileViewModel.getUserStats()
            }
        }
    }

    /**
     * Records parent visibility for showLoadingDialog and recomputes the finished-book count from
     * a copy of the cached library list, so the count follows library changes made while the
     * profile was hidden.
     */
    private val onHiddenObserver = Observer<Boolean> { isParentFragmentVisible ->
        this.isParentFragVisible = isParentFragmentVisible
        fragmentView.findViewById<TextView>(R.id.tv_finished_books).text =
            LibraryDataHelper.getFinishedBookCount(
                fragmentView.context,
                ArrayList(
                    UserAccountPrefsHelper.getInstance(fragmentView.context).getLibraryBooksList())
            ).toString()
    }

    /**
     * Does nothing at all while the parent is hidden, so neither showing nor dismissing happens
     * then. A show also requires this fragment to be visible and creates a new dialog every time,
     * overwriting loadingDialog.
     */
    private fun showLoadingDialog(isLoadingShow: Boolean) {
        if (!isParentFragVisible) {
            return
        }
        if (isLoadingShow && isVisible) {
            // A view can have only one parent, so the shared loading view is removed from the
            // previous dialog's container before a new dialog adopts it.
            if (loadingView.parent != null) {
                (loadingView.parent as ViewGroup).removeView(loadingView)
            }
            if (isVisible) {
                loadingDialog = AppUtils.getLoadingAlertDialog(fragmentView.context, loadingView)?.show()
            }
        } else {
            // Dismisses only a dialog that is still showing; if the dialog factory returned null,
            // loadingDialog is null and nothing is closed.
            if (loadingDialog != null && loadingDialog!!.isShowing) {
                loadingDialog?.dismiss()
            }
        }
    }

    /**
     * Shows the dialog only when this fragment is visible, the device is online and a builder
     * exists; otherwise the dialog is dropped silently.
     */
    private fun showDialogInFragment(builder: AlertDialog.Builder?) {
        if (isVisible && isConnected && builder != null) {
            builder.show()
        }
    }

    /**
     * On true, redraws from the prefs cache without a network call; false is ignored.
     */
    private val createdCardInserted = Observer<Boolean> {
        if(it){
            profileDataPref = userPrefsHelper.profileDataInPref ?: profileDataPref()
            setUserDataToView(profileDataPref)
        }

    }

    /**
     * Runs on both hide and show, redrawing from the prefs cache, or from an empty profile when
     * nothing is cached; coming back from the edit or settings screen triggers this.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        profileDataPref = userPrefsHelper.profileDataInPref ?: profileDataPref()
        setUserDataToView(profileDataPref)
    }

    /**
     * Populate layout with current user profile data
     * @param profileDataModel profile data
     */
    private fun setUserDataToView(profileDataModel: profileDataPref) {
        // AppUtils.isNull's result is used as a string and compared with empty here; the avatar is
        // loaded only for a non-empty picture, otherwise the current image stays as it is.
        if (AppUtils.isNull(profileDataModel.profile_picture)
                .isNotEmpty()) { // user_avatar_image
            GlideApp.with(fragmentView.context).load(profileDataModel.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into((fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                    .findViewById<CircleImageView>(R.id.roundedimag)))
        }
        // Shows first and last name joined by a space when either is non-empty, so a first name
        // "Ana" with no last name gives "Ana " with a trailing space. Otherwise the account email
        // is shown, and with no email the name view is hidden.
        if (AppUtils.isNull(profileDataModel.firstname)
                .isNotEmpty() || AppUtils.isNull(profileDataModel.lastname)
                .isNotEmpty()
        ) {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_profileName)
                .setVisibility(View.VISIBLE)
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_profileName).text =
                TextUtils.concat(AppUtils.isNull(profileDataModel.firstname), " ", AppUtils.isNull(profileDataModel.lastname))
        } else if(userPrefsHelper.emailFromAccount != ""){
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_profileName).text = userPrefsHelper.emailFromAccount
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_profileName)
                .setVisibility(View.GONE)
        }
        // The handle row is shown only when the handle is non-empty and hidden otherwise.
        if (AppUtils.isNull(profileDataModel.userhandle).isNotEmpty()) {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_userName).setVisibility(View.VISIBLE)
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_userName).text = profileDataModel.userhandle
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_userName)
                .setVisibility(View.GONE)
        }
        // An empty description hides the bio; otherwise it is shown with the text.
        if (AppUtils.isNull(profileDataModel.description).isEmpty()) {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_bio).setVisibility(View.GONE)
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_bio).setVisibility(View.VISIBLE)
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_bio).text = profileDataModel.description
        }
        // A non-empty website is shown as the link AppUtils.generateWebLink returns, and linkify
        // makes every recognised link pattern in that text clickable.
        if (AppUtils.isNull(profileDataModel.website).isEmpty()) {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_website).setVisibility(View.GONE)
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_website).setVisibility(View.VISIBLE)
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatTextView>(R.id.tv_website).text =
                AppUtils.generateWebLink(profileDataModel.website)
            BetterLinkMovementMethod.linkify(
                Linkify.ALL,
                fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                    .findViewById<AppCompatTextView>(R.id.tv_website) as TextView
            )
        }
        // The settings icon is made visible on every redraw.
        fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
            .findViewById<AppCompatImageView>(R.id.profileSettings)
            .setVisibility(View.VISIBLE)
        // The incomplete-profile button appears when any of handle, first name or last name is
        // empty; for example handle "ana", first "Ana" and an empty last name shows it, and only
        // all three filled hides it.
        if (AppUtils.isNull(profileDataModel.userhandle) == "" || AppUtils.isNull(profileDataModel.firstname) == "" || AppUtils.isNull(
                profileDataModel.lastname
            ) == ""
        ) {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatButton>(R.id.inCompleteProfilebtn).setVisibility(View.VISIBLE)
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
                .findViewById<AppCompatButton>(R.id.inCompleteProfilebtn).setVisibility(View.GONE)
        }
        // The listener is set again on every redraw, so a tap opens the link built from the most
        // recently drawn website.
        fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).findViewById<View>(R.id.profile_user)
            .findViewById<AppCompatTextView>(R.id.tv_website).setOnClickListener(View.OnClickListener {
                AppUtils.launchActionUrl(
                    fragmentView.context,
                    AppUtils.generateWebLink(profileDataModel.website)
                )
        })
        // The finished-book count is recomputed from the cached library list, the same way
        // onHiddenObserver does it.
        fragmentView.findViewById<LinearLayout>(R.id.linear_finished).setVisibility(View.VISIBLE)
        fragmentView.findViewById<TextView>(R.id.tv_finished_books).text =
            LibraryDataHelper.getFinishedBookCount(fragmentView.context,ArrayList(UserAccountPrefsHelper.getInstance(fragmentView.context).getLibraryBooksList())).toString()
    }

    /**
     * Add a new Fragment on top of the current one and hide the current one
     * @param fragmentToAdd fragment object of new Fragment to be added
     */
    private fun replaceFragment(fragmentToAdd: Fragment) {
        // Adds the new screen into flFragment of the hosting activity and hides this one instead
        // of replacing it; the back-stack entry makes back pop the new screen and show this
        // fragment again. Nothing happens when there is no activity.
        activity?.supportFragmentManager?.apply {
            this.beginTransaction().apply {
                add(R.id.flFragment, fragmentToAdd)
                hide(this@CommonProfileFragment)
                addToBackStack(null)
                commit()
            }
        }
    }

    /**
     * Set on click listeners
     */
    private fun setOnClickListeners() {
        // Opens the followers list only when the shown count is above zero and loginId is known;
        // FollowersLaunchInitializer configures the intent, and the new-task flag is added after
        // it.
        fragmentView.findViewById<LinearLayout>(R.id.followersLayout).setOnClickListener {
            if (fragmentView.findViewById<TextView>(R.id.tv_followersCount).text.toString()
                    .toInt() > 0 && loginId.isNotBlank()
            ) {
                context?.apply {
                    val intent = Intent(this, FollowUsersActivity::class.java).apply {
                        FollowersLaunchInitializer(this@CommonProfileFragment).invoke(this)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent, null)
                }
            }
        }
        // Same rule as the followers tap, using the following count and
        // FollowingLaunchInitializer.
        fragmentView.findViewById<LinearLayout>(R.id.followingLayout).setOnClickListener {
            if (fragmentView.findViewById<TextView>(R.id.tv_followingCount).text.toString()
                    .toInt() > 0 && loginId.isNotBlank()
            ) {
                context?.apply {
                    val intent = Intent(this, FollowUsersActivity::class.java).apply {
                        FollowingLaunchInitializer(this@CommonProfileFragment).invoke(this)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    startActivity(intent, null)
                }
            }
        }
        fragmentView.findViewById<View>(R.id.profile_user)
            .findViewById<AppCompatButton>(R.id.inCompleteProfilebtn)
            .setOnClickListener {
                // Vibrates before opening the edit screen; the edit icon below opens it without
                // vibration.
                HapticFeedbackUtil.vibrate(requireContext(), 135)
                replaceToEditProfile()
            }
        requireView().findViewById<AppCompatImageView>(R.id.profileEdit).setOnClickListener { replaceToEditProfile() }
        // Settings open only while online; offline taps show the no-internet toast instead.
        fragmentView.findViewById<AppCompatImageView>(R.id.profileSettings).setOnClickListener {
                if (isConnected) {
                    settingsFragment = SettingsFragment.newInstance()
                    replaceFragment(settingsFragment!!)
                } else {
                    context?.toast(getString(R.string.no_internet_taost_message))
                }

            }
    }

    /**
     * Passes the current profile, or an empty one if none has been loaded yet, under "userdata",
     * together with isLoginFromAccountActivity set to true, then shows the editor through
     * replaceFragment.
     */
    private fun replaceToEditProfile() {
        editProfileFragment = EditProfileFragment.newInstance()
        val bundle = Bundle()
        bundle.putSerializable(
            "userdata",
            if (this::profileDataPref.isInitialized) profileDataPref else profileDataPref()
        )
        bundle.putBoolean("isLoginFromAccountActivity", true)
        editProfileFragment!!.arguments = bundle
        replaceFragment(editProfileFragment!!)
    }

    /**
     * Only calls the superclass; data refresh is driven by the observers and onHiddenChanged.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Rebuilds the pager so tab icons are retinted and pages recreated, then recolours header
     * views with fixed colours. Every mode other than MODE_NIGHT_NO, including follow-system,
     * takes the dark branch; for example MODE_NIGHT_FOLLOW_SYSTEM gets white text.
     */
    override fun onDayNightApplied(uiMode: Int) {
        setViewPager(requireView().findViewById(R.id.viewpager))
        // Asks the newly attached adapter to rebind all of its pages.
        view?.findViewById<ViewPager2>(R.id.viewpager)?.adapter?.notifyDataSetChanged()
        if (uiMode != AppCompatDelegate.MODE_NIGHT_NO) {
            // Dark palette: black page, dark primary toolbar, white icons and counts, and
            // stirck_color for name and bio.
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.bg_color_black));
            fragmentView.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.darkcolorPrimary));
            fragmentView.findViewById<AppCompatImageView>(R.id.profile_back).setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.colorWhite));

            fragmentView.findViewById<AppCompatImageView>(R.id.profileEdit).setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.colorWhite));

            fragmentView.findViewById<AppCompatImageView>(R.id.profileSettings).setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.colorWhite));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_userName).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_profileName).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.stirck_color));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_website).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.darkaccount_website_text_color));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_bio).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.stirck_color));

            fragmentView.findViewById<TextView>(R.id.tv_finished_books).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_finished_booksfinished).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_likesCount).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_likesCountvalue).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_followersCount).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_followersCountvalue).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_followingCount).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));

            fragmentView.findViewById<TextView>(R.id.tv_followingCountvalue).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.colorWhite));
            // These two are looked up with safe calls, so the recolouring is skipped when the
            // profile layout lacks them.
            fragmentView.findViewById<SpinKitView?>(R.id.bannerLoadingView)?.setColor(ContextCompat.getColor(requireContext(), R.color.colorWhite))
            fragmentView.findViewById<AppCompatTextView?>(R.id.loadingMessage)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite));
        }else{
            // Light palette: white page, primary toolbar, header_text_color for icons and counts,
            // and black_text_color for name and bio.
            fragmentView.findViewById<LinearLayout>(R.id.ll_profileScreen).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.colorWhite));
            fragmentView.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar).setBackgroundColor(
                ContextCompat.getColor(requireContext(), R.color.colorPrimary));
            fragmentView.findViewById<AppCompatImageView>(R.id.profile_back).setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.header_text_color));

            fragmentView.findViewById<AppCompatImageView>(R.id.profileEdit).setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.header_text_color));

            fragmentView.findViewById<AppCompatImageView>(R.id.profileSettings).setColorFilter(
                ContextCompat.getColor(requireContext(), R.color.header_text_color));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_userName).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_profileName).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.black_text_color));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_bio).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.black_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_finished_books).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_finished_booksfinished).setTextColor(
                ContextCompat.getColor(requireContext(), R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_likesCount).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_likesCountvalue).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_followersCount).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_followersCountvalue).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_followingCount).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<TextView>(R.id.tv_followingCountvalue).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.header_text_color));

            fragmentView.findViewById<AppCompatTextView>(R.id.tv_website).setTextColor(
                ContextCompat.getColor(requireContext(),  R.color.account_website_text_color));

            // Same safe-call lookups as in the dark branch.
            fragmentView.findViewById<SpinKitView?>(R.id.bannerLoadingView)?.setColor(ContextCompat.getColor(requireContext(), R.color.header_text_color))
            fragmentView.findViewById<AppCompatTextView?>(R.id.loadingMessage)?.setTextColor(
                ContextCompat.getColor(requireContext(), R.color.header_text_color));
        }

    }

    /**
     * Supplies the four tab pages; pages 0 and 3 receive the profile cached in prefs at the moment
     * the page is created, plus selfProfile set to true, so they show that snapshot and not later
     * profile updates.
     */
    class ViewPagerAdapterCommon(
        var context: Context,
        fm: FragmentManager, lifecycle: Lifecycle
    ) : FragmentStateAdapter(fm,lifecycle) {
        var fragmentManager: FragmentManager = fm

        /**
         * Builds a new fragment for the requested position, for positions 0 to 3 only, because
         * getItemCount returns 4.
         */
        override fun createFragment(position: Int): Fragment {
            val frag = when (position) {
                0 -> {
                    // Uses the cached profile, or an empty one when prefs hold none.
                    ThirdPartyInstareads.newInstance(Bundle().apply {
                        putSerializable(
                            "profileData",
                            UserAccountPrefsHelper.getInstance(context).profileDataInPref ?: profileDataPref()
                        )
                        putBoolean("selfProfile", true)
                    })

                }

                1 ->
                    NotificationsFragment.newInstance()
                2 ->
                    CreatedCardsFragment.newInstance()
                // Gets the same profile bundle as page 0.
                3 -> CommentsFragment.newInstance(
                    Bundle().apply {
                        putSerializable(
                            "profileData",
                            UserAccountPrefsHelper.getInstance(context).profileDataInPref ?: profileDataPref()
                        )
                        putBoolean("selfProfile", true)
                    }
                )
                else ->
                    NotificationsFragment.newInstance()
            }

            return frag
        }

        /**
         * Must stay equal to the number of tab icons set up by the TabLayoutMediator in
         * setViewPager.
         */
        override fun getItemCount(): Int {
            return 4
        }

    }

}
