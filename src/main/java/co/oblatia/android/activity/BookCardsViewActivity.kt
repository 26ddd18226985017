/*
 * Shows one book card by card. On first creation it copies the launching intent's extras into an
 * argument bundle and adds a CardsFragmentSwipe to R.id.cards_fragment_view. Back goes to
 * BottomNavigationActivity instead when this activity is the task root and its title extra equals
 * the share source constant. In every other case, back behaves normally.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import co.oblatia.android.R
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.fragment.CardsFragment
import co.oblatia.android.fragment.CardsFragmentSwipe
import co.oblatia.android.utils.ExperimentUtils

class BookCardsViewActivity : AppCompatActivity() {

    lateinit var cardsFragment: CardsFragment
    lateinit var cardsFragmentSwipe: CardsFragmentSwipe
    private var experimentsForCardSwipe = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.book_cards_view_activity)

        experimentsForCardSwipe =
            ExperimentUtils.getExperimentVariantForCardsSwipe()

        val swipe = CardsFragmentSwipe.newInstance()
        if (swipe != null) {
            cardsFragmentSwipe = swipe
        }

        // Skipped on recreation, where the fragment manager restores the fragment it already
        // holds, so adding it again would stack a second copy. Also skipped when the intent has no
        // extras.
        if (savedInstanceState == null && intent.extras != null) {
            val bundle = Bundle()
            // Missing extras get defaults: cards_count is -1, ids are 0, and text fields are empty
            // strings, except object_id, which can stay null.
            bundle.putInt("cards_count", intent.getIntExtra("cards_count", -1))
            bundle.putLong("selected_book_id", intent.getLongExtra("selected_book_id", 0L))
            bundle.putString("object_id", intent.getStringExtra("object_id"))
            bundle.putLong("last_viewed_card_id", intent.getLongExtra("last_viewed_card_id", 0L))
            bundle.putString("summary", intent.getStringExtra("summary") ?: "")
            bundle.putString("category", intent.getStringExtra("category") ?: "")
            bundle.putString("title", intent.getStringExtra("title") ?: "")
            bundle.putString("extra_source", intent.getStringExtra("extra_source") ?: "")

            cardsFragmentSwipe.arguments = bundle
            val fragmentTransaction: FragmentTransaction =
                supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.cards_fragment_view, cardsFragmentSwipe)
            fragmentTransaction.commit()
        }

    }

    override fun onBackPressed() {
        val source = intent.getStringExtra("title") ?: ""
        if (isTaskRoot && source.isNotEmpty() && source == GAConstants.Property.FROM_SHARE_SOURCE) {
            val intent = Intent(this, BottomNavigationActivity::class.java)
            intent.putExtra("fragment_id", 1)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A negative request code means no result comes back. finish then removes this root
            // screen, leaving the newly started navigation screen.
            startActivityForResult(intent, -1)
            finish()
        } else {
            super.onBackPressed()
        }
    }
}
