/*
 * Runs comment operations for the UI by calling CommentsRepository on a background coroutine and
 * publishing each result to a LiveData on the main thread. Every method follows the same path:
 * launch on Dispatchers.IO inside viewModelScope, await the repository call, then switch to
 * Dispatchers.Main to set the LiveData value. The two user-list methods first publish
 * IRNetworkResult.Requesting synchronously, so they must be called from the main thread. Pending
 * work is cancelled when the ViewModel is cleared, because it runs in viewModelScope.
 */
package co.oblatia.android.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.CommentsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommentsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The repository is built on first use from the Application given to the constructor, so
     * creating the ViewModel does not create it.
     */
    private val repository: CommentsRepository by lazy {
        CommentsRepository(application)
    }

    var getCommentsListResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()

    /**
     * Both getAllCommentsUserResponse() and getAllCommentsThirdUserResponse() write here, so
     * observers cannot tell which call produced a result, and whichever finishes last wins.
     */
    var getAllCommentsUserResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()

    var createCommentResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()


    /**
     * likeComment and unLikeComment both post to this single LiveData.
     */
    var likeUnLikeCommentResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()
    var deleteACommentResponse: MutableLiveData<IRNetworkResult> = MutableLiveData()


    fun createCommentsResponse(cardId: String = "0", content: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val responseCreateComments = repository.createCommentsResponse(cardId, content)
            // The switch is needed because MutableLiveData.value may only be set on the main
            // thread.
            withContext(Dispatchers.Main)
            {
                Log.v(IRBillingManager.javaClass.name, " CREATE COMMENTS " + responseCreateComments)
                createCommentResponse.value = responseCreateComments
            }
        }
    }

    fun getAllCommentsResponse(cardId: String = "0") {
        viewModelScope.launch(Dispatchers.IO) {
            val responseGetAllComments = repository.getCommentsListResponse(cardId)
            withContext(Dispatchers.Main)
            {
                getCommentsListResponse.value = responseGetAllComments
            }
        }
    }

    fun getAllCommentsUserResponse() {
        // This is set before the coroutine starts, so observers see Requesting first and the
        // repository result afterwards.
        getAllCommentsUserResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            val responseGetAllComments = repository.getAllCommentsUserResponse()
            withContext(Dispatchers.Main)
            {
                getAllCommentsUserResponse.value = responseGetAllComments
            }
        }
    }

    fun getAllCommentsThirdUserResponse(login_id: Long = 0L) {
        getAllCommentsUserResponse.value = IRNetworkResult.Requesting
        viewModelScope.launch(Dispatchers.IO) {
            // The id is sent as text, for example 42L becomes "42", and the default 0L becomes
            // "0".
            val responseGetAllComments = repository.getAllCommentsThirdUserResponse(login_id.toString())
            withContext(Dispatchers.Main)
            {
                getAllCommentsUserResponse.value = responseGetAllComments
            }
        }
    }

    fun likeComment(commentId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val likeUnlikeCommentResponse = repository.likeComment(commentId)
            withContext(Dispatchers.Main)
            {
                likeUnLikeCommentResponse.value = likeUnlikeCommentResponse
            }
        }
    }

    fun unLikeComment(commentId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val likeUnlikeCommentResponse = repository.unlikeComment(commentId)
            withContext(Dispatchers.Main)
            {
                likeUnLikeCommentResponse.value = likeUnlikeCommentResponse
            }
        }
    }


    fun deleteAComment(commentId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val deleteAComment = repository.deleteAComment(commentId)
            withContext(Dispatchers.Main)
            {
                deleteACommentResponse.value = deleteAComment
            }
        }
    }


}
