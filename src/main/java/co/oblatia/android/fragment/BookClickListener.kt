package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.SelectedCategoryActivity
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.adapter.SearchItemsRecyclerAdapter
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem

/**
 * Opens the book overview for a book tapped on the Discover tab, or the books of a tapped author
 * or category, labelling the source as the Discover tab.
 */
class BookClickListener(val fragment: DiscoverFragment) : OnBookClickListener {

    override val fromSource: String?
        get() = fragment.resources.getString(R.string.bottom_nav_discover_text)

    override fun onBookSelected(book: BooksItem?) {
        // The book is handed over through SessionManagerHelper rather than as an extra.
        SessionManagerHelper.getInstance().intentExtraBookObj = book
        fragment.context?.run {
            startActivity(Intent(this, BookOverViewActivity::class.java).apply {
                putExtra("title", fromSource)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }, null)
        }
    }

    override fun onAuthorSelected(book: BooksItem?, position: Int) {
        book ?: return
        // Author rows open the author's books, all other rows the category's.
        val isAuthor = position == SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_AUTHORS
        fragment.context?.run {
            startActivity(Intent(this, SelectedCategoryActivity::class.java).apply {
                putExtra("selected_category", book.name)
                putExtra("selected_category_id", if (isAuthor) book.authorId else book.categoryId)
                putExtra("books_by_author", isAuthor)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }, null)
        }
    }

    override fun onAudioBookSelected(book: BooksItem?) {
        onBookSelected(book)
    }
}
