/*
 * Shows the overview screen for a book and enriches it with data fetched through BookViewModel for
 * a Google-sourced title. initGUI takes the book from SessionManagerHelper, draws cover, title,
 * author and preview, then registers two LiveData observers. The network observer starts the fetch
 * the first time the device is online and nothing is loaded yet. The response observer passes a
 * successful body to processBookResponse, which redraws the details and adds the description,
 * published date and categories. The action and share buttons read the stored booksGoogleItem, so
 * they only act after that response has arrived.
 */
package co.oblatia.android.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksGoogleItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.CustomTypefaceSpan
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.BookViewModel

import kotlinx.android.synthetic.main.book_google_overview_activity.*

import net.nightwhistler.htmlspanner.HtmlSpanner

import timber.log.Timber

/**
 * Screen built on BaseActivityWithAudioPlayer; the base class supplies the layout through
 * getLayoutId, calls initGUI and reports player visibility to onGlobalPlayerState.
 */
class GoogleBookOverViewActivity : BaseActivityWithAudioPlayer() {
    private var context: Context? = null
    /**
     * Read by fillBookDetails, onResume and updateReadListenActions, so it must be set before any
     * of them run; initGUI finishes the activity when the session holds no book.
     */
    private lateinit var selectedBookItemFromIntent: BooksItem
    private lateinit var bookViewModel: BookViewModel
    /**
     * Id sent to getGoogleBookContentsData; it stays 0 when the intent has no "GOOGLE_INTENT_ID"
     * extra.
     */
    private var parentBookId: Long = 0
    private var isConnectedToNetwork: Boolean = false
    private val SERVER_DOWN_IMAGE_RES_NAME = "server_down_image"
    /**
     * Set true by processBookResponse and checked by networkObserver, so regaining the network
     * after a load does not fetch again.
     */
    private var isBookAlreadyLoaded = false
    /**
     * Stays null until a non-null response body arrives; the action and share listeners show a
     * "Loading Content.." snackbar while it is null.
     */
    private var booksGoogleItem: BooksGoogleItem? = null
    private var isSubscribedUser = false

