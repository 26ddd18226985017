/*
 * Lets the user choose a new username, checking it as they type and then saving the whole profile
 * with it. Each edit restarts a delayed Handler runnable; once typing pauses, the text is matched
 * against a local pattern and, if it passes, sent to CommonProfileViewModel for an availability
 * check whose LiveData result the check observer turns into green or red styling and the submit
 * button's enabled state. Submit builds a map from the navigation argument's profile plus the new
 * handle and sends it through the same view model. The save observer stores the returned profile
 * in preferences, logs analytics and finishes the activity with RESULT_OK. Network state from
 * SessionManagerHelper is cached in isConnected, which gates both the check and the save.
 */
package co.oblatia.android.fragment

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.NotificationSettings
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.UsernameValidation
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.viewmodel.CommonProfileViewModel
import java.util.HashMap
import java.util.regex.Pattern

class ChangeUsernameFragment : Fragment() {
    /**
     * Root view inflated in onCreateView; every view lookup goes through it, so no method here may
     * run before onCreateView has assigned it.
     */
    lateinit var fragmentView: View
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    /**
     * Starts false and is changed only by networkObserver; the delayed check and the submit click
     * both read it.
     */
    var isConnected: Boolean = false
    private var userProfile: UserProfile? = null;
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Navigation arguments; userdata is the profile being edited, and its userhandle is
     * overwritten with the typed text when submit is clicked.
     */
    val args: ChangeUsernameFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_change_username, container, false)
        // The view model is scoped to this fragment, and its LiveData is observed with
        // viewLifecycleOwner so the observers are removed when the view is destroyed.
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        commonProfileViewModel.checkUserNameResponse.observe(
            viewLifecycleOwner,
            checkUsernameObserver
        )
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)

        SessionManagerHelper.getInstance()
            .networkLiveData
            .observe(viewLifecycleOwner, networkObserver)

        commonProfileViewModel.sendUserProfileResponse.observe(
            viewLifecycleOwner,
            sendUserProfileObserver
        )

        // The button stays disabled until an availability check reports the name as free, so an
        // unchecked name cannot be submitted.
        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled = false


        // The field's background must be a GradientDrawable for this cast; a stroke width of 0
        // hides the border until a check result colours it.
        val gd: GradientDrawable =
            fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).getBackground() as GradientDrawable
        gd.setStroke(0, null)

        // Both calls look views up through fragmentView, so they have to come after the inflate
        // above.
        setOnClickListeners()
        checkuserTextState()


        return fragmentView
    }


    /**
     * Copies the server's profile field by field into a new profileDataPref, rebuilding
     * NotificationSettings from the response's values (each null if the response has no settings),
     * stores it through userPrefsHelper, then logs the new handle, or an empty string if it is
     * null, against the stored login id.
     */
    fun updateProfileDataPref(sendResponse: profileDataPref) {
        val profileDataPref: profileDataPref = profileDataPref(
            description = sendResponse.description,
            firstname = sendResponse.firstname,
            lastname = sendResponse.lastname,
            login_id = sendResponse.login_id,
            profile_picture = sendResponse.profile_picture,
            userhandle = sendResponse.userhandle,
            website = sendResponse.website,
            notification_setting = NotificationSettings(
                social = sendResponse.notification_setting?.social,
                new_book = sendResponse.notification_setting?.new_book
            )
        )

        userPrefsHelper.updateProfileDataInPrefs(profileDataPref)
        AnalyticsUtils.logUsernameCreated(fragmentView.context ,userPrefsHelper.loginId,sendResponse.userhandle ?:"",true)


    }

    /**
     * Handles the save response. Only a 200 whose body is a UserProfileMain with a non-null
     * userprofile counts as success; any other Success, and every Failure, shows the save-failed
     * toast and leaves the screen open. Requesting falls into the empty else branch.
     */
    private val sendUserProfileObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Success -> {
                val response =( it.response.body() as? UserProfileMain)
                if (it.response.code() == 200 && response?.userprofile != null) {


                    updateProfileDataPref(response!!.userprofile!!)
                    toast(fragmentView.context,"data saved successfully")
                    // Clears SessionManagerHelper's userProfileMap after a successful save.
                    SessionManagerHelper.getInstance().userProfileMap.clear()
                    val gd: GradientDrawable =
                        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername)
                            .getBackground() as GradientDrawable
                    gd.setStroke(0, resources.getColor(android.R.color.transparent))
                    fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).visibility = View.GONE

                    // RESULT_OK is set before finish so the activity that started this screen
                    // receives it.
                    this.activity?.setResult(Activity.RESULT_OK);
                    this.activity?.finish();
                } else {
                    toast(fragmentView.context, getString(R.string.profile_save_failed))
                }
            }
            is IRNetworkResult.Failure -> {
                toast(fragmentView.context, getString(R.string.profile_save_failed))
            }
            else -> {
            }
        }
    }

    /**
     * Turns the availability response into UI state. A 200 with a UsernameValidation body is taken
     * as the answer; any other Success is shown with the special-character message. Failure only
     * disables the button and shows no message. The field is made editable again in every case.
     */
    private val checkUsernameObserver = Observer<IRNetworkResult> {
        when (it) {
            is IRNetworkResult.Success -> {
                val userNameValidationModel = (it.response.body() as? UsernameValidation)
                if (userNameValidationModel != null && it.response.code() == 200) {
                    // availability is nullable, so a null value is treated the same as false.
                    if (userNameValidationModel.availability == true) {
                        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled =
                            true
                        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).isEnabled =
                            true

                        usernameAvailable()
                    } else {
                        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled =
                            false
                        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).isEnabled =
                            true
                        val unameStatus = resources.getString(R.string.uname_notavailable)
                        usernameNotAvailable(unameStatus)
                    }
                } else {
                    fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled =
                        false
                    fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).isEnabled =
                        true
                    val unameStatus = resources.getString(R.string.uname_specialchar)
                    usernameNotAvailable(unameStatus)
                }
            }
            is IRNetworkResult.Failure -> {
                fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled = false
                fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).isEnabled = true
            }
            is IRNetworkResult.Requesting -> Unit
        }
    }

    /**
     * The clear icon empties the field, which fires afterTextChanged's empty branch and so also
     * disables the button and resets the border.
     */
    fun setOnClickListeners() {
        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear).setSingleOnClickListener {
            fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).setText("")
            fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).visibility =
                View.GONE
        }
        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername)
            .setSingleOnClickListener {
                // Offline clicks only show a toast; nothing is sent.
                if (isConnected) {
                    args.userdata?.userhandle =
                        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername)
                            .getText()
                            .toString().trim()
                    // notification_setting is always sent with social and new_book both set to
                    // true.
                    val notificationSetting = HashMap<String, Boolean>()
                    notificationSetting.put("social", true)
                    notificationSetting.put("new_book", true)
                    // Fields other than userhandle are taken from args.userdata; if userdata is
                    // null, each of them, userhandle included, is put into the map as null.
                    val hmap1 = HashMap<String, Any?>()
                    hmap1.put("firstname", args?.userdata?.firstname)
                    hmap1.put("lastname", args?.userdata?.lastname)
                    hmap1.put("description", args?.userdata?.description)
                    hmap1.put("website", args?.userdata?.website)
                    hmap1.put("userhandle", args.userdata?.userhandle)
                    hmap1.put("notification_setting", notificationSetting)

                    // we need to send profile pic object only when we have its data.
                    if (args.userdata != null
                        && args.userdata!!.profile_picture != null
                        && args.userdata!!.profile_picture!!.data != null
                        && args.userdata!!.profile_picture!!.data?.length!! > 0
                        && args.userdata!!.profile_picture!!.mime_type != null
                        && args.userdata!!.profile_picture!!.mime_type?.length!! > 0

                    ) hmap1.put("profile_picture", args.userdata!!.profile_picture)

                    // The response comes back through sendUserProfileObserver.
                    commonProfileViewModel.sendProfileData(hmap1 as HashMap<String, Any>)


                } else
                    context?.let {
                        toast(
                            it,
                            resources.getString(R.string.no_internet_taost_message)
                        )
                    }

            }


    }

    /**
     * Debounces typing. last_text_edit is a local captured by both the runnable and the
     * TextWatcher, so they share it without a field. onTextChanged cancels any pending runnable
     * and afterTextChanged posts a fresh one, so at most one check is queued, and it belongs to
     * the latest edit.
     */
    fun checkuserTextState() {
        var last_text_edit: Long = 0
        val handler: Handler = Handler()
        // runs once typing has paused, then validates the entered name
        val runnable: Runnable = Runnable {
            // Acts only when at least 500 ms have passed since the last edit. Example: an edit at
            // t=10000 posts the runnable for about t=11000; 11000 > 10000 + 1000 - 500 = 10500, so
            // the check runs.
            if (System.currentTimeMillis() > last_text_edit + 1000 - 500) {

                if (isConnected) {
                    // Needs at least three characters, starting and ending with a letter or digit,
                    // with only letters, digits, '.' or '_' between: "a.b" and "ab_1" match, while
                    // "ab", "_abc" and "abc." do not.
                    val userNamePattern = "^[A-Za-z0-9][A-Za-z0-9._]+[A-Za-z0-9]$"
                    val userNamepattern = Pattern.compile(userNamePattern)
                    val userNamematcher = userNamepattern.matcher(
                        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername)
                            .text.toString().trim()
                    )

                    var userNameNotvalid = !userNamematcher.matches();

                    if (!userNameNotvalid) {
                        // The result arrives in checkUsernameObserver.
                        commonProfileViewModel.checkUsernameValidity(
                            fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername)
                                .getText().toString().trim()
                        )
                    } else {
                        // Text that fails the pattern is rejected here without a request and shows
                        // the same special-character message as a non-200 check.
                        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled =
                            false
                        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).isEnabled =
                            true
                        val unameStatus = resources.getString(R.string.uname_specialchar)
                        usernameNotAvailable(unameStatus)

                    }
                } else context?.let {
                    toast(
                        it,
                        resources.getString(R.string.no_internet_taost_message)
                    )
                }


            }

        }

        // Pending runnables are removed when the view is destroyed, so a queued check does not run
        // against a view that no longer exists.
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) handler.removeCallbacks(runnable)
        })

        fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername)
            .addTextChangedListener(object : TextWatcher {
                // Non-empty text records the edit time, queues a check and, until that check
                // answers, disables the button, sets the border width to 0 and hides the status
                // text and icon. Empty text resets the UI the same way but queues no check.
                override fun afterTextChanged(p0: Editable) {
                    if (p0.isNotEmpty()) {
                        last_text_edit = System.currentTimeMillis();
                        handler.postDelayed(runnable, 1000);
                        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled =
                            false
                        val gd: GradientDrawable = view?.findViewById<AppCompatEditText>(
                            R.id.etChangeUsername
                        )!!.getBackground() as GradientDrawable
                        gd.setStroke(0, resources.getColor(R.color.colorWhite))
                        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).visibility =
                            View.GONE
                        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear).visibility =
                            View.GONE
                    } else {

                        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).visibility =
                            View.GONE
                        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear).visibility =
                            View.GONE
                        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled =
                            false
                        val gd: GradientDrawable = view?.findViewById<AppCompatEditText>(
                            R.id.etChangeUsername
                        )!!.getBackground() as GradientDrawable
                        gd.setStroke(0, resources.getColor(R.color.colorWhite))
                    }

                }

                override fun beforeTextChanged(
                    p0: CharSequence,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                }

                override fun onTextChanged(
                    p0: CharSequence,
                    p1: Int,
                    p2: Int,
                    p3: Int
                ) {
                    // Runs before afterTextChanged on each edit, so the repost there replaces
                    // rather than adds a check.
                    handler.removeCallbacks(runnable)
                }
            });
    }

    /**
     * Shows the available state: a 4px green border, the available icon and message, and an
     * enabled submit button.
     */
    fun usernameAvailable() {
        val gd: GradientDrawable =
            fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).getBackground() as GradientDrawable
        gd.setStroke(4, resources.getColor(R.color.green_available))
        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)
            .setImageResource(R.drawable.uname_available)
        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).visibility =
            View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)
            .setText(resources.getString(R.string.uname_available))
        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)
            .setTextColor(resources.getColor(R.color.green_available))
        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled = true
    }

    /**
     * Shows the rejected state with the given message: a 4px red border, the not-available icon
     * and a disabled submit button.
     */
    fun usernameNotAvailable(unameStatus: String) {
        val gd: GradientDrawable =
            fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).getBackground() as GradientDrawable
        gd.setStroke(4, resources.getColor(R.color.red_notavailable))
        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear).visibility = View.VISIBLE
        fragmentView.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)
            .setImageResource(R.drawable.uname_notavailable)
        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).visibility =
            View.VISIBLE
        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus).setText(unameStatus)
        fragmentView.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)
            .setTextColor(resources.getColor(R.color.red_notavailable))
        fragmentView.findViewById<AppCompatButton>(R.id.btnChangeUsername).isEnabled = false
    }
    /**
     * Caches every connectivity value and shows the no-internet toast on each false emission,
     * while a context is attached.
     */
    private val networkObserver = Observer<Boolean> {
        isConnected = it
        if (!isConnected)
            context?.let {
                toast(
                    it,
                    resources.getString(R.string.no_internet_taost_message)
                )
            }

    }

    /**
     * Resets the border to width 0 with no colour whenever the fragment stops.
     */
    override fun onStop() {
        super.onStop()
            val gd: GradientDrawable =
                fragmentView.findViewById<AppCompatEditText>(R.id.etChangeUsername).getBackground() as GradientDrawable
            gd.setStroke(0, null)
    }
}
