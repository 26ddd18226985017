/*
 * Robolectric tests of how LibraryDataHelper sorts library titles into named sections. In one case
 * the sections come from local progress, finished marks and downloads kept by
 * UserAccountPrefsHelper; in the other they come from the progress the server sent with each
 * title. book gives a later updatedAt to a higher day, so the expected lists read newest first.
 */
package co.oblatia.android.library

import co.oblatia.android.TestSupport
import co.oblatia.android.account.freshProcess
import co.oblatia.android.account.signedIn
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ProgressItem
import co.oblatia.android.profilecreation.models.Progress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LibrarySectionsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * objectId is 's' plus the id, which is the key the progress calls below use, as in 's2'. The
     * day fills the day of month in updatedAt, zero-padded.
     */
    private fun book(id: Long, day: Int, progress: Progress? = null) =
        BooksItem(bookId = id, objectId = "s$id", title = "T$id", updatedAt = "2024-01-%02dT10:00:00.0000Z".format(day), progress = progress)

    /** The reading progress the server sends with a title: a fraction, 1.0 for the whole book. */
    private fun read(fraction: Float) = Progress(progress = listOf(ProgressItem(bookProgress = fraction, bookProgressType = "Read")))

    @Test
    fun eachTitleLandsInTheSectionsItsProgressMarkAndDownloadGive() {
        freshProcess()
        signedIn(TestSupport.startApp(), app)
        val prefs = UserAccountPrefsHelper.getInstance(app)
        val books = listOf(book(1, 1), book(2, 2), book(3, 3), book(4, 4), book(5, 5), book(6, 6))
        prefs.updateProgressForBook("s2", readProgress = 40f, progressType = "Read")
        prefs.updateProgressForBook("s3", listenProgress = 100f, progressType = "Listened")
        // A title marked finished is finished whatever its progress.
        prefs.updateProgressForBook("s4", readProgress = 40f, progressType = "Read")
        prefs.updateMarkAsFinishedState("s4", true)
        // 99.9 is not rounded up to finished, so the test expects title 6 under Continue.
        prefs.updateProgressForBook("s6", readProgress = 99.9f, progressType = "Read")
        // A downloaded title shows under Downloaded as well as under its progress.
        prefs.addBookToDownloads(books[4])

        val sections = LibraryDataHelper.generateCategoriesWithLibraryFilters(app, books)
            .associate { it.name to it.books.orEmpty().map { b -> b.bookId } }
        // Titles 1 and 5 have no progress, so they land in Get Started, and 5 also lands in
        // Downloaded. Title 3 reached 100 listened and title 4 is marked finished, so both land in
        // Finished.
        assertEquals(listOf("Continue", "Get Started", "Downloaded", "Finished"), sections.keys.toList())
        // Each section puts the latest change first.
        assertEquals(listOf(6L, 2L), sections["Continue"])
        assertEquals(listOf(5L, 1L), sections["Get Started"])
        assertEquals(listOf(5L), sections["Downloaded"])
        assertEquals(listOf(4L, 3L), sections["Finished"])
    }

    @Test
    fun aTitleTheServerHasAsWhollyReadIsFinishedWithoutASubscription() {
        freshProcess()
        signedIn(TestSupport.startApp(), app)
        val books = listOf(book(1, 1, read(1.0f)), book(2, 2, read(0.5f)), book(3, 3))

        // Without a subscription the sections come from the progress the server sent.
        val sections = LibraryDataHelper.generateCategoriesWithThirdPartyLibraryFilters(app, books, false)
            .associate { it.name to it.books.orEmpty().map { b -> b.bookId } }
        // Traced through the server's progress: 1.0 gives Finished, 0.5 gives In Progress, and
        // title 3 with no progress gives Yet To Start.
        assertEquals(mapOf("In Progress" to listOf(2L), "Yet To Start" to listOf(3L), "Finished" to listOf(1L)), sections)
        // The finished count follows the same rule, so only title 1 counts.
        assertEquals(1, LibraryDataHelper.getFinishedBookCount(app, books))
    }
}