    /**
     * Handles each state of the Google book request; the `as?` cast turns a body of any other type
     * into null rather than throwing.
     */
    private val bookGoogleResponseObserver =
        Observer<IRNetworkResult> {
            when (it) {
                is IRNetworkResult.Requesting -> {
                    // The loading spinner is shown only while online, so a request state that
                    // arrives offline leaves the icon as it is.
                    if (isConnectedToNetwork) {
                        showLoading(true)
                        googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon)
                            .setImageResource(R.drawable.book_read_action_bg)
                        googleActionLayout.findViewById<ProgressBar>(R.id.googleActionProgress)
                            .visibility = View.VISIBLE
                    }
                }
                is IRNetworkResult.Success -> {
                    // Only HTTP 200 counts as a loaded book; every other code in Success goes to
                    // the server-down image instead.
                    if (it.response.code() == 200) {
                        processBookResponse(it.response.body() as? BooksGoogleItem)
                    } else if (it.response.code() == NetworkConstants.NO_CARD_FOUND_ERROR_CODE) {
                        // The image is looked up by resource name in the raw folder; getIdentifier
                        // returns 0 when no resource has that name.
                        val imageResId = resources.getIdentifier(
                            SERVER_DOWN_IMAGE_RES_NAME, "raw", packageName
                        )
                        serverDownLayout.findViewById<IRAppImageView>(R.id.serverDownImage).loadSvgImage(
                            imageResId,
                            imageResId
                        )
                        serverDownLayout.visibility = View.VISIBLE
                    } else {
                        val imageResId = resources.getIdentifier(
                            SERVER_DOWN_IMAGE_RES_NAME, "raw", packageName
                        )
                        serverDownLayout.findViewById<IRAppImageView>(R.id.serverDownImage).loadSvgImage(
                            imageResId,
                            imageResId
                        )
                        serverDownLayout.visibility = View.VISIBLE
                    }
                }
                is IRNetworkResult.Failure -> {
                    // Logs the message, then puts back the same progress and icon state that
                    // processBookResponse sets after a success.
                    showError(it.errorMessage)
                    googleActionLayout.findViewById<ProgressBar>(R.id.googleActionProgress)
                        .visibility = View.GONE
                    googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon)
                        .setImageResource(R.drawable.book_google)
                }
            }
        }

    /**
     * Runs for every value networkLiveData emits, including its current value when the activity
     * starts. Example: offline, online, offline, online, with the load finishing in between, gives
     * toast, fetch, toast, then nothing.
     */
    private val networkObserver = Observer<Boolean> { isConnected ->
        isConnectedToNetwork = isConnected
        if (isConnectedToNetwork == true && !isBookAlreadyLoaded) {
            bookViewModel.getGoogleBookContentsData(parentBookId)
        } else if (!isConnectedToNetwork) {
            Toast.makeText(
                this,
                resources.getString(co.oblatia.android.R.string.no_internet_taost_message),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    public override fun getLayoutId(): Int {
        return co.oblatia.android.R.layout.book_google_overview_activity
    }


    /**
     * When this activity is the only one in its task and was opened from a share, back opens
     * BottomNavigationActivity with fragment_id 1 instead of ending the task; otherwise back
     * behaves as normal.
     */
    override fun onBackPressed() {
        // A missing "title" extra becomes an empty string, which fails the isNotEmpty check and so
        // takes the normal back path.
        val source: CharSequence = intent.getStringExtra("title") ?: ""
        if (isTaskRoot && source.isNotEmpty() && source == GAConstants.Property.FROM_SHARE_SOURCE) {
            val intent = Intent(this, BottomNavigationActivity::class.java).apply {
                putExtra("fragment_id", 1)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters: the view model has to exist before the observers are registered, and the book
     * has to be set before fillBookDetails and the listeners use it.
     */
    override fun initGUI() {
        context = this
        isBookAlreadyLoaded = false
        bookViewModel = ViewModelProvider(this).get(BookViewModel::class.java)
        contentGoogleLayout.visibility = View.VISIBLE
        // The book is read from the session singleton rather than the intent, so its presence
        // decides whether the screen can open at all.
        val intentExtraBookObj = SessionManagerHelper.getInstance().intentExtraBookObj
        if (intentExtraBookObj != null) {
            selectedBookItemFromIntent = intentExtraBookObj
            fillBookDetails()
        }
        // No book in the session leaves the lateinit property unset; the activity goes to the home
        // screen and returns before observers and listeners are attached.
        if (!::selectedBookItemFromIntent.isInitialized) {
            val intent = Intent(this, BottomNavigationActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            finish()
            return
        }
        // From here on the book passed in the intent replaces the one from the session, while the
        // details drawn above still come from the session book.
        parentBookId = intent.getLongExtra("GOOGLE_INTENT_ID", 0)
        selectedBookItemFromIntent = intent.getSerializableExtra("GOOGLE_INTENT") as BooksItem
        // Both observers are tied to this activity's lifecycle, and because LiveData replays its
        // latest network value, this step can start the first fetch.
        bookViewModel.selectedGoogleBookResponse.observe(this, bookGoogleResponseObserver)
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)

        setOnClickListeners()
    }

    /**
     * While the audio player is visible, the content gets a bottom margin equal to the action bar
     * height; when the player hides, the margin goes back to zero.
     */
    override fun onGlobalPlayerState(isPlayerVisible: Boolean) {
        if (isPlayerVisible) {
            contentGoogleLayout.setMargins(
                0,
                0,
                0,
                AppUtils.getActionbarHeight(this)
            )
        } else {
            contentGoogleLayout.setMargins(0, 0, 0, 0)
        }
    }

    /**
     * Called from initGUI and again from processBookResponse, so every view it sets is redrawn
     * from selectedBookItemFromIntent each time.
     */
    private fun fillBookDetails() {
        val summaryItem = this.selectedBookItemFromIntent
        // coverUrl wins when present, then thumbnailUrl; if both are null, an empty string is
        // passed together with the placeholder drawable.
        var coverUrl = if (summaryItem.coverUrl != null) {
            summaryItem.coverUrl
        } else {
            summaryItem.thumbnailUrl
        }
        val bookCoverImage = findViewById<IRAppImageView>(co.oblatia.android.R.id.bookCoverImage)
        bookCoverImage.loadImageWithRoundedCorners(
            coverUrl ?: "", R.drawable.book_cover_placeholder,
            resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
        )
        // The cover area is set to half of the screen width, for example 540 px on a 1080 px wide
        // screen.
        val layoutWith = AppUtils.getScreenWidth() / 2
        bookCoverLayout.setViewWidth(layoutWith)

        val translationType = findViewById<AppCompatTextView>(R.id.summaryType)
        translationType.text = AppUtils.convertToTitleCase(summaryItem.summaryType)

        val bookTitle = findViewById<AppCompatTextView>(co.oblatia.android.R.id.selBookTitleView)
        bookTitle.text = summaryItem.title
        val bookAuthorName =
            findViewById<AppCompatTextView>(R.id.selBookAuthorName)
        bookAuthorName.text = summaryItem.authorName
        updateReadListenActions()
        // The preview shows only when markdownPreview has text; htmlPreview is used unless it is
        // exactly the empty string, in which case markdownPreview is used.
        if (!summaryItem.markdownPreview.isNullOrEmpty()) {
            val htmlContent = if (summaryItem.htmlPreview == "") {
                summaryItem.markdownPreview
            } else {
                summaryItem.htmlPreview
            }
            // Turns an upper-case "PREVIEW" into "Preview" and the two-character sequence
            // backslash-n into `</br>` before HtmlSpanner parses the text.
            val updatedPreview = htmlContent.replace("PREVIEW", "Preview")
            val newHtmlContent = updatedPreview.replace("\\n", "</br>")
            val spanner = HtmlSpanner()
            val spanned = spanner.fromHtml(newHtmlContent)
            previewHeader.visibility = View.VISIBLE
            // header.length is 7, so styling starts at index 7 and the shown text begins there.
            // For example, "Preview Once upon a time" is displayed as "Once upon a time" after
            // trim.
            val header = SpannableString("Preview")
            val myTypeface = ResourcesCompat.getFont(this, R.font.georgia)
                ?: Typeface.DEFAULT
            spanned.setSpan(
                CustomTypefaceSpan("georgia", myTypeface),
                header.length,
                spanned.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // White text in dark mode and black otherwise, applied over the same range as the
            // typeface.
            if (ThemeHelper.isDarkMode(this)) {
                spanned.setSpan(
                    ForegroundColorSpan(Color.WHITE),
                    header.length,
                    spanned.length,
                    0
                )
            } else {
                spanned.setSpan(
                    ForegroundColorSpan(Color.BLACK),
                    header.length,
                    spanned.length,
                    0
                )
            }
            val bodyTextSize = resources.getDimensionPixelSize(R.dimen.preview_body_text_size)
            spanned.setSpan(
                AbsoluteSizeSpan(bodyTextSize),
                header.length,
                spanned.length,
                0
            )
            // subSequence keeps the spans set above, and trim removes the whitespace left where
            // the heading was cut off.
            htmlPreviewTextGoogle.setText(
                spanned.subSequence(header.length, spanned.length).trim()
            )
        }




        // The share icon is hidden only for list-experiment variant 1 when the screen was opened
        // with extra_source "Suggested Titles".
        if (ExperimentUtils.experimentVariantForLists == 1) {
            val extras = intent.extras
            if (extras != null) {
                if (extras.getString("extra_source") == "Suggested Titles") {
                    val shareIcon =
                        findViewById<AppCompatImageView>(co.oblatia.android.R.id.bookShare)
                    shareIcon.visibility = View.GONE
                }
            }
        }
        // Books that are currently downloading are keyed by objectId in the shared
        // BookMoreOptionsHelper map.
        val downloadingBooksMap = BookMoreOptionsHelper.getInstance(this).downloadingBooksMap
        if (downloadingBooksMap.containsKey(summaryItem.objectId)) {
            showProgressImageDrawable(true)
        }
    }

    /**
     * Runs every time the screen comes back to the front, so the download state and subscription
     * flag are read again on each return.
     */
    override fun onResume() {
        super.onResume()
        val downloadingBooksMap = BookMoreOptionsHelper.getInstance(this).downloadingBooksMap
        //update the book icons based on the download
        if (downloadingBooksMap.containsKey(selectedBookItemFromIntent.objectId)) {
            showProgressImageDrawable(true)
        }
        val irBillingManager = IRBillingManager.getInstance(this)
        isSubscribedUser = irBillingManager.isSubscribedUser
        updateReadListenActions()
    }

    /**
     * Makes the Google action row visible and sets its label from the audio_e_book string
     * resource.
     */
    private fun updateReadListenActions() {
        val summaryItem = this.selectedBookItemFromIntent
        val isPublishFixed = summaryItem.parentBookId == 0L
        googleActionLayout.visibility = View.VISIBLE
        googleActionLayout.findViewById<AppCompatTextView>(R.id.googleCount).text =
            resources.getString(R.string.audio_e_book)
    }

    /**
     * Attaches the close, Google action and share handlers; initGUI calls it once, after the
     * observers are registered.
     */
    private fun setOnClickListeners() {
        val actionCloseIcon =
            findViewById<AppCompatImageView>(co.oblatia.android.R.id.actionCloseIcon)
        actionCloseIcon.setOnClickListener {
            onBackPressed()
        }

        // The single-click wrapper is used for this button. A non-null, non-empty affiliate link
        // takes priority; any other case opens previewLink in a viewer intent.
        googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon).setSingleOnClickListener {
            if (booksGoogleItem == null) {
                AppUtils.getSnackBar(googleActionLayout, "Loading Content..").show()
                return@setSingleOnClickListener
            }
            if (booksGoogleItem!!.partnerizeAffilateLink != null) {
                if (booksGoogleItem!!.partnerizeAffilateLink!!.isNotEmpty()) {
                    val uri = Uri.parse(booksGoogleItem!!.partnerizeAffilateLink)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    return@setSingleOnClickListener
                }
            }
            val uri = Uri.parse(booksGoogleItem!!.previewLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
        // Share builds a minimal BooksItem from the fetched data, using the first author, or an
        // empty string when the author list is empty.
        bookShare.setOnClickListener {
            if (booksGoogleItem == null) {
                AppUtils.getSnackBar(googleActionLayout, "Loading Content..").show()
                return@setOnClickListener
            } else {
                val booksGoogleItem = booksGoogleItem!!
                val bookId = booksGoogleItem.objectId
                val bookTitle = booksGoogleItem.title
                val thumbnailUrl = booksGoogleItem.thumbnailUrl
                val authorName = if (booksGoogleItem.authors.isNotEmpty()) {
                    booksGoogleItem.authors.get(0)
                } else {
                    ""
                }
                val booksItem = BooksItem(
                    objectId = bookId,
                    title = bookTitle,
                    thumbnailUrl = thumbnailUrl,
                    authorName = authorName
                )
                ShareUtils.shareBook(this, booksItem)
            }
        }
    }


    /**
     * A null network value is treated as offline, so the subscription screen opens only when the
     * value is exactly true.
     */
    private fun showMainNagSubscriptionLayout() {
        val isOnline = SessionManagerHelper.getInstance().networkLiveData.value
        if (isOnline == true) {
            val intent = Intent(this, IRMainNagActivity::class.java).apply {
                putExtra("extra_source", "BookOverview")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
        } else {
            Toast.makeText(
                this,
                resources.getString(co.oblatia.android.R.string.no_internet_taost_message),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Opens AccountActivity with FLAG_ACTIVITY_NEW_TASK and leaves this screen on the stack.
     */
    private fun openLoginScreen() {
        val intent = Intent(this, AccountActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    /**
     * Marks the book as loaded even when the body is null, so networkObserver will not fetch
     * again. All action spinners are cleared before the details are redrawn.
     */
    private fun processBookResponse(booksGoogleItem: BooksGoogleItem?) {
        showLoading(false)
        isBookAlreadyLoaded = true
        listenActionLayout.findViewById<ProgressBar>(R.id.listenActionProgress).visibility = View.GONE
        readActionLayout.findViewById<ProgressBar>(R.id.readActionProgress).visibility = View.GONE
        cardsActionLayout.findViewById<ProgressBar>(R.id.cardsActionProgress).visibility = View.GONE
        googleActionLayout.findViewById<ProgressBar>(R.id.googleActionProgress).visibility = View.GONE
        googleActionLayout.findViewById<IRAppImageView>(R.id.googleActionIcon)
            .setImageResource(R.drawable.book_google)
        fillBookDetails()
        if (booksGoogleItem != null) {
            // header is not applied to the description, which has no preview heading, so the whole
            // description is styled and shown.
            val header = SpannableString("Preview")
            val myTypeface = ResourcesCompat.getFont(this, R.font.georgia) ?: Typeface.DEFAULT
            publishedHeader.visibility = View.VISIBLE
            // With an empty description, the preview text set by fillBookDetails stays in place;
            // otherwise the description replaces it in the same view.
            if (booksGoogleItem.description.isNotEmpty()) {
                val html = booksGoogleItem.description.replace("\\n", "</br>")
                val spanner = HtmlSpanner()
                val spanned = spanner.fromHtml(html)
                // Unlike the preview, styling here runs from index 0 to the end, so no leading
                // characters are dropped.
                spanned.setSpan(
                    CustomTypefaceSpan("georgia", myTypeface),
                    0,
                    spanned.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                if (ThemeHelper.isDarkMode(this)) {
                    spanned.setSpan(
                        ForegroundColorSpan(Color.WHITE),
                        0,
                        spanned.length,
                        0
                    )
                } else {
                    spanned.setSpan(
                        ForegroundColorSpan(Color.BLACK),
                        0,
                        spanned.length,
                        0
                    )
                }
                val bodyTextSize =
                    resources.getDimensionPixelSize(R.dimen.preview_body_text_size)
                spanned.setSpan(
                    AbsoluteSizeSpan(bodyTextSize),
                    0,
                    spanned.length,
                    0
                )
                htmlPreviewTextGoogle.text =
                    spanned.subSequence(0, spanned.length).trim()
            }
            publishedHeaderText.text = booksGoogleItem.published
            // Each category goes on its own line, for example ["Fiction", "History"] becomes
            // "Fiction\nHistory\n". An empty list hides both category views.
            if (booksGoogleItem.categories.isNotEmpty()) {
                categoryHeader.visibility = View.VISIBLE
                categoryHeaderText.visibility = View.VISIBLE
                categoryHeaderText.text = ""
                val strBuilder = StringBuilder()
                for (item in booksGoogleItem.categories) {
                    strBuilder.append(item + "\n")
                }
                categoryHeaderText.text = strBuilder
            } else {
                categoryHeader.visibility = View.GONE
                categoryHeaderText.visibility = View.GONE
            }
        } else {
            publishedHeader.visibility = View.GONE
            categoryHeader.visibility = View.GONE
        }

        // A null body never clears a book stored by an earlier response.
        if (booksGoogleItem != null) {
            this.booksGoogleItem = booksGoogleItem
        }
    }

    /**
     * Logs through Timber only; the user sees no message from this method.
     */
    private fun showError(msg: String?) {
        showLoading(false)
        Timber.e("Error while showing the book content:" + msg)
    }

    private fun showProgressImageDrawable(isShow: Boolean) {
    }

    private fun showLoading(isLoad: Boolean) {
    }
}
