package co.oblatia.android.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.adapter.BookContentsAdapter
import co.oblatia.android.adapter.OnContentClickListener
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BookProgress
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.DailypickItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.DownloadBookResult
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.CustomTypefaceSpan
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.BookViewModel

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.book_overview_activity.*

import net.nightwhistler.htmlspanner.HtmlSpanner

import timber.log.Timber

/**
 * Overrides getLayoutId, initGUI and onGlobalPlayerState from BaseActivityWithAudioPlayer. Views
 * are reached through the synthetic properties generated for book_overview_activity.
 */
class BookOverViewActivity : BaseActivityWithAudioPlayer() {

    private lateinit var bookViewModel: BookViewModel
    /**
     * Set to this at the start of initGUI. Because it is lateinit, any read before initGUI runs
     * throws.
     */
    lateinit var context: Context
    /**
     * The book on screen. It is replaced in processBookResponse by the fetched or downloaded copy,
     * and most methods read it without an initialization check, so they depend on initGUI having
     * set it.
     */
    lateinit var selectedBookItemFromIntent: BooksItem
    private lateinit var contentsAdapter: BookContentsAdapter
    /**
     * Last value from networkLiveData. It starts false, so every network-gated button shows the
     * no-internet toast until the first emission arrives.
     */
    private var isConnectedToNetwork = false
    /**
     * Set in processBookResponse to the dailypick entry whose bookId matches this book. When
     * several entries match, the last one wins, and when none match the previous value stays.
     */
    private var dailyPickItem: DailypickItem? = null
    /**
     * Created again on every showLoginPlayStoreDialog call. It is hidden rather than dismissed by
     * the skip link and by loadSkuLiveData.
     */
    private var playStoreLoginDialog: AlertDialog? = null
    /**
     * 0 until a tap, 1 after a Read tap, 2 after a Listen tap. openCheckReadListen consumes it,
     * both directly and from the skip-for-now link, so the choice survives the login prompt.
     */
    private var readListen = 0
    /**
     * Set true by processBookResponse and false when a request starts. The network observer
     * fetches only while it is false, so a reconnect after a successful load does not fetch again.
     */
    private var isBookAlreadyLoaded = false
    /**
     * Read from IRBillingManager only in onResume. Until then it is false, so the first
     * updateReadListenActions call in initGUI treats the user as unsubscribed.
     */
    private var isSubscribedUser = false
    /**
     * Inflated in initGUI and possibly replaced in showLoginPlayStoreDialog. Listeners bound by
     * playStoreIconClickable attach to whichever instance is current at that moment.
     */
    private lateinit var playStoreDialogView: View

    override fun getLayoutId(): Int {
        return R.layout.book_overview_activity
    }

