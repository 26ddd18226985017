/*
 * Robolectric tests of what the first screens do: where the splash goes on a first run, after the
 * tutorial, on a category link and when the experiments request fails, where the loader goes, and
 * how experiment variants are drawn, stored on the test server and restored. Every test begins
 * from TestSupport.startApp. start builds an activity through setup, and nextStarted polls the
 * application shadow until some activity has been started.
 */
package co.oblatia.android.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.activity.LoaderActivity
import co.oblatia.android.activity.SelectedCategoryActivity
import co.oblatia.android.activity.SplashScreenActivity
import co.oblatia.android.activity.TutorialScreensActivity
import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.utils.ExperimentConstants
import co.oblatia.android.utils.ExperimentUtils
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startApp()
    }

    /** Waits until the activity under test starts another one, and returns that intent. */
    private fun nextStarted(): Intent? {
        var next: Intent? = null
        TestSupport.waitFor { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    /**
     * setup() takes the activity through create, start, resume and visible; the default intent
     * just names the class.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    @Test
    fun splashOpensTheTutorialOnAFirstRun() {
        // No tutorial flag is set here, so this is a first run.
        start(SplashScreenActivity::class.java)
        assertEquals(TutorialScreensActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun tutorialDoneOpensHomeAndTheSplashSkipsTheTutorialAfterIt() {
        val tutorial = start(TutorialScreensActivity::class.java)
        val pager = tutorial.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.tutorialScreensViewPager)!!
        // Jumps straight to the last tutorial page, without a smooth scroll.
        pager.setCurrentItem(pager.adapter!!.itemCount - 1, false)
        // The Done button takes taps from half a second after the clock's start, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The button is searched for among the pager's views, taking the first shown one with its
        // id.
        shownDoneButton(pager)!!.performClick()
        assertEquals(BottomNavigationActivity::class.java.name, nextStarted()?.component?.className)

        // A second splash now goes home, since finishing the tutorial was recorded.
        start(SplashScreenActivity::class.java)
        assertEquals(BottomNavigationActivity::class.java.name, nextStarted()?.component?.className)
    }

    /**
     * Depth-first search: a view is returned if it has the Done id and is shown, otherwise its
     * children are tried in order.
     */
    private fun shownDoneButton(view: View): View? = when {
        view.id == R.id.tutorialDoneBtn && view.isShown -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { shownDoneButton(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aSharedCategoryLinkOpensTheCategoryScreen() {
        PreferenceHelper.set(PreferenceHelper.defaultPrefs(app), "tutorial_screen", true)
        val link = Uri.parse("https://oblatia.app.link/s?%24canonical_identifier=category%2Ffiction" +
            "&%24share_req_type=Category&%24og_title=Fiction&%24share_req_value=categories%2Ffiction")
        start(SplashScreenActivity::class.java, Intent(Intent.ACTION_VIEW, link, app, SplashScreenActivity::class.java))
        val next = nextStarted()!!
        assertEquals(SelectedCategoryActivity::class.java.name, next.component?.className)
        // $og_title gives the category name and $share_req_value, URL-decoded, gives its url.
        assertEquals("Fiction", next.getStringExtra("selected_category"))
        assertEquals("categories/fiction", next.getStringExtra("selected_category_url"))
    }

    @Test
    fun theFirstStartDrawsEachExperimentAndTheVariantTheServerGivesIsKept() {
        PreferenceHelper.set(PreferenceHelper.defaultPrefs(app), "tutorial_screen", true)
        TestSupport.startWithVariant(ExperimentConstants.EXPERIMENT_LIST_ANDROID, 1)
        // The first start posted a draw for each experiment: the catalogue enrols no one, so 0.
        val kept = TestSupport.server.variants.getValue(SessionManagerHelper.getInstance().subject)
        // Every experiment in the catalogue got a post.
        assertEquals(TestSupport.server.catalogue.experiments.map { it.name }.toSet(), kept.keys)
        assertEquals(true to 0, kept[ExperimentConstants.EXPERIMENT_NEW_NAGS_ANDROID])
        // The next start took the server's variant, and keeps it for the start after.
        assertEquals(1, ExperimentUtils.experimentVariantForLists)
        // Emptying the in-memory map and loading again from what was saved shows that variant 1
        // was stored, not just held.
        SessionManagerHelper.getInstance().experimentsMap.clear()
        SessionManagerHelper.getInstance().loadSavedExperiments(app)
        assertEquals(1, ExperimentUtils.experimentVariantForLists)
    }

    @Test
    fun splashMovesOnWhenTheExperimentsRequestFails() {
        // An entry the server can't read makes its experiments handler fail: it answers 500.
        @Suppress("UNCHECKED_CAST")
        val experiments = TestSupport.server.catalogue.experiments as MutableList<Any?>
        experiments.add(null)
        try {
            start(SplashScreenActivity::class.java)
            // The splash goes on regardless, here to the tutorial since this is a first run.
            assertEquals(TutorialScreensActivity::class.java.name, nextStarted()?.component?.className)
        } finally {
            // The catalogue belongs to the shared test server, so the null is taken out even if an
            // assert fails.
            experiments.removeAt(experiments.size - 1)
        }
    }

    @Test
    fun loaderOpensHomeWhenTheServerAnswers() {
        start(LoaderActivity::class.java)
        assertEquals(BottomNavigationActivity::class.java.name, nextStarted()?.component?.className)
    }

    @Test
    fun loaderShowsTheServerDownLayoutOnA5xxAnswer() {
        // An entry the server can't read makes its experiments handler fail: it answers 500.
        @Suppress("UNCHECKED_CAST")
        val experiments = TestSupport.server.catalogue.experiments as MutableList<Any?>
        experiments.add(null)
        try {
            val loader = start(LoaderActivity::class.java)
            // The layout changes only after the failed answer arrives, so it is waited for before
            // the checks.
            TestSupport.waitFor { loader.findViewById<View>(R.id.serverDownLayout)!!.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, loader.findViewById<View>(R.id.serverDownLayout)!!.visibility)
            assertEquals(View.GONE, loader.findViewById<View>(R.id.cardsLoadingView)!!.visibility)
            assertEquals(null, shadowOf(app).nextStartedActivity)
        } finally {
            experiments.removeAt(experiments.size - 1)
        }
    }
}
