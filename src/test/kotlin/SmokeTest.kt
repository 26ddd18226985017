import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun name() {
        assertEquals("Oblatia", RuntimeEnvironment.getApplication().getString(co.oblatia.android.R.string.app_name))
    }
}
