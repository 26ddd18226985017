/*
 * Runs the tutorial: pages from TutorialViewModel fill a ViewPager2 with a dots indicator bound to
 * it, and the done button writes the tutorial_screen preference and opens
 * BottomNavigationActivity. The same preference is also written in onDestroy, so leaving the
 * tutorial by any route, including back, marks it as seen.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.adapter.TutorialDoneClickListener
import co.oblatia.android.adapter.TutorialScreensAdapter
import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.viewmodel.TutorialViewModel
import kotlinx.android.synthetic.main.tutorial_screens_activity.*

class TutorialScreensActivity: AppCompatActivity()  {
    private lateinit var viewModel: TutorialViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tutorial_screens_activity)

        viewModel = ViewModelProvider(this).get(TutorialViewModel::class.java)

        // Null tutorial data gives an empty pager instead of failing.
        tutorialScreensViewPager.adapter =
            TutorialScreensAdapter(viewModel.getTutorialData(this) ?: emptyList(), tutorialDoneClickListener)

        dotsIndicator.setViewPager2(tutorialScreensViewPager)
    }

    private val tutorialDoneClickListener = object : TutorialDoneClickListener {
        override fun onDoneClicked() {
            updateTutorialPrefs()
            val bottomNavIntent = Intent(this@TutorialScreensActivity, BottomNavigationActivity::class.java)
            // CLEAR_TOP and NEW_TASK together, followed by finish, keep this screen off the back
            // stack once the main screen opens.
            bottomNavIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            bottomNavIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(bottomNavIntent, -1)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        updateTutorialPrefs()
    }

    private fun updateTutorialPrefs() {
        PreferenceHelper.set(PreferenceHelper.defaultPrefs(this@TutorialScreensActivity), "tutorial_screen", true)
    }
}
