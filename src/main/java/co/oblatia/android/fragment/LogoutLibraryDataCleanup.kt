package co.oblatia.android.fragment

/**
 * Suspend call, so it must run inside a coroutine; deletes library data through bookViewModel.
 */
private suspend fun SettingsFragment.cleanupLibraryDataOnLogout() { bookViewModel.deleteLibraryDataInDB() }
