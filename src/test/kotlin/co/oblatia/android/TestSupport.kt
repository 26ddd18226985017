package co.oblatia.android

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import co.oblatia.android.network.IRNetworkClient
import co.oblatia.server.BackendServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the tests share: one server stand-in on a free loopback port, which the app's base-URL
 * setting is pointed at before its first request, and WorkManager set up as the platform would.
 */
object TestSupport {
    val server: BackendServer by lazy {
        BackendServer().also { IRNetworkClient.baseUrl = "http://127.0.0.1:${it.start(0).address.port}/" }
    }

    fun startApp(): BackendServer {
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
        } catch (alreadyStarted: IllegalStateException) {
            // One WorkManager per test process, as on a device.
        }
        return server
    }

    /** Runs the main looper and waits for background work until [done] holds or the time runs out. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
