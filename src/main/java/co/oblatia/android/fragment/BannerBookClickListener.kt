/*
 * A tap on a Discover banner book stores the book in SessionManagerHelper, then starts
 * BookOverViewActivity with the Discover label as its "title" extra.
 */
package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem

/**
 * Opens the book overview for a book tapped in the Discover banner.
 */
class BannerBookClickListener(val fragment: DiscoverFragment) : OnBookClickListener {

    override fun getFromSource(): String {
        return fragment.resources.getString(R.string.bottom_nav_discover_text)
    }

    override fun onBookSelected(booksItem: BooksItem) {
        SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
        // A detached fragment has no context, so the tap then does nothing.
        fragment.context?.run {
            val intent = Intent(this, BookOverViewActivity::class.java).apply {
                putExtra("title", getFromSource())
                // NEW_TASK lets the launch work with whatever Context the fragment returns.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent, null)
        }
    }

    // Banner rows hold books only.
    override fun onAuthorSelected(booksItem: BooksItem, position: Int) {
    }

    /**
     * Author taps and audio taps are ignored.
     */
    override fun onAudioBookSelected(fullaudiobooksItem: BooksItem) {
    }
}
