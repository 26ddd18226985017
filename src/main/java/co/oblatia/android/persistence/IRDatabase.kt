/*
 * Room database holding the BooksItem and BookCardsItem entities, with Converter turning their
 * complex fields into JSON text. getInstance builds the database once on first call and returns
 * that same instance afterwards. Because fallbackToDestructiveMigration is set, any version change
 * without a migration drops and recreates the tables, erasing stored books and cards.
 */
package co.oblatia.android.persistence

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem

@Database(
    entities = [BooksItem::class, BookCardsItem::class], version = 1,
    exportSchema = false
)
@TypeConverters(Converter::class)
abstract class IRDatabase : RoomDatabase() {

    abstract val bookItemsDao: BooksItemsDao
    abstract val bookCardsDao: BookCardsDao

    companion object {
        private var instance: IRDatabase? = null
        private val DATABASE_NAME = "oblatia_internal_db"

        fun getInstance(context: Context): IRDatabase? {
            if (null == instance) {
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    IRDatabase::class.java,
                    DATABASE_NAME
                ).fallbackToDestructiveMigration()
                    .build()
            }
            return instance
        }
    }

}
