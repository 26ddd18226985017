/*
 * Shows one book in a read mode and a listen mode, each a fragment, along with the header, footer
 * actions, a popup menu and a bottom panel. initGUI inflates three panel views, creates both
 * fragments and adds them hidden, then picks the book from the session or audio helper and opens
 * the mode named by the intent. activeFragment is the shared state that decides which fragment
 * receives forward, backward and index actions and which icons are drawn. Theme changes recolour
 * the screen, and network changes swap the content for an offline layout. Brightness, font size,
 * audio speed and theme are saved through the view model on every stop and on some theme and
 * network events.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.HandlerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.adapter.BookContentsAdapter
import co.oblatia.android.adapter.OnContentClickListener
import co.oblatia.android.adapter.ThemesRecyclerAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.fragment.AudioBookFragment
import co.oblatia.android.fragment.ReadBookPagesFragment
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.itemdecorator.DiscoverCategoriesDecoration
import co.oblatia.android.model.BookTheme
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.network.DownloadBookResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.CustomTypefaceSpan
import co.oblatia.android.viewmodel.ContentPagerViewModel

import com.google.android.material.slider.Slider

import java.util.HashMap

import kotlinx.android.synthetic.main.book_pages_activity.*

import timber.log.Timber

/**
 * The base class calls getLayoutId and initGUI. The global audio player bar is shown or hidden
 * through its methods, and onGlobalPlayerState lets this class move its own layouts out of that
 * bar's way.
 */
class BookPagesActivity : BaseActivityWithAudioPlayer(), PopupMenu.OnMenuItemClickListener {

    /**
     * Created in initGUI before the book is resolved, because opening a fragment already reads
     * themeInstance through updateFragmentSpecificActions.
     */
    lateinit var viewModel: ContentPagerViewModel
    private lateinit var popupMenu: PopupMenu
    /**
     * Either readBookPagesFragment or audioBookFragment. replaceFragment hides this one, so it
     * must always point at the fragment currently shown.
     */
    private lateinit var activeFragment: Fragment

    /**
     * Set only in getIntentsDataToOpenFragment. If no book can be found there, initGUI finishes
     * the activity before any code that reads this field runs.
     */
    private lateinit var selectedBookItem: BooksItem

    private lateinit var readBookPagesFragment: ReadBookPagesFragment
    private lateinit var audioBookFragment: AudioBookFragment
    /**
     * Comes from the "fragment_id" extra. 0 opens read mode and any other value opens listen mode.
     */
    private var resultantFragmentId = -1
    private var isFromGlobalAudioPlayer = false
    /**
     * Means more than a live connection: it is also true offline when the book is in the user's
     * downloads. It gates the navigation buttons, the index taps and the menu actions.
     */
    private var isConnectedToNetwork = false
    private var isFromNotification = false
    /**
     * Becomes true only when the user lets go of the brightness slider. It is passed to the view
     * model each time settings are saved.
     */
    private var isBrightnessAdjustedByUser = false
    /**
     * Holds the BOTTOM_DIALOG_* value of the open panel, or -1 when none is open.
     * showBottomSheetDialog uses it to close a panel when the same button is pressed again.
     */
    private var currentVisibleBottomOption = -1
    private lateinit var readContentsIndexesAdapter: BookContentsAdapter
    private lateinit var themesAdapter: ThemesRecyclerAdapter
    private var selectedThemeModel: ThemeModel? = null
    /**
     * The three panel views are inflated once in initGUI. They are moved in and out of
     * bottomSheetPanelVew as needed, never inflated again.
     */
    private lateinit var adjustAlphabetsView: View
    private lateinit var indexesView: View
    private lateinit var bookActionsView: View

    /**
     * A null theme makes the observer reparse the theme list and post the current theme back to
     * the same LiveData. That delivers a non-null value and runs the recolouring below.
     */
    private val themeModelObserver = Observer<ThemeModel?> {
        if (it == null) {
            BookTheme.getInstance(this).parseThemes()
            viewModel.themeLiveData.value = BookTheme.getInstance(this).currentTheme
            return@Observer
        }
        selectedThemeModel = it
        // Color.parseColor throws on a malformed colour string, so every theme must carry valid
        // background and bottom panel colours.
        val backgroundColor = Color.parseColor(it.backgroundColor)
        val bottomPanelColor = Color.parseColor(it.bottomPanelColor)
        parentLayout.setBackgroundColor(backgroundColor)
        (adjustAlphabetsView as CardView).setCardBackgroundColor(bottomPanelColor)
        adjustAlphabetsView.setBackgroundColor(bottomPanelColor)
        bookActionsView.setBackgroundColor(bottomPanelColor)
        footer.setBackgroundColor(bottomPanelColor)
        headerDivider.setBackgroundColor(bottomPanelColor)

        // Bottom panel
        indexesView.setBackgroundColor(backgroundColor)
        indexesView.findViewById<RecyclerView>(R.id.contentsIndexRecyclerView)
            .setBackgroundColor(backgroundColor)
        indexesView.findViewById<AppCompatTextView>(R.id.indexesTitle)
            .setTextColor(Color.parseColor(it.fontColor))
        indexesView.findViewById<View>(R.id.tableOfContentsDivider)
            .setBackgroundColor(Color.parseColor(it.fontColor))
        // The themes adapter exists only if initFontAndThemeBottomView found at least one theme.
        if (this::themesAdapter.isInitialized) themesAdapter.updateThemeItems(it)
        readBookPagesFragment.updateThemeChanges(it)
        updateBottomActionIcons()
        audioBookFragment.updateThemeChanges(it)

    }

