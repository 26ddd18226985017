/*
 * Supplier that builds a new SessionAccountRepository on each invoke; nothing is cached.
 */
package co.oblatia.android.fragment

import co.oblatia.android.repository.SessionAccountRepository

private object SettingsRepositoryFactory : () -> SessionAccountRepository {
    override fun invoke(): SessionAccountRepository = SessionAccountRepository()
}
