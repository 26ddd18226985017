/*
 * Room data access for the BOOK_DATA table: a replace-on-conflict bulk insert, a full delete and a
 * plain blocking read, which Room rejects on the main thread by default.
 */
package co.oblatia.android.persistence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import co.oblatia.android.model.BooksItem

@Dao
interface BooksItemsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBookCards(bookCards: List<BooksItem>)

    @Query("DELETE FROM BOOK_DATA")
    fun deleteAllData()

    @Query("SELECT * FROM BOOK_DATA")
    fun getAllBookCards(): List<BooksItem>
}
