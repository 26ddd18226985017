/*
 * Acts as a singleton no-argument factory that returns a new SessionAccountRepository on every
 * invoke.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.repository.SessionAccountRepository

internal object SessionAccountRepositoryFactory : Function0<SessionAccountRepository> {
    override fun invoke(): SessionAccountRepository {
        return SessionAccountRepository()
    }
}
