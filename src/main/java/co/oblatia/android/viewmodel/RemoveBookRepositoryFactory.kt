/*
 * Returns a new BaseRepository on every call, so no instance is shared.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.repository.BaseRepository

fun removeBookRepositoryFactory(): BaseRepository {
    return BaseRepository()
}
