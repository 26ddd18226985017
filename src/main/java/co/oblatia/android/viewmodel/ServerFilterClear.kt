package co.oblatia.android.viewmodel

import co.oblatia.android.model.UserSelectedFilterToPost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Saves the filter request and publishes the response on the main thread.
 */

internal suspend fun CardsViewModel.serverFilterClear(request: UserSelectedFilterToPost) {
    // This runs on the caller's dispatcher. Only the assignment below is switched to Main.
    repository.saveCardsFilterListData(
        request
    ).let {
        withContext(Dispatchers.Main) {
            cardsFilterCategoryResponse.value = it
        }
    }
}
