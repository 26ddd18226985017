/*
 * Drives the profile editor, opened from the Account tab of BottomNavigationActivity, against
 * BackendServer. Each field row opens an UpdateProfileDetailsFragment, whose save returns to the
 * editor; the server checks follow the editor's own save button. One test saves every field plus a
 * picked photo. One shows a taken user name refused. One makes the server answer the final save
 * with 409 and checks the toast and the dialog.
 */
package co.oblatia.android.account

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.TestSupport
import co.oblatia.android.activity.BottomNavigationActivity
import co.oblatia.android.fragment.EditProfileFragment
import co.oblatia.android.fragment.UpdateProfileDetailsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    /**
     * lastOrNull returns the most recently added visible fragment of that class. It gives null
     * once that fragment is removed or hidden, which is how save and the final waits see a screen
     * close.
     */
    private fun BottomNavigationActivity.shown(type: Class<out Fragment>): Fragment? =
        supportFragmentManager.fragments.lastOrNull { type.isInstance(it) && it.isVisible }

    /** Opens the own profile's editor from the Account tab. */
    private fun openEditor(home: BottomNavigationActivity): View {
        home.findViewById<View>(R.id.navAccount).performClick()
        // profileEdit is only found once the Account tab's view is attached, so the wait comes
        // before the click.
        TestSupport.waitFor { home.findViewById<View>(R.id.profileEdit) != null }
        home.findViewById<View>(R.id.profileEdit).performClick()
        TestSupport.waitFor { home.shown(EditProfileFragment::class.java) != null }
        // Taps count from half a second after the clock's start, as on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The !! fails the test if the editor never showed. The returned root stays valid across
        // the row screens opened on top of it.
        return home.shown(EditProfileFragment::class.java)!!.requireView()
    }

    /** Taps a row of the editor and gives the field screen that opens. */
    private fun openRow(home: BottomNavigationActivity, editor: View, row: Int): View {
        editor.findViewById<View>(row).performClick()
        TestSupport.waitFor { home.shown(UpdateProfileDetailsFragment::class.java) != null }
        return home.shown(UpdateProfileDetailsFragment::class.java)!!.requireView()
    }

    /** Typing pauses for a second, on the wall clock too, which the user-name check's delay reads. */
    private fun pauseTyping() {
        Thread.sleep(1000)
        // idleFor then runs the main-looper tasks that fall within that second of Robolectric's
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun save(home: BottomNavigationActivity, field: View) {
        field.findViewById<View>(R.id.btn_editSave).performClick()
        // If the field screen does not close within waitFor's ten seconds, the next openRow may
        // find this screen still shown.
        TestSupport.waitFor { home.shown(UpdateProfileDetailsFragment::class.java) == null }
    }

    @Test
    fun editedNameUserNameBioWebsiteAndPhotoAreSavedOnTheServer() {
        freshProcess()
        val server = TestSupport.startApp()
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "editor")
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()
        val editor = openEditor(home)

        openRow(home, editor, R.id.profileName).let {
            it.findViewById<EditText>(R.id.firstName).setText("Edna")
            it.findViewById<EditText>(R.id.lastName).setText("Editor")
            save(home, it)
        }
        openRow(home, editor, R.id.profileBio).let {
            it.findViewById<EditText>(R.id.shortBio).setText("Poems on trains.")
            save(home, it)
        }
        openRow(home, editor, R.id.profileSiteLink).let {
            it.findViewById<EditText>(R.id.website).setText("https://edna.example")
            save(home, it)
        }
        openRow(home, editor, R.id.profileUserName).let {
            // Adding loginId keeps the handle distinct between accounts on the same server.
            it.findViewById<EditText>(R.id.edituserName).setText("edna_${me.loginId}")
            pauseTyping()
            // Save is enabled only after the availability check answers, so the test waits for it
            // before saving.
            TestSupport.waitFor { it.findViewById<View>(R.id.btn_editSave).isEnabled }
            save(home, it)
        }
        // The editor already shows the joined first and last name before anything is sent to the
        // server.
        assertEquals("Edna Editor", editor.findViewById<TextView>(R.id.profileName).text.toString())

        // The photo comes back from the image picker as a content URI.
        val photo = Uri.parse("content://media.example/photo/1")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The content resolver serves this 8×8 red PNG for the URI that the picker result carries.
        shadowOf(home.contentResolver).registerInputStream(photo, ByteArrayInputStream(png.toByteArray()))
        editor.findViewById<View>(R.id.add_image).performClick()
        val picker = shadowOf(home).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Feeds RESULT_OK back with the URI as data, as the image picker would.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo))

        editor.findViewById<View>(R.id.btn_editSave).performClick()
        TestSupport.waitFor { home.shown(EditProfileFragment::class.java) == null }

        // me is the same object signedIn put into server.accounts, so its fields show what the
        // server stored. Only the photo's presence is checked, not its bytes.
        synchronized(server) {
            assertEquals("Edna", me.firstname)
            assertEquals("Editor", me.lastname)
            assertEquals("Poems on trains.", me.description)
            assertEquals("https://edna.example", me.website)
            assertEquals("edna_${me.loginId}", me.userhandle)
            assertNotNull(me.picture)
        }
        controller.close()
    }

    @Test
    fun aTakenUserNameIsRefusedAndCannotBeSaved() {
        freshProcess()
        val server = TestSupport.startApp()
        val other = signedIn(server, RuntimeEnvironment.getApplication(), "first")
        synchronized(server) { other.userhandle = "taken_${other.loginId}" }
        // The last signedIn holds the app's session cookie and prefs, so the editor edits
        // "second", not "first".
        signedIn(server, RuntimeEnvironment.getApplication(), "second")
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()
        val field = openRow(home, openEditor(home), R.id.profileUserName)

        field.findViewById<EditText>(R.id.edituserName).setText("taken_${other.loginId}")
        pauseTyping()
        val status = field.findViewById<TextView>(R.id.uname_checkingstatus)
        // The wait ends when the status view is shown, whatever text it holds, so the text is
        // asserted separately.
        TestSupport.waitFor { status.isShown }

        assertEquals(home.getString(R.string.uname_notavailable), status.text.toString())
        assertFalse(field.findViewById<View>(R.id.btn_editSave).isEnabled)
        controller.close()
    }

    @Test
    fun aSaveTheServerRefusesTakesTheLoadingDialogDownAndSaysSo() {
        freshProcess()
        val server = TestSupport.startApp()
        val other = signedIn(server, RuntimeEnvironment.getApplication(), "other")
        // "editor" is signed in last, so it is the app's session.
        val me = signedIn(server, RuntimeEnvironment.getApplication(), "editor")
        val controller = Robolectric.buildActivity(BottomNavigationActivity::class.java).setup()
        val home = controller.get()
        val editor = openEditor(home)
        openRow(home, editor, R.id.profileUserName).let {
            it.findViewById<EditText>(R.id.edituserName).setText("edna_${me.loginId}")
            pauseTyping()
            TestSupport.waitFor { it.findViewById<View>(R.id.btn_editSave).isEnabled }
            save(home, it)
        }
        // Another reader takes the name before this one saves, so the server answers the save 409.
        synchronized(server) { other.userhandle = "edna_${me.loginId}" }

        editor.findViewById<View>(R.id.btn_editSave).performClick()
        val failed = home.getString(R.string.profile_save_failed)
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == failed }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())
        // This takes the loading dialog to be the latest dialog that was shown.
        assertFalse("the loading dialog is still up", ShadowDialog.getLatestDialog()!!.isShowing)
        controller.close()
    }
}
