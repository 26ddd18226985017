package co.oblatia.android.fragment

import android.content.Intent
import co.oblatia.android.R
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem

/**
 * Book taps of LibraryFragment's sections: opens the book overview, labelling the source as the
 * library tab. Author and audio taps do nothing here.
 */
class OnBookClickListener(val fragment: LibraryFragment) :
    co.oblatia.android.adapter.OnBookClickListener {

    override fun getFromSource(): String =
        fragment.context?.resources?.getString(R.string.bottom_nav_library_text) ?: ""

    override fun onBookSelected(book: BooksItem) {
        // The book is handed over through SessionManagerHelper, so it is set before the launch.
        SessionManagerHelper.getInstance().intentExtraBookObj = book
        fragment.context?.run {
            val intent = Intent(this, BookOverViewActivity::class.java)
            intent.putExtra("title", getFromSource())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent, null)
        }
    }

    override fun onAuthorSelected(book: BooksItem, position: Int) {
    }

    override fun onAudioBookSelected(book: BooksItem) {
    }
}
