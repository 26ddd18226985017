/*
 * Writes the search view's current query text under "title" and the SEARCH_LET_US_KNOW source
 * under "extra_source" into an Intent passed to invoke.
 */
package co.oblatia.android.fragment

import android.content.Intent
import androidx.appcompat.widget.SearchView
import co.oblatia.android.R
import co.oblatia.android.activity.CannotFindBookFeedbackActivity

class LetUsKnowIntentSetup(val fragment: SearchFragment) : (Intent) -> Unit{
    override fun invoke(launchActivity: Intent) {
        launchActivity.apply {
            // The query is read when invoke runs, so the fragment's view must already exist.
            putExtra(
                "title",
                fragment.fragmentView.findViewById<SearchView>(R.id.searchFragSearchView).query.toString()
            )
            putExtra("extra_source", CannotFindBookFeedbackActivity.SEARCH_LET_US_KNOW)
        }
    }
}