    override fun initGUI() {
        context = this
        isBookAlreadyLoaded = false
        // The provider is scoped to this activity, so the same BookViewModel and its LiveData
        // outlive configuration changes.
        bookViewModel = ViewModelProvider(this)[BookViewModel::class.java]
        contentLayout.visibility = View.VISIBLE
        // Starts with an empty list. processBookResponse supplies the sorted contents later, and
        // contentClickListener handles taps on rows.
        contentsAdapter = BookContentsAdapter(emptyList(), contentClickListener)
        bookContentsRecyclerView.adapter = contentsAdapter

        // Book held by the session, used only when the intent carries no BooksItem under
        // intentExtraBookObj.
        val bookDetails = SessionManagerHelper.getInstance().intentExtraBookObj

        // Check if there is an extra current book object. If not, use the book object from session manager book object.
        // If a book is found, bind all the details to the views of the activity
        val bookFromIntent = intent.getSerializableExtra("intentExtraBookObj") as? BooksItem
        if (bookFromIntent != null) {
            this.selectedBookItemFromIntent = bookFromIntent
            fillBookDetails()
        } else if (bookDetails != null) {
            this.selectedBookItemFromIntent = bookDetails
            fillBookDetails()
        }
        if (!::selectedBookItemFromIntent.isInitialized) {
            // Go back to main activity in case of no book details
            startActivity(Intent(this, BottomNavigationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
            // Returning here keeps the observers below from being registered, because each of them
            // dereferences selectedBookItemFromIntent.
            return
        }

        // The same title extra is read again in onBackPressed and updateReadListenActions to
        // detect the share source.
        val title = intent.getStringExtra("title")
        AnalyticsUtils.logBookOpenedEvent(this, title, selectedBookItemFromIntent)
        // Each observer uses this activity as lifecycle owner. If networkLiveData already holds a
        // value, it is delivered once the activity is started, and that delivery triggers the
        // first fetch.
        bookViewModel.selectedBookResponse.observe(this, bookResponseObserver)
        // Observe on network availability
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)
        // Library changes made through BookMoreOptionsHelper come back here; only a true value
        // refreshes the library icon.
        BookMoreOptionsHelper.getInstance(this).libraryMutableLiveData.observe(this, libraryBookObserver)
        bookViewModel.addTitleToListResponse.observe(this, addToListObserver)
        bookViewModel.removeTitleResponse.observe(this, removeTitleObserver)

        // Inflated with no parent so it can later become an AlertDialog's content view.
        playStoreDialogView =
            layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        // Must come after the book is set, because several handlers read
        // selectedBookItemFromIntent when they fire.
        setOnClickListeners()


    }

    /**
     * Adds a bottom margin equal to the action bar height while the global player is showing, and
     * removes it otherwise.
     */
    override fun onGlobalPlayerState(isPlayerShowing: Boolean) {
        if (isPlayerShowing) {
            contentLayout.setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            contentLayout.setMargins(0, 0, 0, 0)
        }
    }

    /**
     * Called from initGUI with the initial book and from processBookResponse with the loaded one,
     * so every step reads fields that may still hold defaults.
     */
    private fun fillBookDetails() {
        // coverUrl is preferred and thumbnailUrl is the fallback. When both are null an empty url
        // is passed and the placeholder drawable is shown.
        val bookCoverUrl =
            selectedBookItemFromIntent.coverUrl ?: selectedBookItemFromIntent.thumbnailUrl
        bookCoverImage.loadImageWithRoundedCorners(
            bookCoverUrl ?: "",
            R.drawable.book_cover_placeholder,
            resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
        )
        // The cover width is half the screen width; a 1080 px wide screen gives 540.
        val rememberBookWidth = AppUtils.getScreenWidth() / 2
        bookCoverLayout.setViewWidth(rememberBookWidth)
        // For books created from the GBOOK source, authorName is overwritten with the first
        // authors entry. This changes the shared book object, not just the view.
        if (selectedBookItemFromIntent.createdSource == AppConstants.CREATED_SOURCE_GBOOK) {
            if (selectedBookItemFromIntent.authors.isNotEmpty()) {
                selectedBookItemFromIntent.authorName = selectedBookItemFromIntent.authors[0]
            }
        }
        summaryType.text = AppUtils.convertToTitleCase(selectedBookItemFromIntent.summaryType)
        selBookTitleView.text = selectedBookItemFromIntent.title
        selBookAuthorName.text = selectedBookItemFromIntent.authorName

        // Runs before the preview is built so the action buttons reflect this book even when it
        // has no preview.
        updateReadListenActions()

        // The preview is built only when markdownPreview is non-empty. htmlPreview is used unless
        // it is exactly empty, in which case markdownPreview is used.
        if (!selectedBookItemFromIntent.markdownPreview.isNullOrEmpty()) {
            // Html Preview String.
            var summaryHtmlString = if (selectedBookItemFromIntent.htmlPreview == "") {
                selectedBookItemFromIntent.markdownPreview.replace("PREVIEW", "Preview")
            } else {
                selectedBookItemFromIntent.htmlPreview.replace("PREVIEW", "Preview")
            }

            // "\\n" is a backslash followed by n, so literal escape sequences left in the text
            // become HTML line breaks.
            summaryHtmlString = summaryHtmlString.replace("\\n", "</br>")
            val spanHtml = HtmlSpanner()
            // HtmlSpanner turns the HTML into styled text; the spans below are added on top of its
            // result.
            val previewSpan = spanHtml.fromHtml(summaryHtmlString)

            previewHeader.isVisible = true

            // Custom Typeface span
            val previewHeaderText = SpannableString("Preview")
            // Falls back to the default typeface if the georgia font resource cannot be loaded.
            val georgiaFont = ResourcesCompat.getFont(this, R.font.georgia) ?: Typeface.DEFAULT
            // Every span runs from index 7, the length of "Preview", to the end. The first seven
            // characters are treated as the heading and are later cut off.
            previewSpan.setSpan(
                CustomTypefaceSpan("georgia", georgiaFont),
                previewHeaderText.length,
                previewSpan.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Support Dark Mode & Set Summary text color programmatically
            when (resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK)) {
                // Under night mode the body is forced white and under day mode black. An undefined
                // mode adds no colour span, so the view's own text colour applies.
                Configuration.UI_MODE_NIGHT_YES -> {
                    previewSpan.setSpan(
                        ForegroundColorSpan(Color.WHITE),
                        previewHeaderText.length,
                        previewSpan.length,
                        0
                    )
                }
                Configuration.UI_MODE_NIGHT_NO -> {
                    previewSpan.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        previewHeaderText.length,
                        previewSpan.length,
                        0
                    )
                }
            }

            // Set the font size
            previewSpan.setSpan(
                AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.preview_body_text_size)),
                previewHeaderText.length,
                previewSpan.length,
                0
            )
            // subSequence drops the seven heading characters and trim removes surrounding
            // whitespace. Both return slices of the spanned text, so the typeface, colour and size
            // spans stay on the body.
            htmlPreviewText.text =
                previewSpan.subSequence(previewHeaderText.length, previewSpan.length).trim()
        }

        // Change icons for library based on whether the book is saved.
        val isBookSaved =
            UserAccountPrefsHelper.getInstance(this)
                .checkCurrentBookIsInLibrary(selectedBookItemFromIntent.bookId)
        // The drawable id is also stored as the view's tag, because toggleLibraryIcon and the
        // library click handler read the tag back to decide what to do.
        val drawableType =
            if (isBookSaved) R.drawable.library_remove_icon else R.drawable.library_add_icon
        if (isBookSaved) addRemoveFromLib.setColorFilter(
            ContextCompat.getColor(
                this, R.color.login_btn_bg
            )
        ) else addRemoveFromLib.setColorFilter(
            ContextCompat.getColor(
                this, R.color.header_text_color
            )
        )
        addRemoveFromLib.setImageResource(drawableType)
        addRemoveFromLib.tag = drawableType

        // In variant 1 the playlist icon is hidden. When the screen was opened from "Suggested
        // Titles", a list button replaces share, download and mark-as-finished.
        if (ExperimentUtils.experimentVariantForLists == 1) {
            // hide add to play list icon
            addToPlayList.isVisible = false

            val extras = intent.extras
            val sourceTitle = extras?.getString("extra_source").orEmpty()
            if (sourceTitle == "Suggested Titles") {
                // Defaults to false when the extras or the key are missing.
                val isOwnerOfList = extras?.getBoolean("is_owner_of_list") ?: false
                val playList = intent.getJsonExtra("list_name", PlayListInfoItem::class.java)
                // The label reads remove when the book's objectId is already in the list's ids,
                // and add otherwise. The click handler compares this label to decide which request
                // to send.
                val bookObjIds = playList?.bookObjectIds ?: arrayListOf()
                addToListBtn.text =
                    if (bookObjIds.contains(selectedBookItemFromIntent.objectId)) {
                        resources.getString(R.string.remove_from_list_text_view)
                    } else {
                        resources.getString(R.string.add_to_list_text_view)
                    }
                // Shown first, then overwritten at the end of the block, so the final visibility
                // depends only on isOwnerOfList.
                addToListBtn.isVisible = true
                bookShare.isVisible = false
                bookDownloadLayout.isVisible = false
                markAsFinishedIcon.isVisible = false
                addToPlayList.isVisible = false
                addToListBtn.isVisible = isOwnerOfList
            } else {
                addToListBtn.isVisible = false
            }
        } else {
            // In every other variant the playlist icon starts hidden; updateBookActionIcons may
            // show it again once the book has loaded.
            addToPlayList.isVisible = false
        }
        // A book whose objectId is still a key in downloadingBooksMap shows the progress spinner;
        // any other book shows the download state icon.
        val downloadingBooksMap =
            BookMoreOptionsHelper.getInstance(this).downloadingBooksMap
        if (downloadingBooksMap.containsKey(selectedBookItemFromIntent.objectId)) {
            showProgressImageDrawable(true)
        } else {
            // Update the downloads drawable icon based on download status of book
            updateDownloadIcon()
        }
        updateMarkAsFinishedIcon()
        // The adapter is told whether reading is allowed, through canAccessRead, so it can mark
        // rows accordingly.
        contentsAdapter.updateIsSubsccribedUser(
            AppUtils.canAccessRead(
                context,
                selectedBookItemFromIntent
            )
        )
    }

    /**
     * Receives either the fetched body, which may be null, or the downloaded copy. It stops every
     * loading indicator, swaps in the book, then refills the views and the contents list.
     */
    private fun processBookResponse(bookItem: BooksItem?) {
        showLoading(false)
        // Set even when bookItem is null, so the network observer will not fetch again after an
        // empty reply.
        isBookAlreadyLoaded = true
        listenActionLayout.findViewById<ProgressBar>(R.id.listenActionProgress).visibility =
            View.GONE
        readActionLayout.findViewById<ProgressBar>(R.id.readActionProgress).visibility =
            View.GONE
        cardsActionLayout.findViewById<ProgressBar>(R.id.cardsActionProgress).visibility =
            View.GONE
        googleActionLayout.findViewById<ProgressBar>(R.id.googleActionProgress).visibility =
            View.GONE
        bookItem?.also {
            this.selectedBookItemFromIntent = it
            val downloadedBooksList =
                UserAccountPrefsHelper.getInstance(context).isBookInDownloads(it.objectId)
            // For a book already saved to downloads, BookMoreOptionsHelper is asked to check the
            // loaded copy for updates to the stored one.
            if (downloadedBooksList) {
                val bookMoreOptionsHelper = BookMoreOptionsHelper.getInstance(context)
                bookMoreOptionsHelper.checkAnyUpdateForDownloadedBook(selectedBookItemFromIntent)
            }
            val dailyPick = it.dailypick
            if (!dailyPick.isNullOrEmpty()) {
                for (item in it.dailypick) {
                    if (item.bookId == selectedBookItemFromIntent.bookId) {
                        dailyPickItem = item
                    }
                }
            }
        }

        // A null reply leaves a fresh BooksItem that keeps only the previous objectId; every other
        // field takes BooksItem's defaults before the views are refilled.
        this.selectedBookItemFromIntent = bookItem ?: BooksItem(
            objectId = selectedBookItemFromIntent.objectId
        )
        fillBookDetails()
        // Runs after fillBookDetails, so the visibilities it sets are the ones left on screen once
        // a book has loaded.
        updateBookActionIcons()
        val bookContents = bookItem?.text ?: emptyList()
        if (bookContents.isNotEmpty()) {
            // Sorted by displayOrder in ascending order. sortedWith is stable, so entries with
            // equal displayOrder keep the order they arrived in.
            val sortedContentsList = bookContents.sortedWith(compareBy { it.displayOrder })
            contentsHeader.visibility = View.VISIBLE
            contentsAdapter.updateData(sortedContentsList)
        } else {
            // An empty or missing text list hides the contents header, and the adapter keeps its
            // previous data.
            contentsHeader.visibility = View.GONE
        }
    }

    /**
     * Swaps the contents list for contentLoadingView. While loading, the loaderImage inside that
     * view is also hidden.
     */
    private fun showLoading(isLoading: Boolean) {
        bookContentsRecyclerView.visibility = if (!isLoading) View.VISIBLE else View.GONE
        val contentLoadingView = findViewById<View>(R.id.contentLoadingView)
        contentLoadingView.visibility = if (!isLoading) View.GONE else View.VISIBLE
        if (isLoading) {
            contentLoadingView.findViewById<IRAppImageView>(R.id.loaderImage).visibility = View.GONE
        }
    }

    /**
     * Errors are logged; the loading view and action spinners are hidden and the actions are
     * redrawn from the current details.
     */
    private fun showError(errorMessage: String?) {
        showLoading(false)
        listenActionLayout.findViewById<ProgressBar>(R.id.listenActionProgress).visibility =
            View.GONE
        readActionLayout.findViewById<ProgressBar>(R.id.readActionProgress).visibility =
            View.GONE
        cardsActionLayout.findViewById<ProgressBar>(R.id.cardsActionProgress).visibility =
            View.GONE
        googleActionLayout.findViewById<ProgressBar>(R.id.googleActionProgress).visibility =
            View.GONE
        // Redraws the read, listen, cards and Google icons that the Requesting branch replaced
        // with placeholders, using whatever details are already held.
        updateReadListenActions()
        Timber.e("Error while showing the book content:$errorMessage")
    }

    /**
     * A special route applies only when this activity is the root of its task and the title extra
     * equals FROM_SHARE_SOURCE. In that case BottomNavigationActivity is started with
     * BookOverviewShareBackIntent applied and this screen finishes; every other case uses the
     * default back behaviour.
     */
    override fun onBackPressed() {
        val intentTitle = intent.getStringExtra("title") ?: ""
        if (isTaskRoot && intentTitle.isNotEmpty()) {
            if (intentTitle == GAConstants.Property.FROM_SHARE_SOURCE) {
                startActivity(
                    Intent(
                        this,
                        BottomNavigationActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(BookOverviewShareBackIntent)
                )
                finish()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Refreshes state that other screens may have changed while this one was paused: the share
     * map, library, finished and download icons, subscription state and access.
     */
    override fun onResume() {
        super.onResume()
        // Updating the latest share map
        val bookObjectId = selectedBookItemFromIntent.objectId
        // Registers this book's objectId under "Book" in the session's share map.
        SessionManagerHelper.getInstance().updateShareIntentMap("Book", bookObjectId)
        updateLibraryIcon()
        updateMarkAsFinishedIcon()
        val downloadingBooksMap =
            BookMoreOptionsHelper.getInstance(this).downloadingBooksMap

        if (downloadingBooksMap.containsKey(selectedBookItemFromIntent.objectId)) {
            showProgressImageDrawable(true)
        } else {
            updateDownloadIcon()
        }
        // Read before updateReadListenActions below, so the lock icons use the fresh subscription
        // state.
        isSubscribedUser =
            IRBillingManager.getInstance(this).isSubscribedUser()
        contentsAdapter.updateIsSubsccribedUser(
            AppUtils.canAccessRead(
                context,
                selectedBookItemFromIntent
            )
        )
        updateReadListenActions()
    }

    private fun updateReadListenActions() {
        //Listen action action min length
        if (selectedBookItemFromIntent.bookAudioDuration > 0 && (selectedBookItemFromIntent.bookAudioDuration / 60) > 0) {
            listenActionLayout.isVisible = true
            // The lock icon appears only when the user is unsubscribed and canAccessListen is
            // false; both other branches show the normal listen icon.
            val listenActionIconId = if (!isSubscribedUser && !AppUtils.canAccessListen(
                    context,
                    selectedBookItemFromIntent
                )
            ) {
                R.drawable.book_action_lock_icon
            } else if (!isSubscribedUser) {
                R.drawable.book_listen_action
            } else {
                R.drawable.book_listen_action
            }
            listenActionLayout.findViewById<IRAppImageView>(R.id.listenActionIcon)
                .setImageResource(listenActionIconId)

            val listenDuration =
                (selectedBookItemFromIntent.bookAudioDuration / 60)
            listenActionLayout.findViewById<AppCompatTextView>(R.id.listenActionDuration).text =
                String.format(resources.getString(R.string.duration_text_format), listenDuration)
        } else {
            listenActionLayout.isVisible = false
        }
        //Read action action min length
        if (selectedBookItemFromIntent.bookTextDuration > 0 && (selectedBookItemFromIntent.bookTextDuration / 60) > 0) {
            readActionLayout.isVisible = true
            // Same rule as the listen icon, using canAccessRead.
            val readActionIconId = if (!isSubscribedUser && !AppUtils.canAccessRead(
                    context,
                    selectedBookItemFromIntent
                )
            ) {
                R.drawable.book_action_lock_icon
            } else if (!isSubscribedUser) {
                R.drawable.book_read_action
            } else {
                R.drawable.book_read_action
            }
            readActionLayout.findViewById<IRAppImageView>(R.id.readActionIcon)
                .setImageResource(readActionIconId)
            val readDuration = selectedBookItemFromIntent.bookTextDuration / 60
            readActionLayout.findViewById<AppCompatTextView>(R.id.readActionDuration).text =
                String.format(resources.getString(R.string.duration_text_format), readDuration)
        } else {
            readActionLayout.isVisible = false
        }
        if (selectedBookItemFromIntent.bookCardsCount > 0) {
            cardsActionLayout.isVisible = true
            cardsActionLayout.findViewById<IRAppImageView>(R.id.cardsActionIcon)
                .setImageResource(R.drawable.book_cards_action)
            val cardsCount = selectedBookItemFromIntent.bookCardsCount
            // A count above 1 uses the plural format and exactly 1 uses the single-card format; a
            // count of 0 or less hides the action.
            val cardsCountTxt = if (cardsCount > 1) {
                String.format(
                    resources.getString(R.string.number_of_cards_text_format),
                    cardsCount
                )
            } else {
                String.format(resources.getString(R.string.single_card_text_format), cardsCount)
            }
            cardsActionLayout.findViewById<AppCompatTextView>(R.id.cardsCount).text =
                cardsCountTxt
        } else {
            cardsActionLayout.isVisible = false
        }
        val intentTitle = intent.getStringExtra("title") ?: ""
        // The full-ebook action applies to GBOOK-sourced books and to books with a non-zero
        // parentBookId.
        if (selectedBookItemFromIntent.createdSource == AppConstants.CREATED_SOURCE_GBOOK ||
            selectedBookItemFromIntent.parentBookId != 0L
        ) {
            // It is shown only to subscribers or when the screen was opened from the share source.
            // The count is made INVISIBLE, so it keeps its space in the layout.
            if (isSubscribedUser || intentTitle == GAConstants.Property.FROM_SHARE_SOURCE) {
                googleActionLayout.isVisible = true
                googleActionLayout.findViewById<AppCompatTextView>(R.id.googleCount).visibility =
                    View.INVISIBLE
                googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon)
                    .setImageResource(R.drawable.book_google_action)
            } else {
                googleActionLayout.isVisible = false
            }
        } else {
            googleActionLayout.isVisible = false
        }
    }

    private fun updateBookActionIcons() {
        // GBOOK books keep share and card creation but hide download, library, finished and
        // playlist.
        if (selectedBookItemFromIntent.createdSource == AppConstants.CREATED_SOURCE_GBOOK) {
            bookShare.visibility = View.VISIBLE
            bookDownloadLayout.visibility = View.GONE
            addRemoveFromLib.visibility = View.GONE
            markAsFinishedIcon.visibility = View.GONE
            createCard.visibility = View.VISIBLE
            addToPlayList.visibility = View.GONE
        } else {
            bookShare.visibility = View.VISIBLE
            bookDownloadLayout.visibility = View.VISIBLE
            addRemoveFromLib.visibility = View.VISIBLE
            markAsFinishedIcon.visibility = View.VISIBLE
            createCard.visibility = View.VISIBLE
            // Other books show the playlist icon when either audio or text duration is positive.
            addToPlayList.isVisible =
                (selectedBookItemFromIntent.bookAudioDuration > 0 ||
                        selectedBookItemFromIntent.bookTextDuration > 0)
        }
    }

    private fun updateMarkAsFinishedIcon() {
        // The finished state comes from stored prefs, keyed by objectId.
        val isBookMarkedAsFinished =
            UserAccountPrefsHelper.getInstance(this)
                .isBookMarkedAsFinished(selectedBookItemFromIntent.objectId)
        val drawableType = if (isBookMarkedAsFinished) R.drawable.mark_finished_reset
        else R.drawable.mark_finished
        markAsFinishedIcon.tag = drawableType
        markAsFinishedIcon.setImageResource(drawableType)
        // The tag was set just above, so this tests the new drawable: the unfinished icon gets the
        // header tint and the reset icon is drawn untinted.
        if (markAsFinishedIcon.tag == R.drawable.mark_finished) {
            markAsFinishedIcon.setColorFilter(
                ContextCompat.getColor(
                    this, R.color.header_text_color
                )
            )
        } else {
            markAsFinishedIcon.clearColorFilter()
        }
    }

    /**
     * Rebuilds the library icon and its tag from stored library state keyed by bookId, the same
     * way fillBookDetails does.
     */
    private fun updateLibraryIcon() {
        val isBookSaved =
            UserAccountPrefsHelper.getInstance(this)
                .checkCurrentBookIsInLibrary(selectedBookItemFromIntent.bookId)
        val drawableType =
            if (isBookSaved) R.drawable.library_remove_icon else R.drawable.library_add_icon
        addRemoveFromLib.setImageResource(drawableType)
        if (isBookSaved) addRemoveFromLib.setColorFilter(
            ContextCompat.getColor(
                this, R.color.login_btn_bg
            )
        ) else addRemoveFromLib.setColorFilter(
            ContextCompat.getColor(
                this, R.color.header_text_color
            )
        )

        addRemoveFromLib.tag = drawableType
    }

    /**
     * Picks the downloaded or download icon from BookMoreOptionsHelper's download state and stores
     * it in the tag. A tint is applied only for the downloaded icon.
     */
    private fun updateDownloadIcon() {
        val isBookDownloaded =
            BookMoreOptionsHelper.getInstance(this)
                .checkBookIsInDownloads(
                    selectedBookItemFromIntent.objectId
                )
        val downloadIcon =
            if (isBookDownloaded) R.drawable.book_downloaded else R.drawable.book_download
        addRemoveBookDownload.tag = downloadIcon
        addRemoveBookDownload.setImageResource(downloadIcon)
        if (isBookDownloaded) addRemoveBookDownload.setColorFilter(
            ContextCompat.getColor(
                this, R.color.login_text_color
            )
        )
    }

    /**
     * Flips the icon from the current tag, not from stored state. Example: tag library_remove_icon
     * becomes library_add_icon with the header tint.
     */
    private fun toggleLibraryIcon() {
        val drawableType =
            if (addRemoveFromLib.tag == R.drawable.library_remove_icon) R.drawable.library_add_icon else R.drawable.library_remove_icon
        addRemoveFromLib.setImageResource(drawableType)
        if (drawableType == R.drawable.library_remove_icon) addRemoveFromLib.setColorFilter(
            ContextCompat.getColor(
                this, R.color.login_btn_bg
            )
        ) else addRemoveFromLib.setColorFilter(
            ContextCompat.getColor(
                this, R.color.header_text_color
            )
        )
        addRemoveFromLib.tag = drawableType
    }

    /**
     * The spinner shows only when asked and when the book's objectId is still in
     * downloadingBooksMap. A true call for a book not in the map shows the icon instead.
     */
    private fun showProgressImageDrawable(isDownloading: Boolean) {
        val downloadingBooksMap =
            BookMoreOptionsHelper.getInstance(this).downloadingBooksMap
        val isBookDataStartProcess =
            downloadingBooksMap.containsKey(selectedBookItemFromIntent.objectId)
        if (isDownloading && isBookDataStartProcess) {
            bookDownloadProgress.visibility = View.VISIBLE
            addRemoveBookDownload.visibility = View.GONE
        } else {
            bookDownloadProgress.visibility = View.GONE
            addRemoveBookDownload.visibility = View.VISIBLE
        }
    }

    private val libraryBookObserver = Observer<Boolean> {
        if (it) {
            updateLibraryIcon()
        }
    }

    /**
     * Requesting does nothing. A successful response logs an add event and returns RESULT_OK. A
     * conflict code shows the server's message when it is non-empty, and any other code shows the
     * generic error.
     */
    private val addToListObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            is IRNetworkResult.Requesting -> {

            }

            is IRNetworkResult.Success -> {
                if (result.response.isSuccessful) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.adding_book_to_selected_playlist),
                        Toast.LENGTH_SHORT
                    ).show()
                    val playList = intent.getJsonExtra("list_name", PlayListInfoItem::class.java)
                    val bookName = selectedBookItemFromIntent.title
                    val bookAuthor = selectedBookItemFromIntent.authorName
                    val playListName = playList?.listName.orEmpty()
                    val playListOwnerName = playList?.listOwnerName.orEmpty()
                    val userName = UserAccountPrefsHelper.getInstance(this).userAccount?.username.orEmpty()
                    AnalyticsUtils.logTitleAddOrRemoveEvent(
                        this,
                        true,
                        bookName,
                        bookAuthor,
                        playListName,
                        playListOwnerName,
                        userName,
                    )
                    setResult(RESULT_OK)

                } else if (result.response.code() == NetworkConstants.CONFLICT_ERROR_CODE) {
                    val errorMessage = AppUtils.getErrorMessageFromResponse(result.response)
                    if (errorMessage.isNotEmpty()) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.oops_error_text),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Every Success, whatever its status code, closes the screen. A Failure only shows
                // a toast and stays.
                finish()
            }

            is IRNetworkResult.Failure -> {
                Toast.makeText(this, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A true value logs a removal event, returns RESULT_OK and closes the screen; a false value
     * shows the generic error and stays.
     */
    private val removeTitleObserver = Observer<Boolean> {
        if (it) {
            val playList = intent.getJsonExtra("list_name", PlayListInfoItem::class.java)
            val bookName = selectedBookItemFromIntent.title
            val bookAuthor = selectedBookItemFromIntent.authorName
            val playListName = playList?.listName.orEmpty()
            val playListOwnerName = playList?.listOwnerName.orEmpty()
            val userName = UserAccountPrefsHelper.getInstance(this).userAccount?.username.orEmpty()
            AnalyticsUtils.logTitleAddOrRemoveEvent(
                this,
                false,
                bookName,
                bookAuthor,
                playListName,
                playListOwnerName,
                userName,
            )
            setResult(RESULT_OK)
            finish()
        } else
            Toast.makeText(this, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
    }

    /**
     * Drives the whole content load. Requesting shows loading placeholders, and a Success with
     * code 200 or a Failure ends in processBookResponse or showError.
     */
    private val bookResponseObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            is IRNetworkResult.Requesting -> {
                // The visual loading state is shown only while connected. The read, listen, Google
                // and cards icons get a placeholder drawable under their spinners.
                if (isConnectedToNetwork) {
                    showLoading(true)
                    listenActionLayout.findViewById<IRAppImageView>(R.id.listenActionIcon)
                        .setImageResource(R.drawable.book_read_action_bg)
                    listenActionLayout.findViewById<ProgressBar>(R.id.listenActionProgress).visibility =
                        View.VISIBLE
                    readActionLayout.findViewById<IRAppImageView>(R.id.readActionIcon)
                        .setImageResource(
                            R.drawable.book_read_action_bg
                        )
                    readActionLayout.findViewById<ProgressBar>(R.id.readActionProgress).visibility =
                        View.VISIBLE
                    googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon)
                        .setImageResource(
                            R.drawable.book_read_action_bg
                        )
                    googleActionLayout.findViewById<ProgressBar>(R.id.googleActionProgress).visibility =
                        View.VISIBLE
                    cardsActionLayout.findViewById<IRAppImageView>(R.id.cardsActionIcon)
                        .setImageResource(
                            R.drawable.book_read_action_bg
                        )
                    cardsActionLayout.findViewById<ProgressBar>(R.id.cardsActionProgress).visibility =
                        View.VISIBLE
                    // Reset so that, if this request fails, a later connected network emission
                    // fetches again.
                    isBookAlreadyLoaded = false
                }
            }

            is IRNetworkResult.Success -> {
                // Only a 200 response is processed. The body becomes null if it is not a
                // BooksItem, and processBookResponse handles that null. Any other code is shown as
                // an error, as a failed request is.
                if (result.response.code() == 200) {
                    processBookResponse(result.response.body() as? BooksItem)
                } else {
                    showError(result.response.message())
                }
            }

            is IRNetworkResult.Failure -> {
                showError(result.errorMessage)
            }
        }
    }

    /**
     * The map is keyed by objectId and only this book's entry is checked; a missing entry changes
     * nothing.
     */
    private val downloadBookObserver = Observer<HashMap<String, DownloadBookResult>> {
        val downloadBookResult = it[selectedBookItemFromIntent.objectId]
        if (downloadBookResult is DownloadBookResult.Requesting) {
            showProgressImageDrawable(true)
        } else if (downloadBookResult is DownloadBookResult.Success<*>) {
            // On success the spinner and icons are refreshed, and library lists elsewhere are
            // flagged for reload through updateLibraryLists.
            showProgressImageDrawable(false)
            updateDownloadIcon()
            updateLibraryIcon()
            SessionManagerHelper.getInstance().updateLibraryLists.value = true
        } else if (downloadBookResult is DownloadBookResult.Failure) {
            showProgressImageDrawable(false)
            updateDownloadIcon()
            // A failure's message is shown only when online and non-empty; offline shows the
            // no-internet toast, and online with an empty message shows nothing.
            if (isConnectedToNetwork && !downloadBookResult.errorMessage.isNullOrEmpty()) {
                Toast.makeText(this, downloadBookResult.errorMessage, Toast.LENGTH_SHORT).show()
            } else if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Handles taps on content rows. It saves reading progress for the tapped row, then opens the
     * pages screen at that content.
     */
    private val contentClickListener = object : OnContentClickListener {
        override fun onContentSelected(contentId: String) {
            val isBookDownloaded =
                UserAccountPrefsHelper.getInstance(context).isBookInDownloads(selectedBookItemFromIntent.objectId)
            // Offline taps are allowed only for a book saved to downloads.
            if (!isConnectedToNetwork && !isBookDownloaded) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // When the billing client has not connected and canAccessListen is false, the store
            // login dialog is shown instead.
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone && !AppUtils.canAccessListen(context, selectedBookItemFromIntent)) {
                showLoginPlayStoreDialog()
                playStoreIconClickable()
                return
            }
            if (AppUtils.canAccessRead(context, selectedBookItemFromIntent)) {
                val numPages =
                    if (selectedBookItemFromIntent.text.isNotEmpty()) selectedBookItemFromIntent.text.size else 1
                // Each page is worth 100 divided by the page count, using integer division. Three
                // pages give 33, so tapping the third row saves 99; an empty text list counts as
                // one page.
                val onePageProgress = (100 / numPages).toFloat().roundToInt()
                // -1 marks a contentId that is not in text. In that case no progress is saved, but
                // the pages screen still opens.
                var currentProgress = -1f
                for ((index, content) in selectedBookItemFromIntent.text.withIndex()) {
                    // Indexes follow the book's own text order, not the sorted adapter order. If a
                    // contentId repeats, the last match wins.
                    if (content.objectId == contentId) currentProgress =
                        (onePageProgress * (index + 1)).toFloat()
                }

                // Existing progress is reused so its last-listen id is passed through unchanged;
                // otherwise a new Read progress object is built for this content.
                var bookLibraryItem =
                    UserAccountPrefsHelper.getInstance(this@BookOverViewActivity).getProgressForLibBook(
                        selectedBookItemFromIntent.objectId
                    )
                if (bookLibraryItem == null) {
                    bookLibraryItem =
                        BookProgress(
                            objectId = selectedBookItemFromIntent.objectId,
                            bookLastReadContentId = contentId,
                            bookProgressType = "Read"
                        )
                } else {
                    bookLibraryItem.bookLastReadContentId = contentId
                }

                if (currentProgress != -1f) {
                    UserAccountPrefsHelper.getInstance(this@BookOverViewActivity).updateProgressForBook(
                        bookObjId = selectedBookItemFromIntent.objectId,
                        readProgress = currentProgress,
                        progressType = "Read",
                        bookLastReadContentId = bookLibraryItem.bookLastReadContentId,
                        bookLastListenContentId = bookLibraryItem.bookLastListenContentId,
                    )
                }

                // Fragment id 0 with isFromSelectedContent true, so the tapped contentId is sent
                // as content_id.
                launchBookPagesActivity(contentId, 0,true)
            } else {
                showMainNagSubscriptionLayout()
            }
        }
    }

    /**
     * Hands the book to AudioPlayerHelper as anotherAudioBookItem while building the intent, then
     * starts BookPagesActivity.
     */
    private fun launchBookPagesActivity(contentId: String, pageFragId: Int, isFromSelectedContent: Boolean = false) {
        if (::selectedBookItemFromIntent.isInitialized) {
            startActivity(Intent(this, BookPagesActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                val audioHelper = AudioPlayerHelper.getInstance(this@BookOverViewActivity)
                audioHelper.anotherAudioBookItem = selectedBookItemFromIntent
                putExtra(
                    AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION,
                    false
                )
                putExtra("is_from_gap", false)
                // content_id is added only when isFromSelectedContent is true; callers that pass
                // the default get no content_id extra.
                if (isFromSelectedContent) {
                    putExtra("content_id", contentId)
                }
                // The read paths pass 0 and the listen path passes 1.
                putExtra("fragment_id", pageFragId)
            })
        } else {
            // Shown only when no book was ever set.
            AppUtils.getSnackBar(
                contentLayout,
                resources.getString(R.string.oops_error_text)
            ).show()
        }
    }

    /**
     * Registered by the retry link. On true it hides the dialog and, if billing is now connected,
     * opens IRMainNagActivity with BookOverviewSkuRetrySourceExtra.
     */
    private val loadSkuLiveData = Observer<Boolean> {
        if (it) {
            if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone) {
                playStoreLoginDialog?.hide()
            } else {
                playStoreLoginDialog?.hide()
                context.startActivity(
                    Intent(
                        context,
                        IRMainNagActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(BookOverviewSkuRetrySourceExtra)
                )
            }
            // Removes every observer this activity has on loadSkuLiveData, so each retry tap
            // registers afresh. A false value leaves it registered.
            SessionManagerHelper.getInstance().loadSkuLiveData.removeObservers(this)
        }
    }

    /**
     * Online and not yet loaded triggers a fetch. Online and already loaded does nothing. Offline
     * loads the downloaded copy when one exists; otherwise it ends the loading state and redraws
     * from current details.
     */
    private val networkObserver = Observer<Boolean> {
        isConnectedToNetwork = it
        if (isConnectedToNetwork == true && !isBookAlreadyLoaded) {
            bookViewModel.getBookContentsData(selectedBookItemFromIntent.objectId)
        } else if (!isConnectedToNetwork) {
            if (UserAccountPrefsHelper.getInstance(this)
                    .isBookInDownloads(selectedBookItemFromIntent.objectId)
            ) {
                val downloadBook =
                    UserAccountPrefsHelper.getInstance(this).getDownloadedBook(
                        selectedBookItemFromIntent.objectId ?: ""
                    )
                // processBookResponse also sets isBookAlreadyLoaded, so a later reconnect does not
                // replace the downloaded copy.
                processBookResponse(downloadBook)
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                // Only the listen, read and cards spinners are hidden on this path.
                listenActionLayout.findViewById<ProgressBar>(R.id.listenActionProgress).visibility =
                    View.GONE
                readActionLayout.findViewById<ProgressBar>(R.id.readActionProgress).visibility =
                    View.GONE
                cardsActionLayout.findViewById<ProgressBar>(R.id.cardsActionProgress).visibility =
                    View.GONE
                updateReadListenActions()
                updateDownloadIcon()
                showProgressImageDrawable(false)
            }
        }
    }

    /**
     * Called once from initGUI. Most handlers first require isConnectedToNetwork, then a signed-in
     * account, detected by a non-empty emailFromAccount.
     */
    private fun setOnClickListeners() {

        actionCloseIcon.setOnClickListener {
            onBackPressed()
        }

        // Nothing happens when the list extra is missing or its listId is 0. The result arrives
        // through addToListObserver or removeTitleObserver.
        addToListBtn.setSingleOnClickListener {
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setSingleOnClickListener
            }
            val playList = intent.getJsonExtra("list_name", PlayListInfoItem::class.java)
            val listObjId = playList?.listId ?: 0L
            if (listObjId != 0L) {
                // The choice between add and remove follows the button label set in
                // fillBookDetails, compared without regard to case.
                if (addToListBtn.text.toString().equals(
                        resources.getString(R.string.add_to_list_text_view),
                        ignoreCase = true
                    )
                ) {
                    bookViewModel.addBookToPlayList(selectedBookItemFromIntent.bookId, selectedBookItemFromIntent.objectId, listObjId, selectedBookItemFromIntent)
                } else {
                    bookViewModel.removeBookFromPlayList(selectedBookItemFromIntent.bookId, selectedBookItemFromIntent.objectId, listObjId)
                }
                // Library lists are flagged for reload as soon as the request is sent, before its
                // result is known.
                SessionManagerHelper.getInstance().updateLibraryLists.value = true
            }
        }

        // Read action action
        readActionLayout.findViewById<IRAppImageView>(R.id.readActionIcon)
            .setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 102L)
                val isBookDownloaded =
                    UserAccountPrefsHelper.getInstance(this)
                        .isBookInDownloads(selectedBookItemFromIntent.objectId)
                // Offline reading is allowed only when the book is saved to downloads.
                if (!isConnectedToNetwork && !isBookDownloaded) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setSingleOnClickListener
                }
                // Set before the checks, so the skip-for-now link can later resume the read
                // choice.
                readListen = 1
                val progressBar =
                    readActionLayout.findViewById<ProgressBar>(R.id.readActionProgress)
                // Ignore the tap while the book content is still loading.
                if (progressBar.visibility != View.VISIBLE) {
                    // Order of checks: billing not connected and no read access shows the store
                    // dialog; access allowed opens the book; billing connected without access
                    // opens the nag screen.
                    if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone && !AppUtils.canAccessRead(context, selectedBookItemFromIntent)){
                        showLoginPlayStoreDialog()
                        playStoreIconClickable()
                    } else if (AppUtils.canAccessRead(context, selectedBookItemFromIntent)) {
                        AnalyticsUtils.logEBookButtonClickEvent(
                            this,
                            selectedBookItemFromIntent,
                            "BookOverView"
                        )
                        // A subscriber with no account email sees the login prompt over the
                        // preview instead; skip-for-now then continues with openCheckReadListen.
                        if (UserAccountPrefsHelper.getInstance(this).emailFromAccount
                                .isNullOrEmpty() && isSubscribedUser
                        ) {
                            findViewById<View>(R.id.layout_personalized_dialog_login_signup).visibility =
                                View.VISIBLE
                            bookPreviewNestedScrollView.visibility = View.GONE
                        } else {
                            openCheckReadListen(readListen)
                        }
                    } else {
                        showMainNagSubscriptionLayout()
                    }
                } else {
                    AppUtils.getSnackBar(
                        contentLayout,
                        "Loading Content.."
                    ).show()
                }
            }

        // Listen action action
        listenActionLayout.findViewById<IRAppImageView>(R.id.listenActionIcon)
            .setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 103L)
                val isBookDownloaded =
                    UserAccountPrefsHelper.getInstance(this)
                        .isBookInDownloads(selectedBookItemFromIntent.objectId)
                if (!isConnectedToNetwork && !isBookDownloaded) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setSingleOnClickListener
                }
                // Same flow as the read action, but it checks canAccessListen and continues with
                // the listen choice.
                readListen = 2
                val progressBar =
                    listenActionLayout.findViewById<ProgressBar>(R.id.listenActionProgress)
                // Ignore the tap while the book content is still loading.
                if (progressBar.visibility != View.VISIBLE) {
                    if (!SessionManagerHelper.getInstance().isBillingClientConnectionDone && !AppUtils.canAccessListen(context, selectedBookItemFromIntent)){
                        showLoginPlayStoreDialog()
                        playStoreIconClickable()
                    } else if (AppUtils.canAccessListen(context, selectedBookItemFromIntent)) {
                        AnalyticsUtils.logAudioScreenEvent(
                            this,
                            selectedBookItemFromIntent,
                            false,
                            "BookOverView"
                        )
                        if (UserAccountPrefsHelper.getInstance(this).emailFromAccount
                                .isNullOrEmpty() && isSubscribedUser
                        ) {
                            findViewById<View>(R.id.layout_personalized_dialog_login_signup).visibility =
                                View.VISIBLE
                            bookPreviewNestedScrollView.visibility = View.GONE
                        } else {
                            openCheckReadListen(readListen)
                        }
                    } else {
                        showMainNagSubscriptionLayout()
                    }
                } else {
                    AppUtils.getSnackBar(
                        contentLayout,
                        "Loading Content.."
                    ).show()
                }
            }

        // Cards action
        cardsActionLayout.findViewById<IRAppImageView>(R.id.cardsActionIcon)
            .setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 104L)
                if (!isConnectedToNetwork) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setSingleOnClickListener
                }
                // The cards screen always needs a connection. Its extras come from
                // BookCardsViewIntentSetup.
                AnalyticsUtils.logCardButtonClickEvent(this, selectedBookItemFromIntent)
                startActivity(
                    Intent(
                        this,
                        BookCardsViewActivity::class.java
                    ).apply {
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        BookCardsViewIntentSetup(this@BookOverViewActivity)(this)
                    }
                )
            }

        // Google full ebook action
        googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon)
            .setSingleOnClickListener {
                if (!isConnectedToNetwork) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // parentBookId is used when positive; bookId 12 with parentBookId 7 opens 7.
                    var gBookId = selectedBookItemFromIntent.bookId
                    if (selectedBookItemFromIntent.parentBookId > 0) {
                        gBookId = selectedBookItemFromIntent.parentBookId
                    }
                    context.startActivity(
                        Intent(
                            context,
                            GoogleBookOverViewActivity::class.java
                        ).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            GoogleBookOverviewExtras(this@BookOverViewActivity, gBookId)(this)
                        }
                    )
                }
                // The tap is logged even when the offline toast was shown instead.
                val userId = UserAccountPrefsHelper.getInstance(this).loginId
                val bookTitle = selectedBookItemFromIntent.title
                val bookAuthor = selectedBookItemFromIntent.authorName
                AnalyticsUtils.googleBookEventTapped(
                    this,
                    "Full Ebook Tapped",
                    userId,
                    bookTitle,
                    bookAuthor
                )
            }

        // Library action
        addRemoveFromLib.setOnClickListener { view ->
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Without an account email the login screen opens and the library is left unchanged.
            if (UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNullOrEmpty()) {
                openLoginScreen()
            } else {
                val isBookSaved =
                    UserAccountPrefsHelper.getInstance(this)
                        .checkCurrentBookIsInLibrary(selectedBookItemFromIntent.bookId)
                val nextDrawableType = if (isBookSaved) {
                    R.drawable.library_remove_icon
                } else {
                    R.drawable.library_add_icon
                }
                // The tag is set from stored state, and view is this same button, so the branch
                // below follows stored state. A saved book is removed, any other book is added,
                // and toggleLibraryIcon then shows the opposite icon.
                addRemoveFromLib.tag = nextDrawableType
                if (view.tag == R.drawable.library_remove_icon) {
                    BookMoreOptionsHelper.getInstance(this)
                        .removeBookFromLib(selectedBookItemFromIntent)
                } else {
                    BookMoreOptionsHelper.getInstance(this)
                        .addBookToLibraryBooks(selectedBookItemFromIntent)
                }
                toggleLibraryIcon()
                SessionManagerHelper.getInstance().updateLibraryLists.value = true
            }
        }

        addRemoveBookDownload.setOnClickListener {
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            if (UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNullOrEmpty()) {
                openLoginScreen()
                return@setOnClickListener
            }
            // Removing an already downloaded book is always allowed; starting a new download
            // requires a subscription.
            val isBookDownloaded =
                BookMoreOptionsHelper.getInstance(this)
                    .checkBookIsInDownloads(selectedBookItemFromIntent.objectId)

            if (isBookDownloaded || IRBillingManager.getInstance(this).isSubscribedUser()) {
                // Observing again with the same observer and owner is ignored by LiveData, so
                // repeated taps do not stack callbacks.
                BookMoreOptionsHelper.getInstance(this).downloadMutableLiveData.observe(
                    this,
                    downloadBookObserver
                )
                if (isBookDownloaded) {
                    BookMoreOptionsHelper.getInstance(this)
                        .removeBookFromDownloads(selectedBookItemFromIntent)
                } else {
                    BookMoreOptionsHelper.getInstance(this).downloadBook(selectedBookItemFromIntent)
                }
                SessionManagerHelper.getInstance().updateLibraryLists.value = true
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.subscription_expired_toast),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        bookDownloadProgress.setOnClickListener {
            // Tapping the spinner runs the download button's handler with all its checks.
            addRemoveBookDownload.callOnClick()
        }

        bookShare.setSingleOnClickListener {
            ShareUtils.shareBook(this, selectedBookItemFromIntent)
        }

        markAsFinishedIcon.setOnClickListener {
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            if (UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNullOrEmpty()) {
                openLoginScreen()
            } else {
                val isBookMarkedAsFinished =
                    UserAccountPrefsHelper.getInstance(this)
                        .isBookMarkedAsFinished(selectedBookItemFromIntent.objectId)
                // The current finished state is passed in and the helper decides the change; the
                // icon is then redrawn from stored state.
                BookMoreOptionsHelper.getInstance(this).updateMarkAsFinished(
                    selectedBookItemFromIntent,
                    isBookMarkedAsFinished
                )
                updateMarkAsFinishedIcon()
                if (isConnectedToNetwork) {
                    updateLibraryIcon()
                }
                // Both session flags tell other screens that finished state and library lists have
                // changed.
                SessionManagerHelper.getInstance().isBookMarkAsFinished.value = true
                SessionManagerHelper.getInstance().updateLibraryLists.value = true
            }
        }

        addToPlayList.setSingleOnClickListener {
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setSingleOnClickListener
            }

            if (UserAccountPrefsHelper.getInstance(this).emailFromAccount.isNullOrEmpty()) {
                openLoginScreen()
            } else {
                startActivity(Intent(this, AddToPlayListActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    // The playlist screen's extras come from AddToPlayListBookExtras.
                    AddToPlayListBookExtras(this@BookOverViewActivity)(this)
                })
            }
        }

        createCard.setSingleOnClickListener {
            if (!isConnectedToNetwork) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet_taost_message),
                    Toast.LENGTH_SHORT
                ).show()
                return@setSingleOnClickListener
            }
            AnalyticsUtils.logCreateCardTapped(
                this, "create card tapped",
                UserAccountPrefsHelper.getInstance(this).loginId,
                "BookOverview"
            )
            // The book is handed over through the session before CardCreationMainActivity starts.
            SessionManagerHelper.getInstance().intentExtraBookObj = selectedBookItemFromIntent
            context.startActivity(
                Intent(
                    context,
                    CardCreationMainActivity::class.java
                ).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    CardCreationFromOverviewExtra(this)
                }
            )
        }

        findViewById<Button>(R.id.login_signup).setSingleOnClickListener {
            openLoginScreen()
            // Opens the account screen and hides the prompt, restoring the preview.
            findViewById<View>(R.id.layout_personalized_dialog_login_signup).isVisible = false
            bookPreviewNestedScrollView.isVisible = true
        }

        findViewById<TextView>(R.id.textSkipForNow).setSingleOnClickListener {
            // Hides the prompt and continues with the read or listen choice stored in readListen.
            findViewById<View>(R.id.layout_personalized_dialog_login_signup).isVisible = false
            bookPreviewNestedScrollView.isVisible = true
            openCheckReadListen(readListen)
        }
    }

    private fun showMainNagSubscriptionLayout() {
        // Reads networkLiveData directly instead of isConnectedToNetwork. Only an exact true opens
        // the nag screen; false or null shows the no-internet toast.
        if (SessionManagerHelper.getInstance().networkLiveData.value == true) {
            val intent = Intent(
                this,
                IRMainNagActivity::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(BookOverviewNagSourceExtra)
            startActivity(intent)
        } else {
            Toast.makeText(this, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openLoginScreen() {
        startActivity(
            Intent(
                this,
                AccountActivity::class.java
            ).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                // INTENT_EXTRA_NEW_SIGNUP is set to true for AccountActivity.
                putExtra(AppConstants.INTENT_EXTRA_NEW_SIGNUP, true)
            }
        )
    }

    /**
     * Picks where to resume, then opens the pages screen. The read branch expects a non-empty text
     * list and the listen branch a non-empty audio list, because index 0 of an empty list throws.
     */
    private fun openCheckReadListen(readListen: Int) {
        when (readListen) {
            // 1: Press "Read"
            1 -> {
                selectedBookItemFromIntent.let {
                    var readContentId = it.text[0].objectId
                    val bookProgress =
                        UserAccountPrefsHelper.getInstance(this)
                            .getProgressForLibBook(it.objectId)
                    if (bookProgress != null) {
                        // A saved last-read id wins. Otherwise one is derived from the rounded
                        // readProgress percentage, for example 42.6 becomes 43, and stored back so
                        // the next open uses it directly.
                        if (bookProgress.bookLastReadContentId.isNotEmpty()) {
                            readContentId = bookProgress.bookLastReadContentId
                        } else {
                            readContentId = AppUtils.getReadContentId(
                                it,
                                bookProgress.readProgress.roundToInt()
                            )
                            UserAccountPrefsHelper.getInstance(this).updateProgressForBook(
                                bookObjId = it.objectId,
                                readProgress = bookProgress.readProgress,
                                progressType = "Read",
                                bookLastReadContentId = readContentId,
                            )
                        }
                    }
                    // Passes the default isFromSelectedContent, so no content_id extra is added.
                    launchBookPagesActivity(readContentId, 0)
                    SessionManagerHelper.getInstance().updateLibraryLists.value = true
                }
            }

            // 2: Press "Listen"
            2 -> {
                selectedBookItemFromIntent.let {
                    var listenContentId = it.audio[0].objectId
                    val bookProgress =
                        UserAccountPrefsHelper.getInstance(this)
                            .getProgressForLibBook(it.objectId)
                    if (bookProgress != null) {
                        if (bookProgress.bookLastListenContentId.isNotEmpty()) {
                            listenContentId = bookProgress.bookLastListenContentId
                        } else {
                            // Same rule for listening, using listenProgress and the Listened
                            // progress type. A null id becomes an empty string when the pages
                            // screen opens with fragment 1.
                            listenContentId = AppUtils.getListenContentId(
                                it,
                                bookProgress.listenProgress.roundToInt()
                            )
                            UserAccountPrefsHelper.getInstance(this).updateProgressForBook(
                                bookObjId = it.objectId,
                                listenProgress = bookProgress.listenProgress,
                                progressType = "Listened",
                                bookLastListenContentId = listenContentId,
                            )
                        }
                    }
                    launchBookPagesActivity(listenContentId ?: "", 1)
                    SessionManagerHelper.getInstance().updateLibraryLists.value = true
                }
            }
        }
    }

    /**
     * Sets the retry text to already_signed_in plus a tab, then appends the clickable retry link.
     */
    fun showDefaultLayoutInputs() {
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).text =
            context.resources.getString(R.string.already_signed_in) + "\t"
        playStoreDialogView.findViewById<TextView>(R.id.retry_login).append(
            getSignInSpannableString(
                context.resources.getString(R.string.retry)
            )
        )
    }

    /**
     * Builds an un-underlined link over the whole value. Clicking it runs retry_login's own click
     * listener, which playStoreIconClickable binds to retry billing.
     */
    private fun getSignInSpannableString(value: CharSequence): SpannableString {
        val loginSpannableString =
            AppUtils.makeLinkSpan(value, object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    playStoreDialogView.findViewById<TextView>(R.id.retry_login).callOnClick()
                }
            })
        val textColor = ContextCompat.getColor(context, R.color.login_text_color)
        loginSpannableString.setSpan(
            ForegroundColorSpan(textColor), 0, value.length, 0
        )
        return loginSpannableString
    }

    private fun showLoginPlayStoreDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        // Detach the reused dialog view from its old parent, or inflate a fresh one
        if (playStoreDialogView.parent != null)
            (playStoreDialogView.parent as ViewGroup).removeView(playStoreDialogView)
        else
            playStoreDialogView =
                layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        // A new AlertDialog is built on every call, replacing the previous reference.
        dialogBuilder.setView(playStoreDialogView)
        playStoreLoginDialog = dialogBuilder.create()
        // The retry text is rebuilt each time because a freshly inflated view starts without it.
        showDefaultLayoutInputs()
        // The dialog is shown only when its content view is visible.
        if (playStoreDialogView.isVisible) {
            playStoreLoginDialog?.show()
        }
    }

    /**
     * Must run after showLoginPlayStoreDialog, since that call may swap in a fresh view without
     * listeners.
     */
    private fun playStoreIconClickable() {
        playStoreDialogView.findViewById<Button>(R.id.login_play_store)
            .setSingleOnClickListener {
                HapticFeedbackUtil.vibrate(this, 105L)
                // The launch intent is null when that package is not installed, and the long toast
                // is shown instead.
                val launchIntent = packageManager.getLaunchIntentForPackage("com.android.vending")
                if (launchIntent != null) {
                    startActivity(launchIntent)//null pointer check in case package name was not found
                } else {
                    Toast.makeText(
                        this,
                        "There is no play store app available",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        playStoreDialogView.findViewById<TextView>(R.id.textSkipForNowPlayStore)
            .setSingleOnClickListener {
                // Hides rather than dismisses, so the dialog object is kept until the next
                // showLoginPlayStoreDialog replaces it.
                playStoreLoginDialog?.hide()
            }

        playStoreDialogView.findViewById<TextView>(R.id.retry_login)
            .setSingleOnClickListener {
                // The observer is attached before the billing manager is cleared and fetched
                // again, so a loadSkuLiveData emission caused by this retry is received.
                SessionManagerHelper.getInstance().loadSkuLiveData.observe(
                    this,
                    loadSkuLiveData
                )
                IRBillingManager.getInstance(this).clear()
                IRBillingManager.getInstance(this, true)
            }
    }
}
