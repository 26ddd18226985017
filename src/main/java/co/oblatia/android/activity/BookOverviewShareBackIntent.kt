/*
 * Puts fragment_id 1 on the intent, the same extra BookCardsViewActivity sends to
 * BottomNavigationActivity on back.
 */
package co.oblatia.android.activity

import android.content.Intent

internal object BookOverviewShareBackIntent : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.apply {
            putExtra("fragment_id", 1)
        }
    }
}
