/*
 * Drives a sign-up step that asks the server for username suggestions built from the first and
 * last name in the navigation args, shows the first suggestion, and on Finish saves the profile
 * with that suggestion as the handle. onCreateView must set fragmentView, the view model and the
 * prefs helper before it registers the observers, because every observer uses them. Network
 * LiveData feeds isConnected, which gates the Finish button, and each reconnect asks for
 * suggestions again. A saved profile is written to prefs and logged, then the host activity
 * finishes with RESULT_OK. A non-200 suggestion reply sends the user to the change-username
 * screen.
 */
package co.oblatia.android.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.NotificationSettings
import co.oblatia.android.model.Suggestions
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.viewmodel.CommonProfileViewModel

class UserNameValidatingFragment : Fragment() {
    private lateinit var fragmentView: View
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var userProfile: UserProfile? = null
    val args: UserNameValidatingFragmentArgs by navArgs()
    var isConnected: Boolean = false
    var suggestionList: List<String> = listOf()
    /**
     * Each emission overwrites isConnected. Each true value starts a new suggestion request, so
     * the label and suggestionList refresh after every reconnect.
     */
    private val networkObserver = Observer<Boolean> {
        isConnected = it
        if (it) {
            commonProfileViewModel.getUsernameSuggetsions(
                args.userdata?.firstname,
                args.userdata?.lastname
            )
        } else {
            context?.let { _ ->
                toast(
                    context!!,
                    resources.getString(R.string.no_internet_taost_message)
                )
            }
        }
    }

    /**
     * Success needs both HTTP 200 and a body that casts to UserProfileMain with a non-null
     * userprofile. Any other Success gets the same failure toast as Failure, and other result
     * types are ignored.
     */
    private val sendUserProfileObserver = Observer<IRNetworkResult> { response ->
        when (response) {
            is IRNetworkResult.Success -> {
                var userProfileResponse =
                    response.response.body() as? UserProfileMain
                val sendResponse =
                    userProfileResponse?.userprofile
                if (response.response.code() == 200 && sendResponse != null) {
                    updateProfileDataPref(sendResponse)
                    // Runs after the prefs update and before the activity closes, so the cleared
                    // map is the last session change this screen makes.
                    SessionManagerHelper.getInstance().userProfileMap.clear()
                    toast(fragmentView.context, getString(R.string.profile_saved_success))
                    activity?.setResult(Activity.RESULT_OK)
                    activity?.finish()
                } else {
                    toast(fragmentView.context, getString(R.string.profile_save_failed))
                }
            }
            is IRNetworkResult.Failure -> {
                toast(fragmentView.context, getString(R.string.profile_save_failed))
            }
            else -> {}
        }
    }

