/*
 * Stores, reads and clears book cards in the local database through its DAO, with no network use.
 */
package co.oblatia.android.repository

import android.app.Application
import co.oblatia.android.model.BooksItem
import co.oblatia.android.persistence.BooksItemsDao
import co.oblatia.android.persistence.IRDatabase

class BooksItemsDataRepository(application: Application) :
    BaseRepository() {

    /**
     * Set only when IRDatabase returns an instance; otherwise every method below throws
     * UninitializedPropertyAccessException.
     */
    lateinit var booksItemsDao: BooksItemsDao

    init {
        val database = IRDatabase.getInstance(application)
        database?.run {
            booksItemsDao = database.bookItemsDao
        }
    }

    fun insertCardsInLocal(bookCards: List<BooksItem>) {
            booksItemsDao.insertBookCards(bookCards)
    }

    fun getBooksLibraryFromLocal(): List<BooksItem> =
        booksItemsDao.getAllBookCards()


    fun deleteTableData() {
        booksItemsDao.deleteAllData()
    }
}
