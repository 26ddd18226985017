/*
 * Copies the filter response out of the Ref holder into cardsFilterCategoryResponse, and
 * ServerFilterApplyCall calls it on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.network.IRNetworkResult
import kotlin.jvm.internal.Ref

internal class ServerFilterApplyCallFilterUpdate(
    private val viewModel: CardsViewModel,
    private val responseOfFilter: Ref.ObjectRef<IRNetworkResult>
) {
    fun invoke() {
        viewModel.cardsFilterCategoryResponse.value =
            responseOfFilter.element
    }
}
