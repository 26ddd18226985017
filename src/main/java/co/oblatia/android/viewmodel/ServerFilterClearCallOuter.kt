/*
 * Posts an empty filter selection for the subject on the IO dispatcher, then runs
 * ServerFilterClearCallInner on IO, which saves metrics and likes and loads cards. The two steps
 * run one after the other, so the filter request finishes before the inner step starts.
 */
package co.oblatia.android.viewmodel

import co.oblatia.android.model.SaveLikesModel
import co.oblatia.android.model.UserSelectedFilterToPost
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ServerFilterClearCallOuter(
    private val subjectId: Ref.ObjectRef<String?>,
    private val viewModel: CardsViewModel,
    private val saveLikeModel: SaveLikesModel,
    private val shouldReqRecommendations: Boolean,
    private val offset: Int,
    private val limit: Int,
) {
    suspend operator fun invoke() {
        //empty filter selection for the current subject
        val list = arrayListOf<Int>()
        val userSelectedFilterToPost = Ref.ObjectRef<UserSelectedFilterToPost>()
        // A null subject falls back to an empty string here; the inner step later replaces the
        // holder's subject with the session's.
        userSelectedFilterToPost.element = UserSelectedFilterToPost(list, subjectId.element ?: "")

        //ioScope start
        withContext(Dispatchers.IO) {
            ServerFilterApplyCall(
                viewModel,
                userSelectedFilterToPost
            ).invoke()
        }

        //ioScope start again
        withContext(Dispatchers.IO) {
            ServerFilterClearCallInner(
                subjectId,
                viewModel,
                saveLikeModel,
                shouldReqRecommendations,
                offset,
                limit
            ).invoke(this)
        }
    }
}
