package co.oblatia.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app in Robolectric as a phone would. The manifest's
 * Application and launcher activity are created, each activity the app starts is created in turn,
 * and the screen reached is shown: its visible texts printed and a PNG of it written under target/.
 * The server stand-in from stubs/server runs on this machine meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = co.oblatia.server.BackendServer()
        server.start(8099)
        try {
            val app = RuntimeEnvironment.getApplication()
            // As the platform does at a process start: the manifest's start-up provider (WorkManager).
            Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "co.oblatia.android.androidx-startup")
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            var intent: Intent? = launch.setClassName(app, app.packageManager.queryIntentActivities(launch, 0)[0].activityInfo.name)
            var shown = 0
            while (intent != null && shown < 6) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                shown++
                intent = settle(activity)
                show(activity, shown)
            }
        } finally {
            server.stop()
        }
    }

    /** Lets the screen's work run (main looper and background calls) until it starts another activity or goes quiet. */
    private fun settle(activity: Activity): Intent? {
        val started = shadowOf(RuntimeEnvironment.getApplication())
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            started.nextStartedActivity?.let { return it }
            Thread.sleep(30)
        }
        return null
    }

    private fun show(activity: Activity, n: Int) {
        val root = activity.window.decorView
        println("== screen $n: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        val w = 1080; val h = 1920
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen-$n.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   picture: ${file.path}")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