    /**
     * Only a 200 reply with a Suggestions body replaces suggestionList. An empty list leaves the
     * label unchanged but still empties suggestionList, so Finish then sends an empty handle.
     */
    private val getUsernameSuggestionsObserver = Observer<IRNetworkResult> { response ->
        when (response) {
            is IRNetworkResult.Success -> {
                if (response.response.code() == 200) {
                    var result =
                        response.response.body() as? Suggestions
                    result?.let {
                        suggestionList = result.suggestions
                        if (suggestionList.isNotEmpty()) {
                            // Fills the signup_username format string with the first suggestion.
                            // For example, the suggestions ["anna_s", "anna1"] put "anna_s" into
                            // the label.
                            fragmentView.findViewById<TextView>(R.id.signUpSuggName).text =
                                String.format(
                                    fragmentView.context.resources.getString(R.string.signup_username),
                                    suggestionList[0]
                                )
                        }
                    }
                } else
                    findNavController()
                        .navigate(R.id.action_userNameValidatingFragment_to_changeUsernameFragment)
            }
            is IRNetworkResult.Failure -> {
                context?.let { toast(it, "Unable to fetch username!") }
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        fragmentView =
            inflater.inflate(R.layout.fragment_user_name_validating, container, false)
        // ViewModelProvider(this) ties the view model to the fragment, so it outlives view
        // recreation. Observers bound to viewLifecycleOwner are removed when the view is
        // destroyed.
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        commonProfileViewModel.checkUsernameSuggestionsResponse.observe(
            viewLifecycleOwner,
            getUsernameSuggestionsObserver
        )
        commonProfileViewModel.sendUserProfileResponse.observe(
            viewLifecycleOwner,
            sendUserProfileObserver
        )
        // LiveData hands an already-set value to a new active observer, so registering here can
        // start a suggestion request at once.
        SessionManagerHelper.getInstance().networkLiveData.observe(
            viewLifecycleOwner,
            networkObserver
        )
        setOnClickListeners()
        return fragmentView
    }


    /**
     * Copies the response field by field into a new profileDataPref. notification_setting is
     * always a new NotificationSettings, which holds nulls when the response had no setting. The
     * analytics call then uses the stored loginIdSignUp and an empty string in place of a null
     * userhandle.
     */
    fun updateProfileDataPref(sendResponse: profileDataPref) {
        val profileDataInPref = profileDataPref(
            sendResponse.description, sendResponse.firstname, sendResponse.lastname,
            sendResponse.login_id, sendResponse.profile_picture, sendResponse.userhandle,
            sendResponse.website,
            notification_setting = NotificationSettings(
                sendResponse.notification_setting?.social,
                sendResponse.notification_setting?.new_book
            )
        )
        userPrefsHelper.updateProfileDataInPrefs(profileDataInPref)

        AnalyticsUtils.logUsernameCreated(
            fragmentView.context,
            userPrefsHelper.loginIdSignUp,
            sendResponse.userhandle.orEmpty(),
            false
        )
    }


    fun setOnClickListeners() {
        fragmentView.findViewById<AppCompatButton>(R.id.accountFinishSignup)
            .setSingleOnClickListener {
                if (isConnected) {
                    // Writes the chosen handle back into the args' userdata object:
                    // suggestionList[0] if there is one, else an empty string. The value read into
                    // the map below comes from this object.
                    args.userdata?.userhandle =
                        if (suggestionList.size > 0) suggestionList[0] else ""
                    // Both notification flags are always sent as true on this screen.
                    val notification = java.util.HashMap<String, Boolean>()
                    notification["social"] = true
                    notification["new_book"] = true
                    val userProfileData = java.util.HashMap<String, Any?>()
                    userProfileData["firstname"] = args.userdata?.firstname
                    userProfileData["lastname"] = args.userdata?.lastname
                    userProfileData["description"] = args.userdata?.description
                    userProfileData["website"] = args.userdata?.website
                    userProfileData["userhandle"] = args.userdata?.userhandle
                    userProfileData["notification_setting"] = notification

                    val profileData = args.userdata?.profile_picture
                    if (profileData != null) {
                        // The picture is sent only when both its data and its mime_type are
                        // non-null and non-empty. Otherwise the profile_picture key is left out
                        // entirely.
                        if (profileData.data != null && profileData.data?.length!! > 0 && args.userdata?.profile_picture?.mime_type != null && args.userdata?.profile_picture?.mime_type?.length!! > 0)
                            userProfileData["profile_picture"] =
                                args.userdata?.profile_picture
                    }
                    // The cast does not remove entries, so null values such as a missing
                    // description or website still go to sendProfileData.
                    commonProfileViewModel.sendProfileData(userProfileData as HashMap<String, Any>)
                } else
                    context?.let {
                        toast(
                            context!!,
                            resources.getString(R.string.no_internet_taost_message)
                        )
                    }
            }
        fragmentView.findViewById<AppCompatTextView>(R.id.txt_changeUsername)
            .setOnClickListener {
                val bundle = Bundle()
                // Hands the current userdata, including any handle written by Finish, to the
                // change-username destination under the key "userdata".
                bundle.putSerializable("userdata", args.userdata)
                findNavController().navigate(
                    R.id.action_userNameValidatingFragment_to_changeUsernameFragment,
                    bundle
                )
            }
    }
}
