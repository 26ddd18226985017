/*
 * Handles taps on search results for a SearchFragment by starting activities. A book tap stores
 * the item in the SessionManagerHelper singleton, opens BookOverViewActivity titled with the
 * search tab label from getFromSource, then hides the keyboard from the search view. Author and
 * category taps open SelectedCategoryActivity, and audio-book taps only show a toast.
 */
package co.oblatia.android.fragment

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.activity.SelectedCategoryActivity
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.adapter.SearchItemsRecyclerAdapter
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.utils.AppUtils

class SearchBookClickListener(val fragment: SearchFragment) : OnBookClickListener {

    override fun getFromSource(): String {
        return fragment.resources.getString(R.string.bottom_nav_search_text)
    }
    override fun onBookSelected(booksItem: BooksItem) {
        // The book is passed through the shared session object, not as an Intent extra, and it is
        // set before startActivity.
        SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
        // If the fragment has no context, no activity starts, but the keyboard is still hidden
        // below.
        fragment.context?.run {
            val intent = Intent(this, BookOverViewActivity::class.java).apply {
                putExtra("title", getFromSource())
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent, null)
        }
        val context = fragment.fragmentView.context
        val sv = fragment.fragmentView.findViewById<SearchView>(R.id.searchFragSearchView)
        AppUtils.hideSoftKeyBoard(context, sv)
    }

    override fun onAuthorSelected(booksItem: BooksItem, type: Int) {
        var authorId = 0
        var isAuthor = false
        // Author rows open the author's books, all other rows open the category
        if (type == SearchItemsRecyclerAdapter.ITEM_VIEW_TYPE_AUTHORS) {
            authorId = booksItem.authorId
            isAuthor = true
        } else {
            // Category ids go under the same selected_category_id key as author ids, so
            // books_by_author false is what tells the two apart.
            authorId = booksItem.categoryId
            isAuthor = false
        }
        fragment.context?.run {
            val intent = Intent(this, SelectedCategoryActivity::class.java).apply {
                putExtra("selected_category", booksItem.name)
                putExtra("selected_category_id", authorId)
                putExtra("books_by_author", isAuthor)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent, null)
        }
    }

    override fun onAudioBookSelected(fullaudiobooksItem: BooksItem) {
        Toast.makeText(fragment.context, "Coming Soon!", Toast.LENGTH_SHORT).show()
    }
}
