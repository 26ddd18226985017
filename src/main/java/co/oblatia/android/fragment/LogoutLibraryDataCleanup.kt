package co.oblatia.android.fragment

import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.viewmodel.BookViewModel

/**
 * Suspend call, so it must run inside a coroutine; deletes library data through the fragment's
 * BookViewModel (the same instance SettingsFragment keeps in bookViewModel).
 */
internal suspend fun SettingsFragment.cleanupLibraryDataOnLogout() { ViewModelProvider(this).get(BookViewModel::class.java).deleteLibraryDataInDB() }
