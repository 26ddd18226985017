/*
 * Displays a list of comments, either the signed-in user's own or those tied to another profile
 * passed in the fragment arguments. Loading starts from the network-status LiveData: whenever it
 * reports connected, the fragment asks CommentsViewModel for the self or third-party list. The
 * response observers then switch between the loading view, the RecyclerView and two empty-state
 * texts. Delete and like taps come back from CommentsAdapter through the OnCommentsCardsClicked
 * callbacks, which call the view model, edit the local commentsModelClass copy and push it into
 * the adapter without waiting for the server reply.
 */
package co.oblatia.android.profilecreation

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsCommentsModelClass
import co.oblatia.android.model.CommentsModelsClass
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.CommentsAdapter
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CommentsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel

class CommentsFragment : Fragment(), CommentsAdapter.OnCommentsCardsClicked {
    private lateinit var fragmentView: View
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    /**
     * Read from the "profileData" argument. When it is null, the adapter gets an empty
     * profileDataPref and the third-party request uses login id 0L.
     */
    var userProfile: profileDataPref? = null
    var isConnected: Boolean = false
    /**
     * Chooses the self or third-party fetch, which profile the adapter receives and which
     * empty-state text is shown.
     */
    var isSelfProfile: Boolean = false
    /**
     * Local copy of the last list from getAllCommentsUserResponse. Delete and like index into it
     * by adapter position, so its order must match what the adapter shows.
     */
    private var commentsModelClass: MutableList<CommentsModelsClass> = arrayListOf()
    private lateinit var commentsAdapter: CommentsAdapter
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_comments, container, false)
        // Arguments must be read before setupRecyclerView, because isSelfProfile and userProfile
        // decide how the adapter is built.
        if (arguments != null) {
            userProfile = arguments?.getSerializable("profileData") as? profileDataPref
            isSelfProfile = arguments?.getBoolean("selfProfile") ?: false
        }

        // LiveData only delivers values once the owner is started, so both view models below are
        // assigned before networkObserver first runs.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)

        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        commentsViewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)

        // On success this only refills the adapter. It leaves commentsModelClass and the
        // empty-state texts unchanged.
        commonProfileViewModel.userCommentsResponse.observe(viewLifecycleOwner, userCommentsObserver)

        commentsViewModel.getAllCommentsUserResponse.observe(
            viewLifecycleOwner,
            getAllCommentsUserResponseObserver
        )

        commentsViewModel.deleteACommentResponse.observe(viewLifecycleOwner, deleteACommentResponse)

        // Must be set before setupRecyclerView, which reads profileDataInPref from it.
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)

        setupRecyclerView()
        return fragmentView
    }

    private fun setupRecyclerView() {
        val list = arrayListOf<CommentsModelsClass>()
        // The two branches differ only in the profile passed. The self view uses the stored
        // profile, and another user's view uses userProfile. The picture is always the signed-in
        // user's profile_picture, or "" if none is stored.
        commentsAdapter = if (isSelfProfile) {
            CommentsAdapter(
                list,
                userPrefsHelper.profileDataInPref?.profile_picture ?: "",
                userPrefsHelper.profileDataInPref ?: profileDataPref(),
                this,
                isSelfProfile
            )
        } else {
            CommentsAdapter(
                list,
                userPrefsHelper.profileDataInPref?.profile_picture ?: "",
                userProfile ?: profileDataPref(),
                this,
                isSelfProfile
            )
        }
        fragmentView.findViewById<RecyclerView>(R.id.rl_comments).apply {
            adapter = commentsAdapter
            layoutManager = LinearLayoutManager(activity)
        }
    }

    /**
     * While Requesting, the list and loader image are hidden and only the loader message shows.
     * Success hides the whole loading view. Failure hides the list but leaves the loading view as
     * it was.
     */
    private val userCommentsObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            fragmentView.findViewById<RecyclerView>(R.id.rl_comments).visibility =
                View.GONE

            fragmentView.findViewById<View>(R.id.commentsLoadingView)
                .findViewById<IRAppImageView>(R.id.loaderImage)
                .visibility = View.GONE

            fragmentView.findViewById<View>(R.id.commentsLoadingView)
                .findViewById<AppCompatTextView>(R.id.loaderGifMessage)
                .visibility = View.VISIBLE

        } else if (result is IRNetworkResult.Success) {
            fragmentView.findViewById<View>(R.id.commentsLoadingView)
                .visibility = View.GONE
            fragmentView.findViewById<RecyclerView>(R.id.rl_comments).visibility =
                View.VISIBLE
            val response = result.response
            // Only status 200 fills the list. Other codes wrapped in Success leave the list
            // visible with its old contents.
            if (response.code() == 200) {
                val commentsModel: CardsCommentsModelClass = response.body() as CardsCommentsModelClass
                commentsAdapterData(commentsModel)
            }


        } else if (result is IRNetworkResult.Failure) {
            fragmentView.findViewById<RecyclerView>(R.id.rl_comments).visibility = View.GONE

        }

    }

    /**
     * Same loading states as userCommentsObserver. On success it also replaces commentsModelClass
     * and picks an empty-state text.
     */
    private val getAllCommentsUserResponseObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            fragmentView.findViewById<RecyclerView>(R.id.rl_comments).visibility =
                View.GONE
            fragmentView.findViewById<View>(R.id.commentsLoadingView)
                .findViewById<IRAppImageView>(R.id.loaderImage)
                .visibility = View.GONE

            fragmentView.findViewById<View>(R.id.commentsLoadingView)
                .findViewById<AppCompatTextView>(R.id.loaderGifMessage)
                .visibility = View.VISIBLE
        } else if (result is IRNetworkResult.Success) {
            fragmentView.findViewById<View>(R.id.commentsLoadingView)
                .visibility = View.GONE
            fragmentView.findViewById<RecyclerView>(R.id.rl_comments).visibility =
                View.VISIBLE
            val response = result.response
            if (response.code() == 200) {
                val commentsModel: CardsCommentsModelClass =
                    response.body() as CardsCommentsModelClass
                commentsModelClass = arrayListOf()
                // toMutableList makes a new list, so later removeAt calls do not touch the
                // response model's own list. The empty list assigned just above is overwritten
                // here.
                commentsModelClass = commentsModel.commentsModelsClass.toMutableList()
                // For example, an empty response on the self profile shows noComments, while on
                // another profile it shows cardThirdPartyNotFound. In both cases the list is
                // hidden.
                if (commentsModel.commentsModelsClass.isNotEmpty()) {
                    commentsAdapterData(commentsModel)
                    view!!.findViewById<AppCompatTextView>(R.id.noComments).visibility =
                        View.GONE
                    view!!.findViewById<AppCompatTextView>(R.id.cardThirdPartyNotFound).visibility =
                        View.GONE
                    view!!.findViewById<RecyclerView>(R.id.rl_comments).visibility =
                        View.VISIBLE
                } else {
                    view!!.findViewById<RecyclerView>(R.id.rl_comments).visibility = View.GONE
                    if (isSelfProfile) {
                        view!!.findViewById<AppCompatTextView>(R.id.noComments).visibility =
                            View.VISIBLE
                        view!!.findViewById<AppCompatTextView>(R.id.cardThirdPartyNotFound).visibility =
                            View.GONE
                    } else {
                        view!!.findViewById<AppCompatTextView>(R.id.cardThirdPartyNotFound).visibility =
                            View.VISIBLE
                        view!!.findViewById<AppCompatTextView>(R.id.noComments).visibility =
                            View.GONE
                    }
                }
            }
        } else if (result is IRNetworkResult.Failure) {
            fragmentView.findViewById<RecyclerView>(R.id.rl_comments).visibility = View.GONE
        }
    }

    /**
     * Only Success is handled. The item was already removed locally in OnCommentDeleteClicked, so
     * this only checks whether that removal left the list empty.
     */
    private val deleteACommentResponse = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Success) {
            // Show the empty state once the last comment is gone
            if (commentsModelClass.size <= 0) {
                view!!.findViewById<RecyclerView>(R.id.rl_comments).visibility = View.GONE
                if (isSelfProfile) {
                    view!!.findViewById<AppCompatTextView>(R.id.noComments).visibility =
                        View.VISIBLE
                    view!!.findViewById<AppCompatTextView>(R.id.cardThirdPartyNotFound).visibility =
                        View.GONE
                } else {
                    view!!.findViewById<AppCompatTextView>(R.id.cardThirdPartyNotFound).visibility =
                        View.VISIBLE
                    view!!.findViewById<AppCompatTextView>(R.id.noComments).visibility =
                        View.GONE
                }
            }
        }
    }

    /**
     * Clears the adapter before handing it the new list, so stale rows from an earlier load are
     * not kept.
     */
    private fun commentsAdapterData(commentsModel: CardsCommentsModelClass) {
        commentsAdapter.clearCommentsData()
        commentsAdapter.updateUserCommentsList(commentsModel.commentsModelsClass)
    }

    /**
     * Runs on every value emitted, so reconnecting after a drop fetches the list again. A false
     * value does nothing and keeps the current list.
     */
    private val networkObserver = Observer<Boolean> {
        isConnected = it
        if (isConnected) {
            if (isSelfProfile) {
                commentsViewModel.getAllCommentsUserResponse()
            } else {
                commentsViewModel.getAllCommentsThirdUserResponse(userProfile?.login_id ?: 0L)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CommentsFragment =
            CommentsFragment().apply {
                arguments = Bundle().apply {}
            }

        @JvmStatic
        fun newInstance(bundle: Bundle): CommentsFragment {
            return CommentsFragment().apply {
                arguments = bundle
            }
        }
    }

    override fun OnCommentsCardClicked(cardId: String) {
        // Opens NotificationCardActivity for the tapped comment's card, passing its id under
        // "cardNotificationId".
        fragmentView.context.startActivity(Intent(fragmentView.context, NotificationCardActivity::class.java).apply {
            putExtra("cardNotificationId", cardId)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }, null)
    }

    override fun OnCommentDeleteClicked(
        commentId: String,
        commentsModelClass: CommentsModelsClass,
        i: Int
    ) {
        // The request is sent and the row is removed locally at once, so i must be the position in
        // the field list. For example, with 3 comments, deleting i = 1 pushes a 2-item list to the
        // adapter. The empty state appears later in deleteACommentResponse.
        commentsViewModel.deleteAComment(commentId.toString())
        this.commentsModelClass.removeAt(i)
        commentsAdapter.clearCommentsData()
        commentsAdapter.updateUserCommentsList(this.commentsModelClass)
        // Here plain commentsModelClass is the deleted item passed in as a parameter, not the
        // field, which is reached through this.
        AnalyticsUtils.deleteAComment(
            fragmentView.context,
            commentsModelClass,
            "Comment Deleted",
            UserAccountPrefsHelper.getInstance(fragmentView.context).loginId
        )
    }

    override fun onCommentsLikeUnLike(
        commentsModelsClass: CommentsModelsClass,
        i: Int,
        selfLike: Boolean
    ) {
        // A true selfLike means the tap is a like. The stored likesCount is not changed. The
        // adapter is given the adjusted count for position i, for example 4 becomes 5.
        if (selfLike) {
            commentsViewModel.likeComment(commentsModelsClass.id.toString())
            this.commentsModelClass[i].selfLike = true
            commentsAdapter.addCreatedAdapter(
                this.commentsModelClass,
                i,
                this.commentsModelClass[i].likesCount + 1
            )
            AnalyticsUtils.likedAComment(
                fragmentView.context,
                "Comment Liked", commentsModelsClass, null,
                UserAccountPrefsHelper.getInstance(fragmentView.context).loginId
            )
        } else {
            // Unlike mirrors the like branch. selfLike is cleared and the adapter gets likesCount
            // - 1 for position i, for example 4 becomes 3.
            commentsViewModel.unLikeComment(commentsModelsClass.id.toString())
            AnalyticsUtils.likedAComment(
                fragmentView.context,
                "Comment Unliked", commentsModelsClass, null,
                UserAccountPrefsHelper.getInstance(fragmentView.context).loginId
            )
            this.commentsModelClass[i].selfLike = false
            commentsAdapter.addCreatedAdapter(
                this.commentsModelClass,
                i,
                this.commentsModelClass[i].likesCount - 1
            )
        }
    }
}
