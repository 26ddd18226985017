/*
 * Lists the users who follow, or are followed by, one profile, with the mode and profile id taken
 * from the launching intent's extras. initGUI builds an empty adapter, gets the ViewModel, asks it
 * for following or followers based on the title extra, and then observes userFollowsResponse. That
 * observer shows a loader while the request runs and fills the adapter on success. Tapping a row
 * opens either the signed-in user's own profile tab or a third-party profile screen.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.view.View

import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.helper.toast
import co.oblatia.android.model.ProfileSearch
import co.oblatia.android.model.UserProfileResult
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ProfileListAdapter
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CommonProfileViewModel

import kotlinx.android.synthetic.main.follow_users_activity.*

class FollowUsersActivity : BaseActivityWithAudioPlayer(),
    ProfileListAdapter.ProfileClickListener{
    // Starts empty in initGUI and only gets rows through updateData, called from the response
    // observer.
    private lateinit var profileListAdapter: ProfileListAdapter
    private lateinit var profileViewModel: CommonProfileViewModel
    override fun getLayoutId(): Int {
        return R.layout.follow_users_activity
    }

    override fun initGUI() {
        profileListAdapter = ProfileListAdapter(arrayListOf(), this)
        followUsersRecyclerview.adapter = profileListAdapter
        profileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        val extras = intent.extras
        if (extras != null) {
            // Missing extras fall back to empty strings, and the title text also acts as the mode
            // switch below.
            val recievedFollowTitle: String = intent.getStringExtra("followTitle") ?: ""
            val loginIdOfProfile: String = intent.getStringExtra("login_id") ?: ""
            val loginIdOfProfileLong: Long = loginIdOfProfile.toLong()
            followTextHeader.text = recievedFollowTitle
            // The title is compared with localized strings, so it must match one of these two
            // resources exactly; any other title sends no request.
            if (recievedFollowTitle == getString(R.string.following)) {
                profileViewModel.getFollowingUsers(loginIdOfProfileLong)
            } else if (recievedFollowTitle == getString(R.string.followers_title_text)) {
                profileViewModel.getUserFollowers(loginIdOfProfileLong)
            }
        } else {
            toast(this,  getString(R.string.oops_error_text))
            finish()
        }
        // LiveData gives its latest value to a newly active observer, so a response set before
        // this registration is still delivered.
        profileViewModel.userFollowsResponse.observe(this, userFollowsResponseObserver)
        backIcon.setOnClickListener { finish() }
    }

    // While the global player is visible, a bottom margin the height of an action bar is reserved;
    // hiding the player sets it back to zero.
    override fun onGlobalPlayerState(isVisible: Boolean) {
        if (isVisible) {
            mainContentLayout.setMargins(0,0,0,
                AppUtils.getActionbarHeight(this))
        } else {
            mainContentLayout.setMargins(0,0,0,0)
        }
    }

    // Compares the tapped row's login_id with the signed-in account's login id. A match opens tab
    // 4 of BottomNavigationActivity, where CLEAR_TOP and SINGLE_TOP reuse an existing instance.
    // Anyone else opens ThirdPartyProfileActivity with the whole list, the tapped entry and its
    // index.
    override fun searchProfileClickListener(profileData: List<UserProfileResult>, position: Int) {
        if (profileData[position].userprofile.login_id == UserAccountPrefsHelper.getInstance(this).loginId) {
            val intent = Intent(this, BottomNavigationActivity::class.java)
            intent.putExtra("fragment_id", 4)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A negative request code means no result is delivered back to onActivityResult.
            startActivityForResult(intent, -1)
        } else {
            val intent = Intent(this, ThirdPartyProfileActivity::class.java)
            intent.putExtra("profilesList", profileData.toArrayList())
            intent.putExtra("profileData", profileData[position])
            intent.putExtra("position", position)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(intent, -1)
        }
    }

    override fun followClickListener(profile: UserProfileResult, clickPosition: Int) {
    }


    // Requesting replaces the list with the loader view and hides the loader's message text. Only
    // a 200 whose body casts to ProfileSearch swaps the list back in and replaces the adapter's
    // rows, so every other outcome leaves the loader on screen.
    private var userFollowsResponseObserver= Observer<IRNetworkResult> { irNetworkResult ->
        when (irNetworkResult) {
            is IRNetworkResult.Requesting -> {
                followUsersRecyclerview.visibility = View.GONE
                cardsFollowLoadingView.visibility = View.VISIBLE
                AppUtils.updateLoaderImage(this, cardsFollowLoadingView.findViewById<IRAppImageView>(R.id.loaderImage))
                cardsFollowLoadingView.findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
            }
            is IRNetworkResult.Success -> {
                if (irNetworkResult.response.code() == 200) {
                    (irNetworkResult.response.body() as? ProfileSearch)?.let { profileSearch ->
                        followUsersRecyclerview.visibility = View.VISIBLE
                        cardsFollowLoadingView.visibility = View.GONE
                        profileListAdapter.updateData(profileSearch.userProfileResults.toArrayList())
                    }
                }
            }
            is IRNetworkResult.Failure -> {

            }
            else -> {

            }
        }
    }

}
