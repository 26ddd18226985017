package co.oblatia.android.fragment

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import com.yuyakaido.android.cardstackview.CardStackListener

class CardsFragment : Fragment(), CardStackListener, filterCategories {
    /**
     * This names a raw resource that is resolved by name at runtime when a failure occurs.
     */
    private val CARDS_OOPS_IMAGE_RES_NAME: String
    private var isConnected: Boolean = false
    /**
     * This must be assigned before the first Success result is observed, because
     * processProfileResponse uses it without a check.
     */
    private lateinit var profileSearchAdapter: ProfileListAdapter
    private var isFreshFilterCall: Boolean = false

    /**
     * The observer reads this on every result, so it must be set before the observer is attached.
     * Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentRootView: View

    // Shows the loader, the recommended users list or an error state depending on the network result.
    private var recommendedUsersResponseObserver: Observer<IRNetworkResult> =
        Observer<IRNetworkResult> { result ->
            if (result is IRNetworkResult.Requesting) {

                // While a request runs, the list and the following toggle are hidden, so only the
                // loader shows.
                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = View.GONE

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RelativeLayout>(R.id.relative_following).visibility = GONE

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView).visibility = VISIBLE

                AppUtils.updateLoaderImage(
                        fragmentRootView.context,
                        fragmentRootView
                                .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                                .findViewById<View>(R.id.cardsFollowLoadingView)
                                .findViewById<IRAppImageView>(R.id.loaderImage)
                )

                // Only the loader image is shown; its text message stays hidden.
                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = GONE
            } else if (result is IRNetworkResult.Success) {

                fragmentRootView
                    .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView).visibility = GONE

                // A body that is null or not a ProfileSearch gives null here and falls through to
                // the no-profiles state.
                val response = result.response.body() as? ProfileSearch

                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // shows the no-profiles message.
                if (result.response.code() == 200 && response != null) {

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).visibility =
                        GONE

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = View.VISIBLE

                    // The bottom margin equals the action bar height, so the list stops that far
                    // above the bottom edge.
                    fragmentRootView.run {
                        findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                            .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                            .setMargins(0, 0, 0, AppUtils.getActionbarHeight(this.context))
                    }
                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following).visibility =
                            VISIBLE

                    // The spinner row is revealed only after a successful load.
                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.linearSpinner)
                        .visibility = View.VISIBLE

                    processProfileResponse(response)
                } else {
                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView)
                        .visibility = VISIBLE

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).text = resources.getString(R.string.no_profiles_found_text)

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = GONE

                    fragmentRootView
                        .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following).visibility = GONE
                }
            } else if (result is IRNetworkResult.Failure) {
                // This is reset on every failure, even when offline. When offline, a failure
                // changes nothing else on screen.
                isFreshFilterCall = false
                if (isConnected()) {

                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE

                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = GONE
                    // getIdentifier returns 0 when no raw resource has this name. Passing 0 to
                    // loadSvgImage would then point at no resource.
                    val identifier = resources.getIdentifier(
                        CARDS_OOPS_IMAGE_RES_NAME,
                        "raw",
                        context?.packageName
                    )
                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                        .loadSvgImage(
                            identifier,
                            identifier
                        )
                    fragmentRootView
                        .findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                }
            }
        }

    // Binds the found profiles to the list and disables the following toggle and the filter icon.
    private fun processProfileResponse(search: ProfileSearch) {
        // Each successful result replaces the adapter data and sets a new layout manager and
        // adapter on the list.
        profileSearchAdapter.updateData(search.userProfileResults.toArrayList())
        profileSearchAdapter.setFromStandaloneTab(true)
        val recyclerView = fragmentRootView
            .findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
        recyclerView.layoutManager =
            LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = profileSearchAdapter

        // This is looked up from the root, not inside noFollowUsersLayout, so it gets the first
        // view with this id in the tree.
        fragmentRootView
            .findViewById<RelativeLayout>(R.id.relative_following).isEnabled = false
        fragmentRootView
            .findViewById<RelativeLayout>(R.id.relative_following)
            .setBackgroundResource(R.drawable.following_user)

        // The filter icon is disabled and dimmed to half opacity while profile results are shown.
        fragmentRootView
            .findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = false
        fragmentRootView
            .findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 0.5f
    }
}
