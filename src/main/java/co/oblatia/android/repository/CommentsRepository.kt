package co.oblatia.android.repository

import android.app.Application
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.network.service.IRServiceProvider

class CommentsRepository(
    application: Application
) : BaseRepository() {

    /**
     * API call to get the comments list
     */
    suspend fun getCommentsListResponse(cardId: String = "0"): IRNetworkResult {
        // Each call is wrapped in apiCall, so callers always receive an IRNetworkResult instead of
        // a raw Retrofit response.
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .getCommentsListResponse(cardId)
        }
    }

    /**
     * API call to get the all comments list
     */
    suspend fun getAllCommentsUserResponse(): IRNetworkResult {
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .getAllCommentsUserResponse()
        }
    }

    /**
     * API call to get the all comments of particular user
     */
    suspend fun getAllCommentsThirdUserResponse(
        login_id: String = "0"
    ): IRNetworkResult {
        // Unlike getAllCommentsUserResponse, this targets the user given by login_id; if it is
        // omitted, "0" is sent unchanged.
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .getAllCommentsThirdUserResponse(login_id)
        }
    }

    /**
     * API call to create the comments
     */
    suspend fun createCommentsResponse(cardId: String = "0", content: String = ""):
            IRNetworkResult {
        // Both arguments are sent as given; with the defaults, "0" and an empty content string
        // reach the service.
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .createCommentsResponse(cardId, content)
        }
    }

    /**
     * API call to like the comment
     */
    suspend fun likeComment(
        cardId: String = "0"
    ): IRNetworkResult {
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .likeComment(cardId)
        }
    }

    /**
     * API call to unlike the comment
     */
    suspend fun unlikeComment(
        cardId: String = "0"
    ): IRNetworkResult {
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .unLikeComment(cardId)
        }
    }

    /**
     * API call to delete the comment
     */
    suspend fun deleteAComment(
        commentId: String = "0"
    ): IRNetworkResult {
        // Takes a comment id, while likeComment and unlikeComment take the value named cardId.
        return apiCall {
            IRServiceProvider.cardsCommentsService
                .deleteAComment(commentId)
        }
    }
}
