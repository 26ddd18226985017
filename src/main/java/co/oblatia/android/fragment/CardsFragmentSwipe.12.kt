package co.oblatia.android.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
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
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.view.IRAppImageView
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Card-stack fragment that also lists recommended user profiles; it reacts to swipe events,
 * category filters and day/night theme changes.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories,
    OnDayNightStateChanged {
    private var isFreshFilterCall = false
    private lateinit var profileSearchAdapter: ProfileListAdapter
    private var isConnected = false

    lateinit var fragmentRootView: View

    // Name of the raw resource shown when loading fails; assigned during construction
    private val CARDS_OOPS_IMAGE_RES_NAME: String

    /**
     * Observes suggesting users api response from backend
     */
    private fun recommendedUsersResponseObserver(networkResult: IRNetworkResult?) {
        // A null result or any state other than these three falls into the empty else branch and
        // leaves the UI unchanged.
        when (networkResult) {
            is IRNetworkResult.Requesting -> {
                // if requesting
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                    .visibility = View.GONE
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<RelativeLayout>(R.id.relative_following)
                    .visibility = View.GONE
                // While requesting, the loader is the only visible part of this section; the list
                // and the following row stay hidden until a result arrives.
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .visibility = View.VISIBLE
                AppUtils.updateLoaderImage(
                    fragmentRootView.context,
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<View>(R.id.cardsFollowLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage)
                )

                // Only the loader image is shown, with no message text.
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                    View.GONE

            }
            is IRNetworkResult.Success -> {
                // update UI for network call success
                // hide loader
                fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                    .findViewById<View>(R.id.cardsFollowLoadingView)
                    .visibility = View.GONE

                // The safe cast yields null when the body is missing or not a ProfileSearch, so
                // that response takes the "no profiles found" path below.
                val profileSearch = networkResult.response.body() as? ProfileSearch
                // Only status 200 with a parsed body counts as success; any other code, such as
                // 204 or 201, shows the empty message.
                if (networkResult.response.code() == 200 && profileSearch != null) {
                    //Recommended users fetched successfully
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).visibility =
                        View.GONE
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                        .visibility = View.VISIBLE
                    // The list's bottom margin is set to the action bar height.
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview).setMargins(
                            0, 0, 0,
                            AppUtils.getActionbarHeight(fragmentRootView.context)
                        )
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following)
                        .visibility = View.VISIBLE
                    // The spinner row is only revealed once a successful profile response arrives.
                    fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.VISIBLE
                    processProfileResponse(profileSearch)
                } else {
                    //Recommended users fetched failed
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView).visibility =
                        View.VISIBLE
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<AppCompatTextView>(R.id.noFollowResultsView)
                        .text = resources.getString(R.string.no_profiles_found_text)
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RecyclerView>(R.id.follow_users_recyclerview)
                        .visibility = View.GONE
                    fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
                        .findViewById<RelativeLayout>(R.id.relative_following)
                        .visibility = View.GONE
                }
            }
            is IRNetworkResult.Failure -> {
                // update UI for network call failure
                isFreshFilterCall = false;
                // The oops layout replaces the card stack only when connected; otherwise this
                // failure leaves the views as they were.
                if (isConnected()) {
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        View.GONE
                    // getIdentifier returns 0 when no raw resource has this name, and that 0 is
                    // passed straight to loadSvgImage.
                    val resourceId = resources.getIdentifier(
                        CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName
                    )
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout)
                        .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                        .loadSvgImage(resourceId, resourceId)
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                        View.VISIBLE
                }
            }
            else -> {

            }
        }
    }

    private fun processProfileResponse(response: ProfileSearch) {
        profileSearchAdapter.apply {
            updateData(response.userProfileResults.toArrayList())
            setFromStandaloneTab(true)
        }

        // The layout manager and adapter are assigned again on every successful response.
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RecyclerView>(R.id.follow_users_recyclerview).apply {
                layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                adapter = profileSearchAdapter
            }
        // Looked up from the root rather than inside noFollowUsersLayout; findViewById returns the
        // first matching view in the tree.
        fragmentRootView.findViewById<RelativeLayout>(R.id.relative_following).apply {
            isEnabled = false
            setBackgroundResource(R.drawable.following_user)
        }
        // The filter icon is disabled and drawn at half opacity while the profile list is shown.
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).apply {
            isEnabled = false
            alpha = 0.5f
        }
    }

}
