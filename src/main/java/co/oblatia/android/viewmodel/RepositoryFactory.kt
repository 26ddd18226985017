/*
 * Returns a new PlayListRepository on every call, so no instance is shared.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.repository.PlayListRepository

fun repositoryFactory(): PlayListRepository {
    return PlayListRepository()
}
