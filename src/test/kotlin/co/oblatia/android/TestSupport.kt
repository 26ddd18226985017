package co.oblatia.android

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import co.oblatia.android.activity.SplashScreenActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.network.IRNetworkClient
import co.oblatia.server.BackendServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the tests share: a server stand-in on a free loopback port, which the app's base-URL
 * setting is pointed at before its first request, started afresh for each test (each test's
 * application) on that port, and WorkManager set up as the platform would.
 */
object TestSupport {
    lateinit var server: BackendServer
        private set
    private var serverApp: Application? = null

    fun startApp(): BackendServer {
        val app = RuntimeEnvironment.getApplication()
        if (serverApp !== app) {
            val port = if (serverApp == null) 0 else server.port.also { server.stop() }
            server = BackendServer()
            server.start(port)
            IRNetworkClient.baseUrl = "http://127.0.0.1:${server.port}/"
            serverApp = app
        }
        // The network is up and validated, as WorkManager's network constraint asks on a device.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // Each test is a new app process: an earlier test's work stops, and WorkManager and its
        // constraint trackers start on this application.
        WorkManagerImpl.getInstance()?.cancelAllWork()
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().build())
        // Nor are an earlier test's activities there for AppCompat to apply a night-mode change to.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .let { (it.get(null) as MutableCollection<*>).clear() }
        // Nor has it an earlier test's experiments in memory.
        SessionManagerHelper.getInstance().experimentsMap.clear()
        return server
    }

    /**
     * Starts the app from the launcher twice, as a reader does, the server giving the reader
     * [variant] of [experiment] in between (the first start draws the reader's variants and posts them).
     */
    fun startWithVariant(experiment: String, variant: Int) {
        startFromLauncher()
        synchronized(server) { server.variants.getValue(SessionManagerHelper.getInstance().subject)[experiment] = true to variant }
        startFromLauncher()
    }

    private fun startFromLauncher() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(SplashScreenActivity::class.java).setup()
        waitFor { shadowOf(app).nextStartedActivity != null }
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
