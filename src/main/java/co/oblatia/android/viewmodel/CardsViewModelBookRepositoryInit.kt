package co.oblatia.android.viewmodel

import co.oblatia.android.repository.BookRepository
import kotlin.jvm.internal.Lambda

/**
 * Lazy initializer for the [BookRepository] used by [CardsViewModel].
 */

object CardsViewModelBookRepositoryInit:Lambda<BookRepository>(0),()->BookRepository{
    /**
     * Builds a new BookRepository on every call, and nothing here caches it.
     */
    override operator fun invoke()=BookRepository()
}
