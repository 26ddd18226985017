/*
 * Stores and reads rows through two DAOs of IRDatabase. Each write and read runs on a separate
 * thread that the test joins before asserting. One test checks that a BooksItem with its dailypick
 * list comes back whole and that deleteAllData empties the table. The other checks that a LiveData
 * query delivers an inserted card to an observer.
 */
package co.oblatia.android.persistence

import android.os.Looper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.DailypickItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class IRDatabaseTest {
    private val db = IRDatabase.getInstance(RuntimeEnvironment.getApplication())!!

    @Test
    fun libraryBooksAreStoredAndReadBackWithTheirLists() {
        var read: List<BooksItem> = emptyList()
        // join blocks until the thread ends, so read holds the stored rows when the asserts run.
        thread {
            db.bookItemsDao.insertBookCards(listOf(BooksItem(title = "Walden", objectId = "b1", dailypick = listOf(DailypickItem()))))
            read = db.bookItemsDao.getAllBookCards()
        }.join()
        assertEquals(listOf("Walden"), read.map { it.title })
        assertEquals(1, read[0].dailypick.size)
        thread { db.bookItemsDao.deleteAllData(); read = db.bookItemsDao.getAllBookCards() }.join()
        assertEquals(0, read.size)
    }

    @Test
    fun likedCardsReachTheirObserver() {
        var seen: List<BookCardsItem>? = null
        db.bookCardsDao.getAllBookCards().observeForever { seen = it }
        thread { db.bookCardsDao.insertBookCards(listOf(BookCardsItem(bookObjectId = "b1", title = "Walden"))) }.join()
        // LiveData calls its observer on the main looper, which Robolectric only runs when idled.
        // The loop idles it up to 50 times with 20 ms pauses, about a second in all, until one
        // card is seen.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (seen?.size == 1) break
            Thread.sleep(20)
        }
        assertEquals(listOf("Walden"), seen?.map { it.title })
    }
}
