/*
 * Hosts the app's five main screens behind a bottom navigation bar and switches between them by
 * hiding and showing fragments that all share one container. initGUI runs the setup in order: it
 * inflates the menu, sets tab icons for the current theme, creates and adds the fragments, picks
 * the starting tab from the "fragment_id" extra, then wires up the tab listener, the network
 * observer, the rate dialog and the push token upload. getFragmentById turns a NAVIGATE_* number
 * into a fragment and moves the bar's selection to match, and replaceFragment is the place that
 * updates activeFragment. Day/night changes go through applyDayNight, which swaps icon sets and
 * bar colours and passes the mode on to fragments that implement OnDayNightStateChanged. Session
 * cookies are copied to preferences on pause and on tab switches made through
 * replaceFragmentUsingTabId.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.fragment.CardsFragmentSwipe
import co.oblatia.android.fragment.DiscoverFragment
import co.oblatia.android.fragment.LatestAccountFragment
import co.oblatia.android.fragment.LibraryFragment
import co.oblatia.android.fragment.SearchFragment
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.FirebaseTokenUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.viewmodel.BottomNavigationViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import hotchemi.android.rate.AppRate
import io.branch.referral.Branch
import io.branch.referral.BranchError
import kotlinx.android.synthetic.main.bottom_navigation_activity.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class BottomNavigationActivity : BaseActivityWithAudioPlayer() {
    private lateinit var viewModel: BottomNavigationViewModel

    override fun onNightModeChanged(mode: Int) {
        super.onNightModeChanged(mode)
        // AppCompat may call this from onCreate, before the layout is set: initGUI applies dark
        // once the screen is up.
        if (bottomNavigation == null) return
        // Dark is chosen only when the helper reports dark and AppCompat's new mode is not
        // MODE_NIGHT_NO, so an explicit MODE_NIGHT_NO gives the light set even when the helper
        // reports dark.
        val change = ThemeHelper.isDarkMode(this) && mode != AppCompatDelegate.MODE_NIGHT_NO
        if (change) {
            applyDayNight(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            applyDayNight(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Takes the two AppCompat constants: MODE_NIGHT_NO selects the light set and any other value
     * takes the dark branch. Icons are looked up with findItem and set through ?., so an id
     * missing from the inflated menu is skipped instead of throwing.
     */
    private fun applyDayNight(mode: Int) {

        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            bottomNavigation.menu.findItem(R.id.navLibrary)
                ?.setIcon(R.drawable.library_menu_tab_selector)
            bottomNavigation.menu.findItem(R.id.navAccount)
                ?.setIcon(R.drawable.account_menu_tab_selector)

            bottomNavigation.menu.findItem(R.id.navDiscover)
                ?.setIcon(R.drawable.discover_menu_tab_selector)

            bottomNavigation.menu.findItem(R.id.navSearch)
                ?.setIcon(R.drawable.search_menu_tab_selector)

            ThemeHelper.changeStatusBarColor(window, Color.LTGRAY, false)
            bottomNavigation.setBackgroundColor(
                ContextCompat.getColor(
                    this, R.color.dark_colorprimary
                )
            )
            bottomNavigation.menu.findItem(R.id.navCards)
                ?.setIcon(R.drawable.library_card_tab_selector)
        } else {
            bottomNavigation.menu.findItem(R.id.navLibrary)
                ?.setIcon(R.drawable.library_memu_tab_selector_dark)

            bottomNavigation.menu.findItem(R.id.navCards)
                ?.setIcon(R.drawable.library_card_tab_selector_dark)

            bottomNavigation.menu.findItem(R.id.navAccount)
                ?.setIcon(R.drawable.account_menu_tab_selector_dark)

            bottomNavigation.menu.findItem(R.id.navDiscover)
                ?.setIcon(R.drawable.discover_menu_tab_selector_dark)

            bottomNavigation.menu.findItem(R.id.navSearch)
                ?.setIcon(R.drawable.search_menu_tab_selector_dark)
            ThemeHelper.changeStatusBarColor(window, Color.BLACK, true)
            bottomNavigation.setBackgroundColor(
                ContextCompat.getColor(this, R.color.darkfree_card_daily_bg)
            )
        }

        // Runs after the bar is restyled, so fragments get the same mode the bar used. Hidden tabs
        // are notified too, because addAllFragments keeps all five added and only hides them.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is OnDayNightStateChanged) {
                fragment.onDayNightApplied(mode)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val modeFlag =
            newConfig.uiMode and resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

        // Light is used only when the helper says light and the masked night flag is not
        // UI_MODE_NIGHT_YES. For example, helper light with the flag at night gives dark, and
        // helper dark gives dark whatever the flag is.
        if (!ThemeHelper.isDarkMode(this) && modeFlag != Configuration.UI_MODE_NIGHT_YES) {
            applyDayNight(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            applyDayNight(AppCompatDelegate.MODE_NIGHT_YES)
        }
    }

    /**
     * Each home screen holds its own, as its initGUI and tab switches store them.
     */
    lateinit var fm: FragmentManager
    /**
     * Must be set before replaceFragment first runs, because that method hides this fragment
     * first; initGUI sets it from the intent or to discoverFragment before its first call.
     */
    lateinit var activeFragment: Fragment

    /**
     * These are the values expected in the "fragment_id" intent extra and in
     * replaceFragmentUsingTabId. getFragmentById maps each one to a tab, and any other number,
     * including the default of 0, opens Discover.
     */
    companion object {
        const val NAVIGATE_DISCOVER_FRAG = 1
        const val NAVIGATE_LIBRARY_FRAG = 2
        const val NAVIGATE_SEARCH_FRAG = 3
        const val NAVIGATE_ACCOUNT_FRAG = 4
        const val NAVIGATE_CARDS_FRAG = 5

    }

    private lateinit var discoverFragment: DiscoverFragment
    private var experimentsForCardSwipe: Int = 0
    /**
     * Public way to switch tabs by NAVIGATE_* number. It first copies the session cookies into
     * preferences, then moves the bar selection and shows the fragment. Unlike onPause, it copies
     * the cookies even when the set is empty.
     */
    fun replaceFragmentUsingTabId(tabId: Int) {
        UserAccountPrefsHelper.getInstance(this)
            .updateCookiesToPrefs(SessionManagerHelper.getInstance().cookiesSet)
        replaceFragment(getFragmentById(tabId))
    }

    private lateinit var libraryFragment: LibraryFragment
    private lateinit var searchFragment: SearchFragment
    private lateinit var accountFragment: LatestAccountFragment
    private lateinit var cardsFragmentSwipe: CardsFragmentSwipe

    /**
     * When the global audio panel is expanded, onBackPressed runs before the switch. Each branch
     * resets the tapped tab's icon for the current theme, vibrates, shows the tab and returns true
     * so the bar marks it selected; unknown ids return false. Because setSelectedItemId behaves
     * like a tap, the selection changes made in getFragmentById also run this listener once it is
     * installed.
     */
    private val navigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            if (panelState.value == BaseActivityWithAudioPlayer.GlobalAudioPanelState.EXPANDED)
                onBackPressed()

            when (item.itemId) {
                R.id.navDiscover -> {
                    if (ThemeHelper.isDarkMode(this@BottomNavigationActivity)) {
                        bottomNavigation.menu.findItem(R.id.navDiscover)
                            ?.setIcon(R.drawable.discover_menu_tab_selector_dark)
                    } else {
                        bottomNavigation.menu.findItem(R.id.navDiscover)
                            ?.setIcon(R.drawable.discover_menu_tab_selector)
                    }
                    HapticFeedbackUtil.vibrate(bottomNavigation.context, 100)
                    replaceFragment(discoverFragment)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navLibrary -> {
                    if (ThemeHelper.isDarkMode(this@BottomNavigationActivity)) {
                        bottomNavigation.menu.findItem(R.id.navLibrary)
                            ?.setIcon(R.drawable.library_memu_tab_selector_dark)
                    } else {
                        bottomNavigation.menu.findItem(R.id.navLibrary)
                            ?.setIcon(R.drawable.library_menu_tab_selector)
                    }
                    HapticFeedbackUtil.vibrate(bottomNavigation.context, 100)
                    replaceFragment(libraryFragment)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navSearch -> {
                    if (ThemeHelper.isDarkMode(this@BottomNavigationActivity)) {
                        bottomNavigation.menu.findItem(R.id.navSearch)
                            ?.setIcon(R.drawable.search_menu_tab_selector_dark)
                    } else {
                        bottomNavigation.menu.findItem(R.id.navSearch)
                            ?.setIcon(R.drawable.search_menu_tab_selector)
                    }
                    HapticFeedbackUtil.vibrate(bottomNavigation.context, 100)
                    replaceFragment(searchFragment)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navAccount -> {
                    if (ThemeHelper.isDarkMode(this@BottomNavigationActivity)) {
                        bottomNavigation.menu.findItem(R.id.navAccount)
                            ?.setIcon(R.drawable.account_menu_tab_selector_dark)
                    } else {
                        bottomNavigation.menu.findItem(R.id.navAccount)
                            ?.setIcon(R.drawable.account_menu_tab_selector)
                    }
                    HapticFeedbackUtil.vibrate(bottomNavigation.context, 100)
                    replaceFragment(accountFragment)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navCards -> {
                    if (ThemeHelper.isDarkMode(this@BottomNavigationActivity)) {
                        bottomNavigation.menu.findItem(R.id.navCards)
                            ?.setIcon(R.drawable.library_card_tab_selector_dark)
                    } else {
                        bottomNavigation.menu.findItem(R.id.navCards)
                            ?.setIcon(R.drawable.library_card_tab_selector)
                    }
                    HapticFeedbackUtil.vibrate(bottomNavigation.context, 100)
                    replaceFragment(cardsFragmentSwipe)
                    return@OnNavigationItemSelectedListener true
                }
                else -> false
            }
        }

    /**
     * Only logs the error value, which is null on success; the referring params are not read.
     */
    private val branchListener =
        Branch.BranchReferralInitListener { referringParams: JSONObject?, error: BranchError? ->
            Timber.d("onInitFinished.....$error")
        }

    /**
     * Starts a Branch session for each true value the network LiveData delivers, while false and
     * null do nothing. Because it is observed with the activity as owner, values arrive only while
     * the activity is at least started.
     */
    private val activityNetworkObserver = Observer<Boolean?> { aBoolean ->
        if (aBoolean == true) {
            val branch = Branch.sessionBuilder(this)
            branch.withCallback(branchListener)
            branch.init()
        }
    }

    /**
     * Uses the action bar height as the bar height. When expanded, the container's bottom margin
     * is two heights and the panel sits one height up; when collapsed, the panel margin is 0 and
     * the container keeps one height. For example, a height of 56 px gives 112 and 56 when
     * expanded, and 56 and 0 when collapsed.
     */
    override fun onGlobalPlayerState(isExpanded: Boolean) {
        val mBottomNavHeight =
            AppUtils.getActionbarHeight(this@BottomNavigationActivity)
        if (isExpanded) {
            container.setMargins(0, 0, 0, mBottomNavHeight.times(2))
            setMarginForSlideUpPanel(
                0,
                0,
                0,
                mBottomNavHeight
            )
        } else {
            setMarginForSlideUpPanel(
                0,
                0,
                0,
                0
            )
            container.setMargins(0, 0, 0, mBottomNavHeight)
        }
    }

    override fun getLayoutId(): Int =
        R.layout.bottom_navigation_activity

    /**
     * Only intents carrying extras switch tabs, and a missing "fragment_id" reads as 0, which
     * lands on Discover. For Discover, the "searchQuery" extra, which may be null, is put in a new
     * arguments bundle on the existing discoverFragment.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null && intent.extras != null) {
            val menuId = intent.getIntExtra("fragment_id", 0)
            val searchQuery = intent.getStringExtra("searchQuery")

            // The previously shown tab is hidden by the tab listener, which runs when
            // getFragmentById sets selectedItemId. The replaceFragment call below then hides and
            // shows the same target, because activeFragment already points to it.
            activeFragment = getFragmentById(menuId)
            if (activeFragment is DiscoverFragment && DiscoverFragment.newInstance() != null) {
                val args = Bundle()
                args.putString("searchQuery", searchQuery)
                discoverFragment.arguments = args
            }
            replaceFragment(activeFragment)
        }
    }

    override fun onPause() {
        super.onPause()
        // The cookies are copied only when there are some, so an empty set is never passed to
        // updateCookiesToPrefs here.
        if (SessionManagerHelper.getInstance().cookiesSet.isNotEmpty()) {
            UserAccountPrefsHelper.getInstance(this).updateCookiesToPrefs(
                SessionManagerHelper.getInstance().cookiesSet
            )
        }
    }

    /**
     * Empty until Firebase returns a token; after that it holds the latest token, set by the
     * success listener.
     */
    var fcmToken: String = ""
    override fun initGUI() {
        fm = supportFragmentManager
        // Clearing before inflating keeps items from being added twice if the bar already holds a
        // menu from the layout.
        bottomNavigation.menu.clear()

        bottomNavigation.inflateMenu(R.menu.bottom_navigation_menu_with_cards)
        viewModel = ViewModelProvider(this)[BottomNavigationViewModel::class.java]
        experimentsForCardSwipe = ExperimentUtils.getExperimentVariantForCardsSwipe()
        // Makes the same per-tab icon choice as applyDayNight, done here so the first draw matches
        // the theme.
        if (ThemeHelper.isDarkMode(this)) {
            bottomNavigation.menu.findItem(R.id.navDiscover)
                ?.setIcon(R.drawable.discover_menu_tab_selector_dark)
        } else {
            bottomNavigation.menu.findItem(R.id.navDiscover)
                ?.setIcon(R.drawable.discover_menu_tab_selector)
        }
        if (ThemeHelper.isDarkMode(this)) {
            bottomNavigation.menu.findItem(R.id.navLibrary)
                ?.setIcon(R.drawable.library_memu_tab_selector_dark)
        } else {
            bottomNavigation.menu.findItem(R.id.navLibrary)
                ?.setIcon(R.drawable.library_menu_tab_selector)
        }
        if (ThemeHelper.isDarkMode(this)) {
            bottomNavigation.menu.findItem(R.id.navCards)
                ?.setIcon(R.drawable.library_card_tab_selector_dark)
        } else {
            bottomNavigation.menu.findItem(R.id.navCards)
                ?.setIcon(R.drawable.library_card_tab_selector)
        }
        if (ThemeHelper.isDarkMode(this)) {
            bottomNavigation.menu.findItem(R.id.navAccount)
                ?.setIcon(R.drawable.account_menu_tab_selector_dark)
        } else {
            bottomNavigation.menu.findItem(R.id.navAccount)
                ?.setIcon(R.drawable.account_menu_tab_selector)
        }
        if (ThemeHelper.isDarkMode(this)) {
            bottomNavigation.menu.findItem(R.id.navSearch)
                ?.setIcon(R.drawable.search_menu_tab_selector_dark)
        } else {
            bottomNavigation.menu.findItem(R.id.navSearch)
                ?.setIcon(R.drawable.search_menu_tab_selector)
        }
        // Must come after fm is assigned, since addAllFragments uses it, and before
        // getFragmentById and replaceFragment, which read the lateinit fragment fields.
        addAllFragments()
        // A launch with extras but no "fragment_id" reads 0 and so opens Discover through
        // getFragmentById's else branch.
        if (intent != null && intent.extras != null) {
            val fragmentId = intent.getIntExtra("fragment_id", 0)
            activeFragment = getFragmentById(fragmentId)
        } else {
            bottomNavigation.selectedItemId = R.id.navDiscover
            activeFragment = discoverFragment
        }
        // The first call hides and shows the same fragment, because activeFragment was just set to
        // it. This is how the starting tab, left hidden by addAllFragments, becomes visible.
        replaceFragment(activeFragment)
        // Installed after the starting tab is chosen, so the selectedItemId changes made above do
        // not trigger the listener's vibration and switch.
        bottomNavigation.setOnNavigationItemSelectedListener(
            navigationItemSelectedListener
        )
        // With the tint list set to null, the selector drawables show their own colours instead of
        // the bar's tint.
        bottomNavigation.itemIconTintList = null
        // Dark (bar colour included) is applied once the screen is up, whether or not AppCompat
        // told of it, unless the screen was made again before that.
        if (ThemeHelper.isDarkMode(this)) ContextCompat.getMainExecutor(this)
            .execute { if (!isDestroyed) applyDayNight(AppCompatDelegate.MODE_NIGHT_YES) }
        SessionManagerHelper.getInstance().networkLiveData.observe(this, activityNetworkObserver)
        configureAppRateUsDialog()
        UserAccountPrefsHelper.getInstance(this).isShowOfferMiniNag
        // The upload runs in a new IO coroutine scope that is not tied to the activity's
        // lifecycle, so it is not cancelled when the activity is destroyed. Each run of initGUI
        // requests the token and sends it again.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { result ->
            fcmToken = result
            CoroutineScope(Dispatchers.IO).launch {
                FirebaseTokenUtils.sendFcmToken(
                    this@BottomNavigationActivity,
                    fcmToken,
                    SessionManagerHelper.getInstance().unLinkSubjectId
                )
            }
        }
    }

    /**
     * Counts this launch with AppRate's monitor, then asks AppRate to show the dialog once its
     * thresholds are met: 3 install days, 4 launches and a 1-day remind interval. The button
     * listener does nothing.
     */
    private fun configureAppRateUsDialog() {
        AppRate.with(this)
            .setInstallDays(3)
            .setLaunchTimes(4)
            .setRemindInterval(1)
            .setShowLaterButton(true)
            .setOnClickButtonListener { which -> }
            .monitor()
        // Show a dialog if meets conditions
        AppRate.showRateDialogIfMeetsConditions(this)
    }

    /**
     * Besides returning the fragment, it moves the bar's selection to match, so callers need not
     * touch the bar. For example, 3 selects navSearch and returns searchFragment, while 0, 6 or -1
     * fall through to Discover.
     */
    private fun getFragmentById(id: Int): Fragment {
        return when (id) {
            NAVIGATE_DISCOVER_FRAG -> {
                bottomNavigation.selectedItemId = R.id.navDiscover
                discoverFragment
            }
            NAVIGATE_LIBRARY_FRAG -> {
                bottomNavigation.selectedItemId = R.id.navLibrary
                libraryFragment
            }
            NAVIGATE_SEARCH_FRAG -> {
                bottomNavigation.selectedItemId = R.id.navSearch
                searchFragment
            }
            NAVIGATE_ACCOUNT_FRAG -> {
                bottomNavigation.selectedItemId = R.id.navAccount
                accountFragment
            }
            NAVIGATE_CARDS_FRAG -> {
                bottomNavigation.selectedItemId = R.id.navCards
                cardsFragmentSwipe
            }
            else -> {
                bottomNavigation.selectedItemId = R.id.navDiscover
                discoverFragment
            }
        }
    }

    /**
     * A null from a newInstance leaves that field unset, and any later read of it throws
     * UninitializedPropertyAccessException.
     */
    private fun addAllFragments() {
        val df = DiscoverFragment.newInstance()
        if (df != null) {
            discoverFragment = df
        }
        val ll = LibraryFragment.newInstance()
        if (ll != null) {
            libraryFragment = ll
        }
        val sf = SearchFragment.newInstance()
        if (sf != null) {
            searchFragment = sf
        }
        val asf = LatestAccountFragment.newInstance()
        if (asf != null) {
            accountFragment = asf
        }
        val cf = CardsFragmentSwipe.newInstance()
        if (cf != null) {

            cardsFragmentSwipe = cf

            // Tells the cards tab through its "extra_source" argument that it is opened as a
            // standalone navigation tab.
            val bundle = Bundle()
            bundle.putString("extra_source", AppConstants.FROM_NAVIGATION_STANDALONE_TAB)
            cardsFragmentSwipe.arguments = bundle
        }

        bottomNavigation.selectedItemId = R.id.navDiscover
        val ft = fm.beginTransaction()
        // Fragments the manager restored into the container after recreation are removed first, so
        // only the five new instances share it.
        for (old in fm.fragments) if (old.id == R.id.container) ft.remove(old)
        ft.add(R.id.container, discoverFragment)
        ft.add(R.id.container, libraryFragment)
        ft.add(R.id.container, cardsFragmentSwipe)
        ft.add(R.id.container, searchFragment)
        ft.add(R.id.container, accountFragment)
        // All five start hidden, Discover included, and the caller's first replaceFragment shows
        // the chosen tab. No tags are set, so these fields are the only handles to the fragments.
        ft.hide(libraryFragment)
        ft.hide(cardsFragmentSwipe)
        ft.hide(searchFragment)
        ft.hide(accountFragment)
        ft.hide(discoverFragment)
        // commit is asynchronous, so the adds run later on the main thread; hide and show
        // transactions committed right after are queued behind them and apply in order.
        ft.commit()
    }

    /**
     * Hides the current tab and shows the given one in one transaction, then records it. Hidden
     * tabs keep their views, so their state survives switches. Passing the already active fragment
     * hides and then shows it, which leaves it visible.
     */
    fun replaceFragment(fragment: Fragment) {
        val ft = fm.beginTransaction()
        ft.hide(activeFragment)
        ft.show(fragment)
        ft.commit()
        activeFragment = fragment
    }
}
