/*
 * Saves the user's selected filter through the view model's repository and then publishes the
 * result. invoke suspends while the repository call runs, then switches to Dispatchers.Main and
 * lets ServerFilterApplyCallFilterUpdate write the result into the view model.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.model.UserSelectedFilterToPost
import co.oblatia.android.network.IRNetworkResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ServerFilterApplyCall(
    private val viewModel: CardsViewModel,
    private val request: Ref.ObjectRef<UserSelectedFilterToPost>
) {
    suspend fun invoke() {
        // The result goes into a Ref so the update object reads the element from this holder.
        val responseOfFilter = Ref.ObjectRef<IRNetworkResult>()
        responseOfFilter.element =
            viewModel.repository.saveCardsFilterListData(request.element)

        // The result is published on the main thread
        withContext(Dispatchers.Main) {
            val invoke = ServerFilterApplyCallFilterUpdate(viewModel, responseOfFilter)
            invoke.invoke()
        }

    }
}
