/*
 * Singleton function object that builds a new SearchRepository on each call to invoke.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.repository.SearchRepository

internal object SearchRepositoryFactory : () -> SearchRepository {
    override fun invoke(): SearchRepository = SearchRepository()
}
