/*
 * Binds one book entry in a library or search list. It sizes the cover from the screen width,
 * loads the cover image and colours the text for the theme. Outside search mode it also shows the
 * download state and the reading or listening progress. The constructor inflates the layout,
 * builds the popup menu and wires click listeners that pass the adapter position, currentBookItem
 * and parentPosition to the two listener interfaces. Menu titles are rebuilt from stored account
 * state on every bind, every menu show and every menu click, so bindData must run before any of
 * these.
 */
package co.oblatia.android.adapter

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.LibraryFilter
import co.oblatia.android.utils.ThemeHelper
import co.oblatia.android.view.CustomTypefaceSpan
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.view.IRBookCoverLayout
import kotlin.math.roundToInt

class LibraryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Compared against LibraryFilter ordinals in bindData; a value of -1 also hides the progress
     * row.
     */
    private var parentPosition: Int = 0
    private lateinit var popupMenu: PopupMenu
    /**
     * Assigned only in bindData, so a click or menu refresh before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currentBookItem: BooksItem
    private lateinit var bookClickListener: OnBookClickListener

    constructor (
        parent: ViewGroup,
        parentPosition: Int,
        isForSearch: Boolean,
        libraryItemClickListener: LibraryItemClickListener,
        bookClickListener: OnBookClickListener
    ) : this(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.library_book_item, parent, false)
    ) {
        // Bottom margin passed to setMargins: 25 in the library, 30 in search results.
        var verticalDp = 25
        if (isForSearch){
            verticalDp = 30
        }
        (itemView as ViewGroup).setMargins(0,1,0,verticalDp)
        this.parentPosition = parentPosition
        // The popup is anchored to the more-options icon, so it opens next to that icon.
        popupMenu = PopupMenu(parent.context, itemView.findViewById<AppCompatImageView>(R.id.moreIconLibBook))
        val inflater: MenuInflater = popupMenu.menuInflater
        inflater.inflate(R.menu.book_more_options, popupMenu.menu)
        this.bookClickListener = bookClickListener
        popupMenu.setOnMenuItemClickListener {
            // Titles are refreshed before the branch reads it.title, so the add-or-remove check
            // below sees the current library state.
            updateMenuItemTitles()
            when (it?.itemId) {
                R.id.addToLib -> {
                    // Only an explicit false blocks the action; a null LiveData value lets it go
                    // ahead. Returning false reports the click as not handled.
                    if (SessionManagerHelper.getInstance().networkLiveData.value == false) {
                        Toast.makeText(
                            itemView.context,
                            itemView.context.resources.getString(R.string.no_internet_taost_message),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnMenuItemClickListener false
                    }
                    // The action is chosen by matching the shown title against the "add" string,
                    // so the add and remove strings must differ.
                    if (it.title.toString() == itemView.context.resources.getString(R.string.add_to_library_text)) {
                        libraryItemClickListener.onBookAddedToLib(adapterPosition,currentBookItem,parentPosition)
                    } else {
                        libraryItemClickListener.onBookRemoveFromLib(adapterPosition,currentBookItem,parentPosition)
                    }
                    updateMenuItemTitles()
                }
                R.id.markAsFinished -> {
                    libraryItemClickListener.updateMarkAsFinishedState(adapterPosition,currentBookItem)
                    updateMenuItemTitles()
                }
                R.id.shareBook -> {
                    libraryItemClickListener.shareBook(currentBookItem)
                }
            }
            // Every other item, including ones not matched above, is reported as handled.
            true
        }
        itemView.setSingleOnClickListener {
            bookClickListener.onBookSelected(currentBookItem)
        }
        // The tag holds the drawable resource id last chosen in bindData or
        // verifyBookAndUpdateDownloadIcon, which lets the listener tell the current download
        // state.
        itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).setOnClickListener {
            libraryItemClickListener.addOrRemoveFromDownloads(it.tag,adapterPosition,currentBookItem,parentPosition)
        }
        // Tapping the progress bar during a download sends the same callback as tapping the icon,
        // using the icon's tag.
        itemView.findViewById<ProgressBar>(R.id.downloadProgress).setOnClickListener {
            libraryItemClickListener.addOrRemoveFromDownloads(
                itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).tag,adapterPosition,currentBookItem,parentPosition
            )
        }

        // Titles are rebuilt just before showing, so changes made elsewhere since the last bind
        // still appear.
        itemView.findViewById<AppCompatImageView>(R.id.moreIconLibBook).setOnClickListener {
            updateMenuItemTitles()
            popupMenu.show()
        }
    }

    /*
    * Show either the download progress bar or the download icon
    * */
    private fun showProgressImageDrawable(showDrawable: Boolean) {
        // Passing true hides the icon and shows the progress bar; passing false does the opposite.
        if (!showDrawable) {
            itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).visibility =
                View.VISIBLE
            itemView.findViewById<ProgressBar>(R.id.downloadProgress).visibility = View.GONE
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).visibility =
                View.GONE
            itemView.findViewById<ProgressBar>(R.id.downloadProgress).visibility =
                View.VISIBLE
        }
    }

    /*
    * Update text title of menu options
    * */
    private fun updateMenuItemTitles() {
        val userAccountPrefsHelper = UserAccountPrefsHelper.getInstance(itemView.context)
        // The downloads entry is hidden on every refresh because downloads are handled by the
        // separate download icon.
        popupMenu.menu.findItem(R.id.addToDownloads)?.isVisible = false
        // Library membership is looked up by bookId, while the finished state below is looked up
        // by objectId.
        val libTitle = if (userAccountPrefsHelper.checkCurrentBookIsInLibrary(currentBookItem.bookId)) {
                itemView.context.resources.getString(R.string.remove_from_library_text)
        } else {
            itemView.context.resources.getString(R.string.add_to_library_text)
        }
        val isBookFinished = if (userAccountPrefsHelper.isBookMarkedAsFinished(currentBookItem.objectId)) {
            itemView.context.resources.getString(R.string.mark_as_finished_restart_state_text)
        } else {
            itemView.context.resources.getString(R.string.mark_as_finished_state_text)
        }
        val markAsFinishedStateTitle = SpannableString(isBookFinished)
        val remFromLibBookTitle = SpannableString(libTitle)
        val shareBookTitle =
            SpannableString(itemView.context.resources.getString(R.string.share_book_text))
        // Falls back to Typeface.DEFAULT when the font resource cannot be loaded.
        val typeFace = ResourcesCompat.getFont(itemView.context, R.font.sf_pro_display_regular)
            ?: Typeface.DEFAULT
        // A single span instance is applied to all three titles, each spanning its full length.
        val spanRem = CustomTypefaceSpan("sf_pro_display_regular", typeFace)
        remFromLibBookTitle.setSpan(spanRem, 0, remFromLibBookTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        shareBookTitle.setSpan(spanRem, 0, shareBookTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        markAsFinishedStateTitle.setSpan(spanRem, 0, markAsFinishedStateTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        popupMenu.menu.findItem(R.id.addToLib)?.title = remFromLibBookTitle
        popupMenu.menu.findItem(R.id.shareBook)?.title = shareBookTitle
        popupMenu.menu.findItem(R.id.markAsFinished)?.title = markAsFinishedStateTitle
    }

    /*
    * Bind data to UI
    * */
    fun bindData(
        booksItem: BooksItem,
        updateProgress: Boolean,
        isCarousel: Boolean,
        isForSearch: Boolean
    ) {
        // Example: with a screen width of 1080, a list row gives (1080 - 40) / 3.3 ≈ 315.15,
        // truncated to 315. A carousel row gives (1080 - 150) / 3 = 310.
        var margin = 40
        if (isCarousel) {
            margin = 150
        }
        var thumbnailRatioWidth = if (isCarousel) {
            3f
        } else {
            3.3f
        }
        val cardWidthFactor =
            ((AppUtils.screenWidth.minus(margin)).div(thumbnailRatioWidth)).toInt()
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).setViewWidth(cardWidthFactor)
        // Assigned before the image load and the menu refresh, both of which read it.
        currentBookItem = booksItem
        // Uses the thumbnail when the cover URL is null or empty.
        val imgUrl = if (booksItem.coverUrl.isNullOrEmpty()) booksItem.thumbnailUrl  else booksItem.coverUrl
        itemView.findViewById<IRAppImageView>(R.id.bookCoverImage).loadImageWithRoundedCorners(
             imgUrl,
             R.drawable.book_cover_placeholder,
            itemView.context.resources.getDimension(R.dimen.book_rounded_corners_width).toInt()
         )
        itemView.findViewById<IRBookCoverLayout>(R.id.bookCoverLayout).invalidate()
        currentBookItem = booksItem
        val isDarkTheme = ThemeHelper.isDarkMode(itemView.context)
        if (isDarkTheme) {
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).setTextColor(
                ContextCompat.getColor(itemView.context,R.color._darkcategory_title_text_color))
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).setTextColor(
                ContextCompat.getColor(itemView.context,R.color.darkcategory_title_sub_text_color))
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).setTextColor(
                ContextCompat.getColor(itemView.context,R.color.category_title_text_color))
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).setTextColor(
                ContextCompat.getColor(itemView.context,R.color.category_title_sub_text_color))
        }
        // Search rows hide download, progress and menu controls and never refresh the menu titles.
        if (isForSearch) {
            itemView.findViewById<FrameLayout>(R.id.flDownload).visibility = View.GONE
            itemView.findViewById<LinearLayout>(R.id.libProgressLayout).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.moreIconLibBook).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).text = booksItem.authorName
        } else {
            updateMenuItemTitles()
            // A book counts as downloading while its objectId is a key in downloadingBooksMap.
            val isBookDownloading =
                BookMoreOptionsHelper.getInstance(itemView.context).downloadingBooksMap.containsKey(booksItem.objectId)
            // The finished icon is used only for a book that is in downloads and not still
            // downloading. A book being re-downloaded therefore keeps the plain icon id in its
            // tag.
            val icDrawable =
                if (BookMoreOptionsHelper.getInstance(itemView.context).checkBookIsInDownloads(booksItem.objectId) && !isBookDownloading) {
                    R.drawable.lib_download_finished
                } else {
                    R.drawable.lib_download_icon
                }
            itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).tag = icDrawable
            // Both this branch and the next show the progress bar, so updateProgress changes
            // nothing here. Only the tag was updated above; the icon image itself is left
            // unchanged.
            if (updateProgress && isBookDownloading) {
                showProgressImageDrawable(updateProgress)
            } else if (isBookDownloading) { // start download progress

                showProgressImageDrawable(true)
            } else {     // not downloading, show the icon for the download state
                // Not downloading: shows the icon and sets both its image and tag from the
                // downloads check.
                verifyBookAndUpdateDownloadIcon(booksItem)
            }
            itemView.findViewById<AppCompatTextView>(R.id.bookTitleView).text = booksItem.title
            itemView.findViewById<AppCompatTextView>(R.id.bookAuthorNameView).text =
                booksItem.authorName
            // May be null when no progress has been stored for this book.
            val bookProgress =
                UserAccountPrefsHelper.getInstance(itemView.context)
                    .getProgressForLibBook(currentBookItem.objectId)
            // progress layout
            if ((bookProgress == null && parentPosition == LibraryFilter.GET_STARTED.ordinal) || (parentPosition == LibraryFilter.FINISHED.ordinal)
                || (parentPosition == -1)
            ) {
                // The row is hidden on the GET_STARTED tab when there is no progress, always on
                // the FINISHED tab, and whenever parentPosition is -1.
                itemView.findViewById<LinearLayout>(R.id.libProgressLayout).visibility =
                    View.GONE
            } else {

                itemView.findViewById<LinearLayout>(R.id.libProgressLayout).visibility =
                    View.VISIBLE
                // Shows the larger of read and listen progress, rounded; on a tie the listen value
                // is used. Example: read 42.6 and listen 10.0 give 43. Null progress on other tabs
                // gives 0.
                val progressPercentage =
                    if ((bookProgress?.readProgress ?: 0f) > (bookProgress?.listenProgress
                            ?: 0f)
                    ) {
                        (bookProgress?.readProgress ?: 0f).roundToInt()
                    } else {
                        (bookProgress?.listenProgress ?: 0f).roundToInt()
                    }
                itemView.findViewById<LinearLayout>(R.id.libProgressLayout)
                    .findViewById<ProgressBar>(R.id.bookProgress).progress =
                    progressPercentage
                // Example label: "43% Read", where "Read" is used when bookProgressType is null.
                itemView.findViewById<LinearLayout>(R.id.libProgressLayout)
                    .findViewById<AppCompatTextView>(R.id.progressTypeText).text =
                    "$progressPercentage% " + (bookProgress?.bookProgressType ?: "Read")
            }
        }
    }

    /*
    *   Verify if book is already in downloads and update icon accordingly
    * */
    private fun verifyBookAndUpdateDownloadIcon(booksItem: BooksItem) {
        // True when the book is recorded in downloads; no downloading check is made here, since
        // the caller only reaches this when no download is running.
        val completeBookContent =
            BookMoreOptionsHelper.getInstance(itemView.context).checkBookIsInDownloads(booksItem.objectId)
        var icDrawable =  R.drawable.lib_download_icon
        if (completeBookContent) {
            icDrawable = R.drawable.lib_download_finished
        }
        // Makes sure the icon is visible and the progress bar is hidden, in case the row was
        // recycled from one showing a download.
        itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).visibility = View.VISIBLE
        itemView.findViewById<ProgressBar>(R.id.downloadProgress).visibility = View.GONE
        itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook)
            .setImageResource(icDrawable)
        // Keeps the tag matched to the shown image, because the download click listeners forward
        // this tag.
        itemView.findViewById<AppCompatImageView>(R.id.downloadIconLibBook).tag = icDrawable
    }
}