    /**
     * A lost connection still counts as connected when the book is in downloads. Example: offline
     * with the book downloaded gives true, so the pages stay visible and the offline layout is not
     * shown.
     */
    val networkObserver = Observer<Boolean> {
        isConnectedToNetwork = if(!it){
            UserAccountPrefsHelper.getInstance(this).isBookInDownloads(selectedBookItem.objectId)
        }else{
            true
        }
        if (isConnectedToNetwork) {
            contentFragLayout.visibility = View.VISIBLE
            noNetworkLayout.visibility = View.GONE
            footer.visibility = View.VISIBLE
            // In listen mode only the audio fragment is refreshed. In read mode the pages reload
            // and the current slider values and theme are saved, which requires selectedThemeModel
            // to be non-null.
            if (!isCurrentFragmentIsReadFrag()) {
                audioBookFragment.updateNetworkConnectivityState()
            } else {
                readBookPagesFragment.updateAdapter()
                viewModel.updateBrightnessAndFont(
                    isBrightnessAdjustedByUser,
                    adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
                        .value.toInt(),
                    adjustAlphabetsView.findViewById<Slider>(R.id.adjustFontSize)
                        .value,
                    audioBookFragment.getAudioSpeed(),
                    selectedThemeModel!!
                )
            }
        } else {
            // The offline layout uses the theme background so it matches the rest of the screen.
            // Any open panel is closed because the footer that opened it is now hidden.
            noNetworkLayout.setBackgroundColor(Color.parseColor(viewModel.themeInstance.currentTheme?.backgroundColor))
            contentFragLayout.visibility = View.GONE
            noNetworkLayout.visibility = View.VISIBLE
            footer.visibility = View.GONE
            hideBottomSheetPanel()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.book_pages_activity
    }

    /**
     * Tapping a chapter in the read index is ignored when no content is available. Otherwise the
     * chapters are passed sorted by displayOrder, the same order the index adapter was built with,
     * so a chapter id resolves within the same list the user saw.
     */
    private val contentClickListener = object : OnContentClickListener{
        override fun onContentSelected(contentId: String) {
            if(!isConnectedToNetwork){
                return
            }
            var text = selectedBookItem.text ?: emptyList()
            // Example: chapters with displayOrder 3, 1, 2 come out as 1, 2, 3.
            text = text.sortedWith(compareBy { it.displayOrder })
            readBookPagesFragment.loadSelectedContentData(contentId, text)
            hideBottomSheetPanel()
        }
    }

    /**
     * Picking a theme saves it together with the current slider values and audio speed. Applying
     * the colours to the screen happens when the view model posts the new theme to themeLiveData
     * and themeModelObserver runs.
     */
    private val onThemeClickListener = object : ThemesRecyclerAdapter.OnThemeClickListener {
        override fun onThemeSelected(themeModel: ThemeModel) {
            selectedThemeModel = themeModel
            AnalyticsUtils.logThemeColorEvent(this@BookPagesActivity, themeModel.themeName)
            viewModel.updateBrightnessAndFont(
                isBrightnessAdjustedByUser,
                adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
                    .value.toInt(),
                adjustAlphabetsView.findViewById<Slider>(R.id.adjustFontSize)
                    .value,
                audioBookFragment.getAudioSpeed(),
                selectedThemeModel!!
            )
            // Update UI
            hideBottomSheetPanel()
            noNetworkLayout.setBackgroundColor(Color.parseColor(themeModel.backgroundColor))
            audioBookFragment.updateThemeChanges(themeModel)
        }
    }

    /**
     * Redraws every theme-dependent icon and text colour from themeInstance.currentTheme, not from
     * the observed value. On locked books the lock icon replaces the read or listen icon.
     */
    private fun updateBottomActionIcons() {
        updateFragmentSpecificActions()
        val currentTheme = viewModel.themeInstance.currentTheme
        backIcon.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.backIcon
            )
        )
        bookTitle.setTextColor(Color.parseColor(currentTheme?.fontColor))
        authorName.setTextColor(Color.parseColor(currentTheme?.authorNameColor))
        bookMoreOptions.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.verticalDotsIcon
            )
        )
        actionBookIndex.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.bookIndexesIcon
            )
        )
        actionAlphabet.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.fontChangeIcon
            )
        )
        // Book actions bottom sheet
        bookActionsView.findViewById<AppCompatImageView>(R.id.listenAction).setImageResource(
            if (AppUtils.canAccessListen(
                    this,
                    selectedBookItem
                )
            ) FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.listenIcon
            ) else FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.lockIcon
            )
        )
        bookActionsView.findViewById<AppCompatTextView>(R.id.listenActionLabel)
            .setTextColor(Color.parseColor(currentTheme?.fontColor))
        bookActionsView.findViewById<AppCompatImageView>(R.id.readAction).setImageResource(
            if (AppUtils.canAccessRead(
                    this,
                    selectedBookItem
                )
            ) FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.bookIcon
            ) else FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.lockIcon
            )
        )
        bookActionsView.findViewById<AppCompatTextView>(R.id.readActionLabel)
            .setTextColor(Color.parseColor(currentTheme?.fontColor))

        // Font and brightness adjust views
        val fontChangeSmall =
            adjustAlphabetsView.findViewById<AppCompatImageView>(R.id.fontSmall)
        fontChangeSmall.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.adjustFontSmall
            )
        )
        val fontChangeLarge =
            adjustAlphabetsView.findViewById<AppCompatImageView>(R.id.fontLarge)
        fontChangeLarge.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.adjustFontBig
            )
        )
        val brightnessLow =
            adjustAlphabetsView.findViewById<AppCompatImageView>(R.id.brightnessLow)
        brightnessLow.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.brightnessLow
            )
        )
        val brightnessHigh =
            adjustAlphabetsView.findViewById<AppCompatImageView>(R.id.brightnessHigh)
        brightnessHigh.setImageResource(
            FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.brightnessHigh
            )
        )
        // Makes the index rows redraw so they pick up the new theme.
        readContentsIndexesAdapter.notifyDataSetChanged()
    }

    /**
     * Sets the footer icons that depend on the mode. Read mode gets page arrows and the book icon.
     * Listen mode gets audio arrows and the listen icon. Either mode shows the lock icon when that
     * mode's content cannot be accessed.
     */
    private fun updateFragmentSpecificActions() {
        val currentTheme = viewModel.themeInstance.currentTheme
        val isRead = isCurrentFragmentIsReadFrag()
        val nextIcon: Int
        val prevIcon: Int
        val bookReadIcon: Int
        if (isRead) {
            nextIcon = FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.actionNext
            )
            prevIcon =
                FileUtils.getDrawableImageResourceId(this, currentTheme?.actionPrev)
            bookReadIcon = if(AppUtils.canAccessRead(this, selectedBookItem)
                ) FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.bookIcon
            ) else FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.lockIcon
            )
        } else {
            nextIcon = FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.audioActionNext
            )
            prevIcon = FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.audioActionPrev
            )
            bookReadIcon = if(AppUtils.canAccessListen(this, selectedBookItem)
                ) FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.listenIcon
            ) else FileUtils.getDrawableImageResourceId(
                this,
                currentTheme?.lockIcon
            )
        }
        actionForward.setImageResource(nextIcon)
        actionBackward.setImageResource(prevIcon)
        actionBookRead.setImageResource(bookReadIcon)
    }

    /**
     * Both fragments are added once to the same container and start hidden. Switching modes only
     * hides and shows them, so each keeps its state. Copies restored with a recreated activity are
     * removed first, so the container never holds a second copy.
     */
    private fun addAllFragments() {
        supportFragmentManager.beginTransaction().apply {
            // A fragment restored by the system is found by its container id and removed in the
            // same transaction that adds the new pair.
            for (old in supportFragmentManager.fragments) if (old.id == R.id.contentFragLayout) remove(old)
            add(
                R.id.contentFragLayout,
                readBookPagesFragment
            )
            add(
                R.id.contentFragLayout,
                audioBookFragment
            )
            hide(readBookPagesFragment)
            hide(audioBookFragment)
        }.commitNow()
    }

    /**
     * Menu titles reflect the stored download, library and finished state. onMenuItemClick
     * compares the tapped title with the plain resource strings to choose between adding and
     * removing, so the text here must stay equal to those strings.
     */
    fun updateMenuItemTitles() {
        val download = if (UserAccountPrefsHelper.getInstance(this)
                .isBookInDownloads(selectedBookItem.objectId)
        ) {
            resources.getString(R.string.remove_from_downloads_text)
        } else {
            resources.getString(R.string.add_to_downloads_text)
        }

        val addToLib = if (UserAccountPrefsHelper.getInstance(this)
                .checkCurrentBookIsInLibrary(selectedBookItem.bookId)
        ) {
            resources.getString(R.string.remove_from_library_text)
        } else {
            resources.getString(R.string.add_to_library_text)
        }
        val markAsFinished = if (UserAccountPrefsHelper.getInstance(this)
                .isBookMarkedAsFinished(selectedBookItem.objectId)
        ) {
            resources.getString(R.string.mark_as_finished_restart_state_text)
        } else {
            resources.getString(R.string.mark_as_finished_state_text)
        }
        val markAsFinishedSpannableString = SpannableString(markAsFinished)
        val download_menu_text = SpannableString(download)
        val addToLibSpannable = SpannableString(addToLib)
        val share = resources.getString(R.string.share_book_text)
        val shareSpannable = SpannableString(share)
        var font = ResourcesCompat.getFont(this, R.font.sf_pro_display_regular)
        // ResourcesCompat.getFont can return null, in which case the default typeface is used and
        // the non-null assertion below holds.
        if (font == null) {
            font = Typeface.DEFAULT
        }
        val largeCustom = CustomTypefaceSpan("sf_pro_display_regular", font!!)
        // Each span covers the whole title from index 0 to its length, so the entire label is
        // drawn in the one typeface.
        download_menu_text.setSpan(largeCustom, 0, download_menu_text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        addToLibSpannable.setSpan(largeCustom, 0, addToLibSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        shareSpannable.setSpan(largeCustom, 0, shareSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        markAsFinishedSpannableString.setSpan(largeCustom, 0, markAsFinishedSpannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        popupMenu.menu?.findItem(R.id.addToDownloads)?.title = download_menu_text
        popupMenu.menu?.findItem(R.id.addToLib)?.title = addToLibSpannable
        popupMenu.menu?.findItem(R.id.shareBook)?.title = shareSpannable
        popupMenu.menu?.findItem(R.id.markAsFinished)?.title = markAsFinishedSpannableString
    }

    /**
     * Fills the font and theme panel. The theme list is hidden when there are no themes. Both the
     * slider and the window start at the stored brightness, capped at 255. The system brightness
     * setting is then watched so later changes outside the app are applied too.
     */
    private fun initFontAndThemeBottomView() {
        val themes = viewModel.themeInstance.getThemesList()
        adjustAlphabetsView.findViewById<RecyclerView>(R.id.themesRecyclerView).removeAllViews()
        adjustAlphabetsView.findViewById<RecyclerView>(R.id.themesRecyclerView).visibility =
            if (themes.isNotEmpty()) View.VISIBLE else View.GONE
        if (themes.isNotEmpty()) {
            themesAdapter =
                ThemesRecyclerAdapter(
                    themes,
                    viewModel.themeInstance.currentTheme,
                    onThemeClickListener
                )
            adjustAlphabetsView.findViewById<RecyclerView>(R.id.themesRecyclerView).adapter = themesAdapter
        }
        // Apply brightness and scale
        adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
            .valueTo = 255f
        // The slider's upper bound was just set to 255, and a larger stored value is capped to
        // stay inside it. Example: a stored 300 becomes 255 on the slider and 1.0 for the window.
        adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness).value =
            if (viewModel.themeInstance.getBrightness() > 255
            ) 255f else viewModel.themeInstance.getBrightness().toFloat()
        adjustAlphabetsView.findViewById<Slider>(R.id.adjustFontSize).value =
            viewModel.themeInstance.fontSize
        changeBrightnessOfWindow(
            if (viewModel.themeInstance.getBrightness() > 255
            ) 255 else viewModel.themeInstance.getBrightness()
        )
        // The observer is removed in onDestroy.
        contentResolver.registerContentObserver(
            Settings.System.getUriFor("screen_brightness"),
            false, contentObserver
        )
    }

    /**
     * A circle outline marks the active mode's action. A mode whose duration is 0 has its action
     * row hidden entirely.
     */
    private fun initBookActionsBottomView() {
        val readIcon = resources.getDrawable(R.drawable.circle_outline, null)
        bookActionsView.findViewById<AppCompatImageView>(R.id.readAction)
            .background = if (activeFragment == readBookPagesFragment) readIcon else null
        bookActionsView.findViewById<AppCompatImageView>(R.id.listenAction)
            .background = if (activeFragment == audioBookFragment) readIcon else null


        bookActionsView.findViewById<LinearLayout>(R.id.readLayout).visibility =
            if (selectedBookItem.bookTextDuration > 0) View.VISIBLE else View.GONE
        bookActionsView.findViewById<LinearLayout>(R.id.listenLayout).visibility =
            if (selectedBookItem.bookAudioDuration > 0) View.VISIBLE else View.GONE
        bookActionsView.findViewById<AppCompatImageView>(R.id.readAction)
            .setOnClickListener {

                // A locked read action leads to the subscription screen instead of switching mode.
                if (AppUtils.canAccessRead(this, selectedBookItem)) {
                    AnalyticsUtils.logEBookButtonClickEvent(
                        this,
                        selectedBookItem,
                        "From Listen"
                    )
                    bookActionsView.findViewById<AppCompatImageView>(R.id.readAction).background =
                        readIcon
                    bookActionsView.findViewById<AppCompatImageView>(R.id.listenAction).background =
                        null
                    // The fragment is swapped only if read mode is not already active.
                    if (!isCurrentFragmentIsReadFrag()) {
                        replaceFragment(readBookPagesFragment)
                    }
                } else {
                    launchMainNagScreen()
                }
                hideBottomSheetPanel()
            }
        bookActionsView.findViewById<AppCompatImageView>(R.id.listenAction)
            .setOnClickListener {

                // A locked listen action leads to the subscription screen, as the read action
                // does.
                if (AppUtils.canAccessListen(this, selectedBookItem)) {
                    AnalyticsUtils.logAudioScreenEvent(this, selectedBookItem, false, "From Read")
                    bookActionsView.findViewById<AppCompatImageView>(R.id.listenAction).background =
                        readIcon
                    bookActionsView.findViewById<AppCompatImageView>(R.id.readAction).background =
                        null
                    replaceFragment(audioBookFragment)
                }else {
                    launchMainNagScreen()
                }
                hideBottomSheetPanel()
            }
    }

    /**
     * The subscription screen opens only while the session reports a connection. Otherwise a
     * no-internet toast is shown.
     */
    private fun launchMainNagScreen() {
        // Launch Main nag
        if (SessionManagerHelper.getInstance().networkLiveData.value == true) {
            val mainNagIntent = Intent(this, IRMainNagActivity::class.java)
            mainNagIntent
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A negative request code means no result is delivered back.
            startActivityForResult(mainNagIntent, -1, null)
        }else{
            Toast.makeText(this, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Besides hiding the panel, this restores the global player layout. It also turns off index
     * highlighting in the audio list and redraws the row of the currently playing track. Resetting
     * currentVisibleBottomOption to -1 lets the next button press open a panel rather than toggle
     * one.
     */
    private fun hideBottomSheetPanel() {
        bottomSheetPanelVew.visibility = View.GONE
        handleGlobalPlayerStates()
        audioBookFragment.contentsAdapter.isFromIndexes = false
        if (!isCurrentFragmentIsReadFrag()) {
            audioBookFragment.contentsAdapter.notifyItemChanged(AudioPlayerHelper.getInstance(this).getCurrentWindowIndex())
        }
        currentVisibleBottomOption = -1
    }

    /**
     * In listen mode on the book that is already playing, the global player bar is hidden because
     * the fragment shows that playback itself. Otherwise, while the global player is playing or
     * paused, margins are reserved and the bar is shown after 50 ms. The string arguments are only
     * callback tokens.
     */
    private fun handleGlobalPlayerStates() {
        if (!isCurrentFragmentIsReadFrag() && AudioPlayerHelper.getInstance(this)
                .isSelectedBookIsSameAsPlayingBook(
                    selectedBookItem
                )
        ) {
            hideGlobalAudioPlayerLayout()
            onGlobalPlayerState(false)
        } else if (SessionManagerHelper.getInstance().audioPlayingLiveData.value == SessionManagerHelper.GlobalAudioPlayer.PLAY
            || SessionManagerHelper.getInstance().audioPlayingLiveData.value == SessionManagerHelper.GlobalAudioPlayer.PAUSE
        ) {
            onGlobalPlayerState(true)
            HandlerCompat.postDelayed(Handler(Looper.getMainLooper()), {
                showGlobalAudioPlayerLayout()
            }, "GAP1", 50)
        }
        // With no global player state at all, margins are cleared after the same delay. This check
        // is separate from the ones above, so it can also run after the first branch.
        if (SessionManagerHelper.getInstance().audioPlayingLiveData.value == null) {
            HandlerCompat.postDelayed(Handler(Looper.getMainLooper()), {
                onGlobalPlayerState(false)
            }, "GAP2", 50)
        }
    }

    /**
     * commit is asynchronous, but activeFragment is updated right away. The icon and player checks
     * that follow already see the new mode.
     */
    private fun replaceFragment(
        fragment: Fragment
    ) {
        supportFragmentManager.beginTransaction().apply {
            hide(activeFragment)
            show(fragment)
        }.commit()
        activeFragment = fragment
        updateFragmentSpecificActions()
        handleGlobalPlayerStates()
    }

    /**
     * Adds the book only when it is not already in the library, so repeated calls do not add
     * duplicates.
     */
    fun checkAndAddBookToLibrary() {
        // Here we need to check whether the book is in the library or not
        // If it is not in there, we need to add it to the library
        if (!UserAccountPrefsHelper.getInstance(this)
                .checkCurrentBookIsInLibrary(selectedBookItem.bookId)
        ) {
            BookMoreOptionsHelper.getInstance(this)
                .addBookToLibraryBooks(selectedBookItem)
        }
    }

    private fun setOnClickListeners() {
        popupMenu.setOnMenuItemClickListener(this)

        bookMoreOptions.setOnClickListener {
            popupMenu.show()
        }

        backIcon.setOnClickListener {
            onBackPressed()
        }

        // activeFragment decides whether the arrows turn pages or skip tracks. Both are ignored
        // when no content is available.
        actionBackward.setOnClickListener {
            if(!isConnectedToNetwork){
                return@setOnClickListener
            }
            when (activeFragment) {
                is ReadBookPagesFragment -> {
                    readBookPagesFragment.performActionBackward()
                }
                is AudioBookFragment -> {
                    audioBookFragment.playPreviousAudio()
                }
            }
        }

        actionForward.setOnClickListener {
            if(!isConnectedToNetwork){
                return@setOnClickListener
            }
            when (activeFragment) {
                is ReadBookPagesFragment -> {
                    readBookPagesFragment.performActionForward()
                }
                is AudioBookFragment -> {
                    audioBookFragment.playNextAudio()
                }
            }
        }

        actionAlphabet.setOnClickListener {
            showBottomSheetDialog(BOTTOM_DIALOG_ALPHABET)
        }

        actionBookRead.setOnClickListener {
            showBottomSheetDialog(BOTTOM_DIALOG_BOOK_ACTIONS)
        }

        actionBookIndex.setOnClickListener {
            showBottomSheetDialog(BOTTOM_DIALOG_INDEXES)
        }

        // The font size changes live as the slider moves. The analytics event is logged only when
        // the finger is lifted, so one drag logs one value.
        adjustAlphabetsView.findViewById<Slider>(R.id.adjustFontSize)
            .addOnChangeListener { slider, value, fromUser ->
                readBookPagesFragment.updateTextSize(value)
            }

        adjustAlphabetsView.findViewById<Slider>(R.id.adjustFontSize)
            .addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {

                }

                override fun onStopTrackingTouch(slider: Slider) {
                    AnalyticsUtils.logReadScaleChangedEvent(this@BookPagesActivity, adjustAlphabetsView
                        .findViewById<Slider>(R.id.adjustFontSize).value.toInt())
                }
            })

        // The window brightness follows the slider live. The user-adjusted flag is set only when
        // the finger is lifted.
        adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
            .addOnChangeListener { _, value, _ ->
                changeBrightnessOfWindow(value.toInt())
            }
        adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
            .addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {

                }

                override fun onStopTrackingTouch(slider: Slider) {
                    isBrightnessAdjustedByUser = true
                    AnalyticsUtils.logScreenBrightnessChangedEvent(this@BookPagesActivity, adjustAlphabetsView
                        .findViewById<Slider>(R.id.adjustBrightness).value.toInt())
                }
            })
    }

    /**
     * Maps the 0 to 255 slider range onto the window's 0 to 1 brightness. Example: 128 / 255 gives
     * about 0.50.
     */
    private fun changeBrightnessOfWindow(progress: Int) {
        val lp = window.attributes
        lp.screenBrightness = progress / 255.0f
        window.attributes = lp
    }

    /**
     * While the global player is playing, content and panel get a bottom margin equal to the
     * action bar height so the player bar does not cover them. The exception is listen mode on the
     * playing book, where the bar is hidden and the margins are cleared.
     */
    override fun onGlobalPlayerState(isPlaying: Boolean) {
        val height = AppUtils.getActionbarHeight(this)
        if (isPlaying) {
            if (!isCurrentFragmentIsReadFrag() && AudioPlayerHelper.getInstance(this)
                    .isSelectedBookIsSameAsPlayingBook(
                        selectedBookItem
                    )
            ) {
                hideGlobalAudioPlayerLayout()
                setMarginForSlideUpPanel(0, 0, 0, 0)
                contentFragLayout.setMargins(0, 0, 0, 0)
            } else {
                contentFragLayout.setMargins(0, 0, 0, height)
                setMarginForSlideUpPanel(0, 0, 0, height)
            }
        } else {
            setMarginForSlideUpPanel(0, 0, 0, 0)
            contentFragLayout.setMargins(0, 0, 0, 0)
        }
    }

    /**
     * On return to the screen the global bar is hidden again if this screen is already playing the
     * same book.
     */
    override fun onResume() {
        super.onResume()
        if (!isCurrentFragmentIsReadFrag() && AudioPlayerHelper.getInstance(this)
                .isSelectedBookIsSameAsPlayingBook(
                    selectedBookItem
                )
        ) {
            hideGlobalAudioPlayerLayout()
        }
    }

    /**
     * Saves the current slider values, audio speed and theme each time the screen stops.
     * selectedThemeModel must be non-null here.
     */
    override fun onStop() {
        super.onStop()
        viewModel.updateBrightnessAndFont(
            isBrightnessAdjustedByUser,
            adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
                .value.toInt(),
            adjustAlphabetsView.findViewById<Slider>(R.id.adjustFontSize)
                .value,
            audioBookFragment.getAudioSpeed(),
            selectedThemeModel!!
        )
    }

    private fun getIntentsDataToOpenFragment() {
        if (intent.extras != null) {
            // Where the book comes from depends on the flags. With is_from_gap set it is the
            // session's stored book, if there is one. Otherwise it is the helper's current audio
            // book when the screen was opened from a notification, or its other audio book.
            val bookObj = SessionManagerHelper.getInstance().intentExtraBookObj
            isFromGlobalAudioPlayer =
                intent.getBooleanExtra("is_from_gap", false)
            isFromNotification =
                intent.getBooleanExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION, false)
            val audioBookItem = if (isFromNotification) {
                AudioPlayerHelper.getInstance(this).currentAudioBookItem
            } else {
                AudioPlayerHelper.getInstance(this).anotherAudioBookItem
            }
            resultantFragmentId = intent.getIntExtra("fragment_id", 0)
            val bundle = Bundle()
            when {
                isFromGlobalAudioPlayer -> {
                    if (bookObj != null) selectedBookItem = bookObj
                }
                audioBookItem != null -> {
                    selectedBookItem = audioBookItem
                }
            }
            // With no book resolved, the home screen is started and this activity finishes.
            // initGUI repeats the check because returning from here does not stop it.
            if (!this::selectedBookItem.isInitialized) {
                val intentHome =
                    Intent(
                        this,
                        BottomNavigationActivity::class.java
                    )
                intentHome
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivityForResult(intentHome, -1, null)
                finish()
                return
            }
            Timber.e("Book Actvity...GAP: $isFromGlobalAudioPlayer...Title: ${selectedBookItem.title}")
            // The chosen book is stored back in the session so later openings with the is_from_gap
            // flag can find it.
            SessionManagerHelper.getInstance().intentExtraBookObj = selectedBookItem
            bookTitle.text = selectedBookItem.title
            authorName.text = selectedBookItem.authorName
            bundle.putString(
                "content_id",
                intent.getStringExtra("content_id")
            )
            // Both fragments get the same bundle, so both start from the same content_id extra.
            readBookPagesFragment.arguments = bundle
            audioBookFragment.arguments = bundle
            var text = selectedBookItem.text ?: emptyList()
            if (text.isNotEmpty()) {
                text = text.sortedWith(compareBy { it.displayOrder })
            }
            // The read index adapter is built once here, from the chapters sorted by displayOrder.
            readContentsIndexesAdapter = BookContentsAdapter(
                text,
                contentClickListener
            )
            readContentsIndexesAdapter.isFromIndexes = true

            var audio = selectedBookItem.audio ?: emptyList()
            if (audio.isNotEmpty()) {
                audio = audio.sortedWith(compareBy { it.displayOrder })
            }
            // A missing fragment_id reads as 0 and opens read mode.
            if (resultantFragmentId == 0) {
                replaceFragment(readBookPagesFragment)
            } else {
                replaceFragment(audioBookFragment)
            }
        } else {
            // Show error message
            AppUtils.getSnackBar(
                contentLayout, resources.getString(R.string.oops_error_text)
            ).apply {
                setAction("Dismiss") {
                    finish()
                }
                show()
            }
        }
    }

    companion object {
        /**
         * Match the fragment_id extra values: 0 opens read mode and any other value opens listen
         * mode.
         */
        const val BOOK_PAGES_READ = 0
        const val BOOK_PAGES_AUDIO = 1

        /**
         * Values stored in currentVisibleBottomOption to say which panel is open.
         */
        private const val BOTTOM_DIALOG_ALPHABET = 0
        private const val BOTTOM_DIALOG_BOOK_ACTIONS = 1
        private const val BOTTOM_DIALOG_INDEXES = 2
    }

    /**
     * Dims an arrow to half opacity and makes it unclickable at either end. Example: position 0 of
     * 3 leaves forward active and backward dimmed, and position 2 of 3 dims forward. Nothing
     * changes while the index panel, value 2, is open.
     */
    fun updateForwardBackwardIcons(position: Int, size: Int) {
        if(currentVisibleBottomOption == 2){
            return
        }
        actionForward.alpha = if ((position + 1) < size) 1.0f else 0.5f
        actionBackward.alpha = if (position > 0) 1.0f else 0.5f
        actionForward.isClickable = actionForward.alpha > 0.5f
        actionBackward.isClickable = actionBackward.alpha > 0.5f
    }

    /**
     * Dims and disables both arrows whatever the position, for example while there is nothing to
     * move through.
     */
    fun disableForwardBackwardIcons(){
        actionForward.isClickable = false
        actionBackward.isClickable = false
        actionForward.alpha = 0.5f
        actionBackward.alpha = 0.5f
    }

    /**
     * Order matters here. The fragments and the view model must exist before the book is resolved,
     * because opening a mode redraws icons through the view model. The panels, menu titles and
     * listeners are built only after a book is known.
     */
    override fun initGUI() {
        indexesView = layoutInflater.inflate(R.layout.indexes_bottom_dialog, null) as View
        bookActionsView = layoutInflater.inflate(R.layout.book_actions_bottom_dialog, null) as View
        adjustAlphabetsView = layoutInflater.inflate(R.layout.adjust_alphabet_bottom_dialog, null) as View
        // The popup menu is anchored to the more-options button and aligned to its end edge.
        popupMenu = PopupMenu(this, bookMoreOptions, Gravity.END)
        popupMenu.menuInflater.inflate(R.menu.book_more_options, popupMenu.menu)
        SessionManagerHelper.getInstance().networkLiveData.observe(
            this, networkObserver
        )
        // A touch outside the shown bottom sheet content closes the panel
        bottomSheetPanelVew.setOnTouchListener { _, event ->
            val rect = Rect()
            if (bottomSheetPanelVew.getChildAt(0) != null) {
                bottomSheetPanelVew.getChildAt(0).getGlobalVisibleRect(rect)
                if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideBottomSheetPanel()
                }
            }
            true
        }
        BookMoreOptionsHelper.getInstance(this).downloadMutableLiveData
            .observe(this, downloadBookObserver)
        BookMoreOptionsHelper.getInstance(this).libraryMutableLiveData
            .observe(this, libDownloadTitleChangeObserver)
        // newInstance may return null, in which case the lateinit field stays unset and its first
        // read throws.
        AudioBookFragment.newInstance()?.let {
            audioBookFragment = it
            audioBookFragment.setFromBookOverview(true)
        }
        ReadBookPagesFragment.newInstance()?.let {
            readBookPagesFragment = it
        }
        // Read mode is the starting assumption. The first replaceFragment hides this fragment
        // before showing the mode the intent asked for.
        activeFragment = readBookPagesFragment

        viewModel = ViewModelProvider(this)[ContentPagerViewModel::class.java]
        selectedThemeModel = viewModel.themeInstance.currentTheme
        addAllFragments()
        getIntentsDataToOpenFragment()
        if (!this::selectedBookItem.isInitialized) {
            val intentHome = Intent(this, BottomNavigationActivity::class.java)
            intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(intentHome, -1, null)
            finish()
            return
        }
        viewModel.themeLiveData.observe(this, themeModelObserver)
        initFontAndThemeBottomView()
        initBookActionsBottomView()
        indexesView.findViewById<RecyclerView>(R.id.contentsIndexRecyclerView).addItemDecoration(
            DiscoverCategoriesDecoration(resources.getDrawable(R.drawable.list_divider, null), 0)
        )
        updateMenuItemTitles()
        setOnClickListeners()
    }

    /**
     * Back first closes an open panel. Then it leaves with a slide-down animation when opened from
     * the global player, goes to the home screen when opened from a notification, or falls back to
     * the default behaviour.
     */
    override fun onBackPressed() {
        if (bottomSheetPanelVew.visibility == View.VISIBLE) {
            hideBottomSheetPanel()
        } else if (isFromGlobalAudioPlayer) {
            finish()
            overridePendingTransition(0, R.anim.slide_down)
        } else if (isFromNotification) {
            val homeIntent = Intent(this, BottomNavigationActivity::class.java)
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(homeIntent, -1, null)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        contentResolver.unregisterContentObserver(contentObserver)
        super.onDestroy()
    }

    /**
     * Pressing the button of the open panel closes it. Any other choice clears the panel and hides
     * the global player bar. The chosen view is detached from any previous parent, because a view
     * can only have one parent and addView on an attached view throws.
     */
    private fun showBottomSheetDialog(who_to_show: Int) {
        if (currentVisibleBottomOption == who_to_show) {
            hideBottomSheetPanel()
            bottomSheetPanelVew.removeAllViews()
            return
        }
        bottomSheetPanelVew.removeAllViews()
        hideGlobalAudioPlayerLayout()
        currentVisibleBottomOption = who_to_show

        when (who_to_show) {
            BOTTOM_DIALOG_ALPHABET -> {
                if (adjustAlphabetsView.parent != null) {
                    (adjustAlphabetsView.parent as ViewGroup).removeView(adjustAlphabetsView)
                }
                bottomSheetPanelVew.addView(adjustAlphabetsView)
                bottomSheetPanelVew.gravity = Gravity.BOTTOM
                // The font size controls are shown only in read mode. Listen mode keeps just the
                // brightness and theme controls.
                adjustAlphabetsView.findViewById<LinearLayout>(R.id.adjustFontLayout).visibility =
                    if (isCurrentFragmentIsReadFrag()) View.VISIBLE else View.GONE
                bottomSheetPanelVew.setBackgroundColor(Color.TRANSPARENT)
            }
            BOTTOM_DIALOG_INDEXES -> {
                if (indexesView.parent != null) {
                    (indexesView.parent as ViewGroup).removeView(indexesView)
                }
                bottomSheetPanelVew.addView(indexesView)
                bottomSheetPanelVew.gravity = Gravity.TOP
                bottomSheetPanelVew.setBackgroundColor(
                    Color.parseColor(
                        viewModel.themeInstance.currentTheme?.bottomPanelColor
                    )
                )

                // The index lists chapters in read mode and tracks in listen mode. The read
                // adapter is told the current page so its selection matches what is on screen.
                indexesView.findViewById<RecyclerView>(R.id.contentsIndexRecyclerView).adapter =
                    if (isCurrentFragmentIsReadFrag()) readContentsIndexesAdapter else audioBookFragment.contentsAdapter
                readContentsIndexesAdapter.updatedSelectedItem(readBookPagesFragment.getCurrentViewPagerItemPos())
                audioBookFragment.contentsAdapter.isFromIndexes = true
            }
            BOTTOM_DIALOG_BOOK_ACTIONS -> {
                if (bookActionsView.parent != null) {
                    (bookActionsView.parent as ViewGroup).removeView(bookActionsView)
                }
                bottomSheetPanelVew.addView(bookActionsView)
                bottomSheetPanelVew.setBackgroundColor(Color.TRANSPARENT)
                bottomSheetPanelVew.gravity = Gravity.BOTTOM
            }
        }
        bottomSheetPanelVew.visibility = View.VISIBLE
    }


    /**
     * Publishes PLAY to the session only while the helper is playing. Other states are left
     * unchanged.
     */
    fun updateGlobalPlayerState() {
        if (AudioPlayerHelper.getInstance(this).isPlaying) {
            SessionManagerHelper.getInstance().audioPlayingLiveData.value =
                SessionManagerHelper.GlobalAudioPlayer.PLAY
        }
    }

    /**
     * True while read mode is active. Decides every read-versus-listen branch in this class.
     */
    private fun isCurrentFragmentIsReadFrag() = activeFragment == readBookPagesFragment

    /**
     * Sends the finished flag, the book id and the stored progress to the server through the view
     * model. The finished flag and the progress are looked up by the book's objectId.
     */
    fun updateBookProgressToServer() {
        val isBookFinished = UserAccountPrefsHelper.getInstance(this)
            .isBookMarkedAsFinished(selectedBookItem.objectId)
        viewModel.updateProgressToServer(
            isBookFinished, selectedBookItem.bookId,
            UserAccountPrefsHelper.getInstance(this).getProgressForLibBook(
                selectedBookItem.objectId
            )
        )
    }

    /**
     * The library and download actions need content or a visible footer and a signed-in account.
     * Without an account they open the account screen instead. They choose between adding and
     * removing by comparing the tapped title with the "add" strings set in updateMenuItemTitles.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.addToLib -> {
                if (!isConnectedToNetwork && footer.visibility != View.VISIBLE) {
                    Toast.makeText(this, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
                    return false
                }
                if (UserAccountPrefsHelper.getInstance(this).getEmailFromAccount().isEmpty()) {
                    val accountIntent = Intent(this, AccountActivity::class.java)
                    accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivityForResult(accountIntent, -1, null)
                    return true
                }
                if (item?.title.toString() == resources.getString(R.string.add_to_library_text)) {
                    BookMoreOptionsHelper.getInstance(this).addBookToLibraryBooks(selectedBookItem)
                } else {
                    BookMoreOptionsHelper.getInstance(this).removeBookFromLib(selectedBookItem)
                }
                SessionManagerHelper.getInstance().updateLibraryLists.value = true
            }
            R.id.addToDownloads -> {
                if (!isConnectedToNetwork && footer.visibility != View.VISIBLE) {
                    Toast.makeText(this, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
                    return false
                }
                if (UserAccountPrefsHelper.getInstance(this).getEmailFromAccount().isEmpty()) {
                    val accountIntent = Intent(this, AccountActivity::class.java)
                    accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivityForResult(accountIntent, -1, null)
                    return true
                }
                // Adding a new download needs an active subscription. A book that is already
                // downloaded can still be removed without one.
                if (!BookMoreOptionsHelper.getInstance(this).checkBookIsInDownloads(selectedBookItem.objectId)
                    && !IRBillingManager.getInstance(this).isSubscribedUser()
                ) {
                    Toast.makeText(this, resources.getString(R.string.subscription_expired_toast), Toast.LENGTH_SHORT).show()
                    return true
                }
                if (item?.title.toString() == resources.getString(R.string.add_to_downloads_text)) {
                    BookMoreOptionsHelper.getInstance(this).downloadBook(selectedBookItem)
                } else {
                    BookMoreOptionsHelper.getInstance(this).removeBookFromDownloads(selectedBookItem)
                }
            }
            R.id.shareBook -> {
                ShareUtils.shareBook(this, selectedBookItem)
            }
            R.id.markAsFinished -> {
                if (UserAccountPrefsHelper.getInstance(this).getEmailFromAccount().isNullOrEmpty()) {
                    val accountIntent = Intent(this, AccountActivity::class.java)
                    accountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivityForResult(accountIntent, -1, null)
                    return true
                }
                // Passes the current finished state to the helper, then rebuilds the menu titles.
                // In read mode it also reloads the page and asks the library lists to refresh.
                val isBookFinished = UserAccountPrefsHelper.getInstance(this)
                    .isBookMarkedAsFinished(selectedBookItem.objectId)
                BookMoreOptionsHelper.getInstance(this)
                    .updateMarkAsFinished(selectedBookItem, isBookFinished)
                updateMenuItemTitles()
                if (isCurrentFragmentIsReadFrag()) {
                    readBookPagesFragment.reloadCurrentPage()
                }
                SessionManagerHelper.getInstance().updateLibraryLists.value = true
            }
        }
        return true
    }

    /**
     * Runs when the system brightness setting changes. A system value above 255 puts the slider
     * and window at 255. Any other value makes them take the brightness stored in the theme
     * instance, not the value just read.
     */
    val contentObserver = object : ContentObserver(Handler()) {
        override fun onChange(selfChange: Boolean) {
            val brightness = AppUtils.getScreenBrightness(this@BookPagesActivity)
            adjustAlphabetsView.findViewById<Slider>(R.id.adjustBrightness)
                .value =
                if (brightness > 255) 255f else viewModel.themeInstance.getBrightness().toFloat()
            changeBrightnessOfWindow(if (brightness > 255) 255 else viewModel.themeInstance.getBrightness())
        }
    }

    /**
     * Titles are rebuilt only when the library flag posts true.
     */
    private val libDownloadTitleChangeObserver = Observer<Boolean> {
        if(it) updateMenuItemTitles()
    }

    /**
     * Every change in the download map rebuilds the titles, so the download entry follows each
     * download as it starts and finishes.
     */
    private val downloadBookObserver = Observer<HashMap<String, DownloadBookResult>> {
        updateMenuItemTitles()
    }
}
