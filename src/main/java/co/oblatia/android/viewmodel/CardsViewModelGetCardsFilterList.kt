/*
 * Loads the card category filters on the IO dispatcher and publishes them to
 * cardsFilterCategoryResponse only when the call succeeds with a CardsFilters body. Any exception
 * is turned into a Failure result with a fixed message instead.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.model.CardsFilters
import co.oblatia.android.network.IRNetworkResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * get card category filter list
 */
@DelicateCoroutinesApi
fun CardsViewModel.getCardsFilterList() = GlobalScope.launch {
    try {
        withContext(Dispatchers.IO) {
            val res = repository.getCardsFilterListData()

            // A Failure result, or a body that is null or of another type, leaves the field
            // unchanged.
            if (res is IRNetworkResult.Success) {
                val cardsFilterList = res.response.body()
                if (cardsFilterList is CardsFilters)
                    withContext(Dispatchers.Main) { cardsFilterCategoryResponse.value = res }

            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            cardsFilterCategoryResponse.postValue(
                IRNetworkResult.Failure("oops something failed")
            )
        }
    }

}
