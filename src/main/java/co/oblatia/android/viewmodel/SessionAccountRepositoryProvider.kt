/*
 * Function-typed factory that builds a new SessionAccountRepository on every invocation.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.repository.SessionAccountRepository

internal object SessionAccountRepositoryProvider : () -> SessionAccountRepository {

    override fun invoke() = SessionAccountRepository()
}
