/*
 * Posts three values from another thread before the main looper runs, then checks that the
 * observer gets all three in order. A plain LiveData would dispatch only the last value posted.
 */
package co.oblatia.android.app

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QueueLiveDataTest {
    @Test
    fun everyPostedValueReachesTheObserverInOrder() {
        val events = QueueLiveData<String>()
        val seen = mutableListOf<String>()
        events.observeForever { seen.add(it) }
        val poster = Thread { listOf("opened", "login", "subscribe").forEach { events.postValue(it) } }
        poster.start()
        poster.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("opened", "login", "subscribe"), seen)
    }
}
