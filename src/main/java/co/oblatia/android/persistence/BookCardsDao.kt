/*
 * Room data access for the BOOK_CARDS table: a bulk insert that replaces rows with a clashing
 * primary key, a full delete, and a LiveData read that emits again whenever the table changes.
 */
package co.oblatia.android.persistence

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import co.oblatia.android.model.BookCardsItem

@Dao
interface BookCardsDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBookCards(bookCards: List<BookCardsItem>?)

    @Query("DELETE FROM BOOK_CARDS")
    fun deleteAllData()

    @Query("SELECT * FROM BOOK_CARDS")
    fun getAllBookCards(): LiveData<List<BookCardsItem>>
}
