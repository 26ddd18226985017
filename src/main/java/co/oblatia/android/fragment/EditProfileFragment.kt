/*
 * Shows the signed-in user's profile (photo, name, email, username, bio, website), lets each field
 * be edited, and saves the result to the server. The starting profile comes from the "userdata"
 * argument. Tapping a row opens UpdateProfileDetailsFragment on top of this one and hides it. When
 * this fragment is shown again, onHiddenChanged reads the edited value from SessionManagerHelper's
 * userProfileTemp, choosing the row by its viewType. Save builds a map from the displayed text,
 * reading placeholder strings as empty, and passes it to CommonProfileViewModel.
 * sendUserProfileObserver then stores the returned profile in preferences, logs analytics for the
 * changed fields and pops back; network state gates both opening editors and saving.
 */
package co.oblatia.android.fragment

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.helper.toast
import co.oblatia.android.model.NotificationSettings
import co.oblatia.android.model.ProfileImageTypeData
import co.oblatia.android.model.UserProfile
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.viewmodel.CommonProfileViewModel

import com.bumptech.glide.Glide
import com.github.dhaval2404.imagepicker.ImagePicker

import de.hdodenhof.circleimageview.CircleImageView

class EditProfileFragment : Fragment() {
    /**
     * Working copy of the profile, set from the arguments in onViewCreated; each row listener
     * copies its current value into it before it is passed on as "userdata" to the editor.
     */
    lateinit var  profileDataPref: profileDataPref
    private lateinit var  updateProfileDetailsFragment: UpdateProfileDetailsFragment
    private var loadingDialog: AlertDialog? = null
    private lateinit var  fragmentView: View
    private lateinit var  loadingView: View
    private lateinit var  commonProfileViewModel: CommonProfileViewModel
    private lateinit var  userPrefsHelper: UserAccountPrefsHelper
    /**
     * Chooses the container frame in replaceFragment and, after a successful save, sets
     * SessionManagerHelper's isLoginFromCardCreation.
     */
    private var isLoginFromAccountActivity = false
    private var isCardCreationFromBookOverView = false
    /**
     * Change flags: the save click sets them by comparing the screen against the stored profile,
     * and updateProfileDataPref reads them to pick which analytics events to log.
     */
    private var isFullNameUpdated = false
    private var isUserHandleUpdated = false
    private var isUserProfileImageAdded = false
    private var isUserProfileImageUpdated = false
    private var isBioUpdated = false
    private var isPersonalUrlUpdated = false
    /**
     * Kept current by networkObserver; it starts false, so until the first emission both saving
     * and opening an editor only show the no-internet toast.
     */
    var isConnected = false

    /**
     * Encoded image string from onActivityResult; while it stays empty, no new photo has been
     * picked and the save leaves profile_picture out of the request.
     */
    private var profileImagepath: String = ""
    private var profileImageTypeData: ProfileImageTypeData = ProfileImageTypeData()
    /**
     * The name row shows first and last name joined by a space, so both parts are also kept here
     * for the editor and the save request.
     */
    var firstName = ""
    var lastName = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_edit_profile, container,false)
        // Inflated once and reused for every loading dialog; showLoadingDialog detaches it from
        // any earlier parent before reuse.
        loadingView = inflater.inflate(R.layout.loading_dialog_layout, container, false)
        loadingView.findViewById<AppCompatTextView>(R.id.loadingMessage).text = fragmentView.context.resources.getString(R.string.loading_text)

        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Both observers are bound to viewLifecycleOwner, so they stop receiving updates once this
        // fragment's view is destroyed.
        SessionManagerHelper.getInstance().networkLiveData.observe(this.viewLifecycleOwner, networkObserver)

        commonProfileViewModel.sendUserProfileResponse.observe(viewLifecycleOwner, sendUserProfileObserver)

        // The old temp profile's viewType is zeroed and then the object is replaced with a fresh
        // UserProfile, so no edit left from an earlier screen is applied by setUserTempData.
        SessionManagerHelper.getInstance().userProfileTemp.viewType = 0
        SessionManagerHelper.getInstance().userProfileTemp = UserProfile()
        return fragmentView
    }

    /**
     * Shows the dialog only while the fragment is visible. A view can have just one parent, so
     * loadingView is removed from the previous dialog's container before it is reused. A hide
     * request dismisses only a dialog that is still showing.
     */
    private fun showLoadingDialog(isShow: Boolean) {
        if (isShow && isVisible) {
            if (loadingView.parent != null) (loadingView.parent as ViewGroup).removeView(loadingView)
            if (isVisible) loadingDialog =  AppUtils.getLoadingAlertDialog(fragmentView.context, loadingView)?.show()
        } else loadingDialog?.let { if (it.isShowing) it.dismiss() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(arguments != null) {
            // The safe cast falls back to an empty profileDataPref when "userdata" is missing or
            // of another type; getBoolean returns false for missing keys.
            profileDataPref = arguments?.getSerializable("userdata") as? profileDataPref ?: profileDataPref()
            isLoginFromAccountActivity = arguments?.getBoolean("isLoginFromAccountActivity") ?: false
            isCardCreationFromBookOverView = arguments?.getBoolean("isCardFromBookOver") ?: false
            setUserDataToView(profileDataPref)
        }

        setOnClickListeners()
    }

    /**
     * replaceFragment hides this fragment, and popping the editor off the back stack shows it
     * again, which arrives here with hidden false and pulls in the edited value.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden) setUserTempData()
    }

    /**
     * viewType 1, 2, 4 and 5 match the values the row listeners put in the bundle (name, username,
     * bio, website), so one call updates at most one row. The local userPrefsHelper is the temp
     * UserProfile, not the preferences helper field. The name and username branches clear the red
     * dot drawable that setUserDataToView adds to empty rows. The bio and website branches fall
     * back to their placeholder text when the edited value is empty.
     */
    private fun setUserTempData() {
        val userPrefsHelper = SessionManagerHelper.getInstance().userProfileTemp
        if (userPrefsHelper.viewType == 1) {
            // Refreshing the fields matters because the save request and the next name editor read
            // firstName and lastName, not the row text; for example, "Ann" and "Lee" display as
            // "Ann Lee".
            firstName = userPrefsHelper.firstname
            lastName = userPrefsHelper.lastname
            fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.profileName).text = TextUtils.concat(firstName, " ", lastName)
            fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.profileName).setTextColor(ContextCompat.getColor(requireContext(), R.color.datafilledcolor))
            requireView().findViewById<AppCompatTextView>(R.id.profileName).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
            )
        }
        if (SessionManagerHelper.getInstance().userProfileTemp.viewType == 2) {
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text = SessionManagerHelper.getInstance().userProfileTemp.userhandle
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
            )
        }
        if (SessionManagerHelper.getInstance().userProfileTemp.viewType == 4) {
            if (SessionManagerHelper.getInstance().userProfileTemp.description.isNotEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.profileBio).text = SessionManagerHelper.getInstance().userProfileTemp.description
                requireView().findViewById<AppCompatTextView>(R.id.profileBio).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.profileBio).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor))
                requireView().findViewById<AppCompatTextView>(R.id.profileBio).text = resources.getString(R.string.add_bio)
            }
        }
        if (SessionManagerHelper.getInstance().userProfileTemp.viewType == 5) {
            if (SessionManagerHelper.getInstance().userProfileTemp.website.isNotEmpty()) {
                requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text = SessionManagerHelper.getInstance().userProfileTemp.website
                requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))
            } else {
                requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor))
                requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text = resources.getString(R.string.add_link_here)
            }
        }
    }

    /**
     * Each row shows either its value in the filled color or a placeholder string in the
     * not-filled color. The name and username rows also get the red dot at their end when empty.
     * Those placeholder strings later act as the "empty" marker whenever the row text is read
     * back.
     */
    private fun setUserDataToView(profileDataPref: profileDataPref) {
        if (AppUtils.isNull(profileDataPref.profile_picture).isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.add_image).text = resources.getString(R.string.change_photo)
            // The bundled placeholder drawable stays in the image view until Glide finishes
            // loading the picture.
            Glide.with(fragmentView.context).load(profileDataPref.profile_picture).placeholder(R.drawable.bg_with_dummyprofile).into(
                    requireView().findViewById<ImageView>(R.id.roundedimagEdit)
            )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.add_image).text = resources.getString(R.string.add_photo)
        }
        // The name counts as missing only when both parts are empty; with firstname "Ann" and an
        // empty lastname the row shows "Ann " and is treated as filled.
        if (AppUtils.isNull(profileDataPref.firstname).isEmpty() && AppUtils.isNull(profileDataPref.lastname).isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.profileName).text = resources.getString(R.string.add_name_here)
            requireView().findViewById<AppCompatTextView>(R.id.profileName).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.reddot_editprofile,
                    0
            )
            requireView().findViewById<AppCompatTextView>(R.id.profileName).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor))
        } else {
            firstName = profileDataPref.firstname.toString()
            lastName = profileDataPref.lastname.toString()
            fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.profileName).text = TextUtils.concat(firstName, " ", lastName)
            fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.profileName).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))
        }
        // The email comes from the preferences helper rather than from the argument profile, and
        // no listener is attached to this row.
        if (AppUtils.isNull(userPrefsHelper.emailFromAccount).isEmpty()) {
            fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.profileEmail).text = resources.getString(R.string.add_email_here)
        } else {
            fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.profileEmail).text = userPrefsHelper.emailFromAccount
        }
        if (AppUtils.isNull(profileDataPref.userhandle).isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text = resources.getString(R.string.add_username)
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.reddot_editprofile,
                    0
            )
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor))
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text = profileDataPref.userhandle
            requireView().findViewById<AppCompatTextView>(R.id.profileUserName).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))
        }
        if (AppUtils.isNull(profileDataPref.description).isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.profileBio).text = resources.getString(R.string.add_bio)
            requireView().findViewById<AppCompatTextView>(R.id.profileBio).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor))

        } else {
            requireView().findViewById<AppCompatTextView>(R.id.profileBio).text = profileDataPref.description
            requireView().findViewById<AppCompatTextView>(R.id.profileBio).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))

        }
        if (AppUtils.isNull(profileDataPref.website).isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text = resources.getString(R.string.add_link_here)
            requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor))
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text = profileDataPref.website
            requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor))

        }
    }

    /**
     * All row listeners share one Bundle. Each tap overwrites "viewtype", and replaceFragment adds
     * "userdata". Before opening the editor, every listener copies the row's text into
     * profileDataPref and turns a placeholder into "", so the editor starts from the value
     * currently on screen.
     */
    fun setOnClickListeners() {
        val bundle = Bundle()
        requireView().findViewById<View>(R.id.profileName).setSingleOnClickListener{
            bundle.putInt("viewtype", 1)
            profileDataPref.firstname = firstName
            profileDataPref.lastname = lastName
            replaceFragment(bundle)
        }

        requireView().findViewById<View>(R.id.profileUserName).setSingleOnClickListener{
            bundle.putInt("viewtype", 2)
            // For example, a row still showing the add_username placeholder sends an empty
            // userhandle to the editor, not the placeholder text.
            profileDataPref.userhandle = if (requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() != resources.getString(R.string.add_username)) requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() else ""
            replaceFragment(bundle)
        }

        requireView().findViewById<View>(R.id.profileBio).setSingleOnClickListener{
            bundle.putInt("viewtype", 4)
            profileDataPref.description = if (requireView().findViewById<AppCompatTextView>(R.id.profileBio).text.toString() != resources.getString(R.string.add_bio)) requireView().findViewById<AppCompatTextView>(R.id.profileBio).text.toString() else ""
            replaceFragment(bundle)
        }

        requireView().findViewById<View>(R.id.profileSiteLink).setSingleOnClickListener{
            bundle.putInt("viewtype", 5)
            profileDataPref.website = if (requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text.toString() != resources.getString(R.string.add_link_here)) requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text.toString() else ""
            replaceFragment(bundle)
        }

        requireView().findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<AppCompatTextView>(R.id.add_image).setSingleOnClickListener {
            // Starts the picker with a square crop, a 1080 by 1080 cap on the result and gallery
            // choices limited to PNG and JPEG types; the picked image returns through
            // onActivityResult.
            ImagePicker.with(this)
                .crop(1f, 1f)
                .compress(1024)
                .maxResultSize(1080, 1080)
                .galleryMimeTypes(
                        arrayOf(
                                "image/png",
                                "image/jpg",
                                "image/jpeg"
                        )
                )
                .start()
        }

        // Cancel pops this screen and drops any pending edit by replacing the temp profile.
        requireView().findViewById<View>(R.id.edit_cancel).setSingleOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
            SessionManagerHelper.getInstance().userProfileTemp = UserProfile()
            AppUtils.hideSoftKeyBoard(fragmentView.context,fragmentView)
        }

        // The connection check comes before anything else, and that early return is the only path
        // that skips hiding the keyboard. Nothing is sent unless the preferences hold a user
        // account. The save goes ahead only when isMandatoryFieldsFilled returns false.
        requireView().findViewById<View>(R.id.btn_editSave).setSingleOnClickListener{
            HapticFeedbackUtil.vibrate(requireContext(),136L)
            if (!isConnected) {
                context?.let { toast(it, resources.getString(R.string.no_internet_taost_message)) }
                return@setSingleOnClickListener
            }
            if (userPrefsHelper.userAccount != null) {
                if (!isMandatoryFieldsFilled()) {
                    // The map stays empty when the profile has no notification settings; otherwise
                    // a null value inside them is sent as false.
                    val notificationSettingJson = HashMap<String, Boolean>()
                    if (profileDataPref.notification_setting != null) {
                        notificationSettingJson["social"] = profileDataPref.notification_setting?.social ?: false
                        notificationSettingJson["new_book"] = profileDataPref.notification_setting?.new_book ?: false
                    }

                    val userProfileJson: HashMap<String, Any> = HashMap()
                    // The name is taken from the stored fields, not from the row, because the row
                    // shows both parts joined.
                    userProfileJson["firstname"] = firstName
                    userProfileJson["lastname"] = lastName
                    userProfileJson["description"] = if (requireView().findViewById<AppCompatTextView>(R.id.profileBio).text.toString() != resources.getString(R.string.add_bio)) requireView().findViewById<AppCompatTextView>(R.id.profileBio).text.toString() else ""
                    userProfileJson["website"] = if (requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text.toString() != resources.getString(R.string.add_link_here)) requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text.toString() else ""
                    userProfileJson["userhandle"] = if (requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() != resources.getString(R.string.add_username)) requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() else ""
                    userProfileJson["notification_setting"] = notificationSettingJson

                    // The photo is sent only after one has been picked in this session.
                    if(profileImagepath != ""){
                        userProfileJson["profile_picture"] = profileImageTypeData
                    }

                    // get profile details from pref to compare
                    val prefProfileData = userPrefsHelper.profileDataInPref ?: profileDataPref
                    // The stored profile from preferences is the baseline, with the argument
                    // profile as fallback, so each flag records whether the request differs from
                    // what was last saved.
                    if (prefProfileData.firstname != firstName || prefProfileData.lastname != lastName) {
                        isFullNameUpdated = true
                    }
                    if (prefProfileData.userhandle != if (requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() != resources.getString(R.string.add_username)) requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() else "") {
                        isUserHandleUpdated = true
                    }
                    if (prefProfileData.description != if (requireView().findViewById<AppCompatTextView>(R.id.profileBio).text.toString() != resources.getString(R.string.add_bio)) requireView().findViewById<AppCompatTextView>(R.id.profileBio).text.toString() else "") {
                        isBioUpdated = true
                    }
                    if (prefProfileData.website != if (requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text.toString() != resources.getString(R.string.add_link_here)) requireView().findViewById<AppCompatTextView>(R.id.profileSiteLink).text.toString() else "") {
                        isPersonalUrlUpdated = true
                    }
                    // A new photo counts as "updated" when the starting profile already had a
                    // picture and as "added" when it had none.
                    if (profileImagepath != "") {
                        if (AppUtils.isNull(profileDataPref.profile_picture).isNotEmpty()) isUserProfileImageUpdated = true else isUserProfileImageAdded = true
                    }

                    // The response reaches sendUserProfileObserver, which was registered in
                    // onCreateView.
                    commonProfileViewModel.sendProfileData(userProfileJson)

                } else {
                    // Both rows can get an error at once if both still show their placeholders.
                    if(requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() == resources.getString(R.string.add_username))  requireView().findViewById<AppCompatTextView>(R.id.profileUserName).error = resources.getString(R.string.enter_username)
                    if(requireView().findViewById<AppCompatTextView>(R.id.profileName).text.toString() == resources.getString(R.string.add_name_here)) requireView().findViewById<AppCompatTextView>(R.id.profileName).error = resources.getString(R.string.enter_name)
                }
            }
            AppUtils.hideSoftKeyBoard(fragmentView.context,fragmentView)
        }
    }


    /**
     * Requesting shows the loader. Success counts only with HTTP 200 and a UserProfileMain body
     * whose userprofile is non-null; any other success, and every Failure, dismisses the loader
     * and shows the save-failed toast. Other result kinds are ignored.
     */
    private val sendUserProfileObserver = Observer<IRNetworkResult>{ result ->
        when(result) {
            is IRNetworkResult.Requesting -> {
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                val body = result.response.body()
                if(result.response.code() == 200 && body is UserProfileMain && body.userprofile != null){
                    // The profile is stored and analytics are logged before the screen is popped;
                    // inCompleteFiled is set to true for other observers of the session helper.
                    updateProfileDataPref(body.userprofile!!)
                    SessionManagerHelper.getInstance().inCompleteFiled.value = true
                    toast(fragmentView.context, resources.getString(R.string.profile_saved_success))
                    if (isLoginFromAccountActivity) {
                        SessionManagerHelper.getInstance().isLoginFromCardCreation = true
                    }
                    showLoadingDialog(false)
                    activity?.supportFragmentManager?.popBackStack()
                } else {
                    showLoadingDialog(false)
                    toast(fragmentView.context, resources.getString(R.string.profile_save_failed))
                }
            }
            is IRNetworkResult.Failure -> {
                showLoadingDialog(false)
                toast(fragmentView.context, resources.getString(R.string.profile_save_failed))
            }
            else -> {}
        }
    }

    /**
     * The editor is added on top and this fragment is hidden instead of replaced, so this view and
     * its field values survive. addToBackStack lets a pop undo both steps, which calls
     * onHiddenChanged(false). With no connection, only a toast is shown.
     */
    fun replaceFragment(bundle:Bundle) {
        if (!isConnected) {
            Toast.makeText(fragmentView.context, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
            return  }
        updateProfileDetailsFragment = UpdateProfileDetailsFragment.newInstance()
        bundle.putSerializable("userdata", this.profileDataPref)
        updateProfileDetailsFragment.arguments = bundle
        // The container depends on which flow opened this screen: flFragment for the account
        // activity, flFragmentviewUserDetail otherwise.
        val frame = if (isLoginFromAccountActivity)  R.id.flFragment else R.id.flFragmentviewUserDetail
        this.activity?.supportFragmentManager?.beginTransaction()?.apply {
            add(frame, updateProfileDetailsFragment)
            hide(this@EditProfileFragment)
            addToBackStack(null)
            commit()
        }
    }

    /**
     * Mirrors the session helper's network state into isConnected.
     */
    private val networkObserver = Observer<Boolean> { isNetworkAvailable: Boolean ->
        isConnected = isNetworkAvailable
    }

    /**
     * Builds a fresh profile from the server's response: null text fields become "", login_id is
     * copied as is, and notification settings are rebuilt from the response's values. The profile
     * is written to preferences, and then one analytics event is logged per change flag set during
     * the save click.
     */
    private fun updateProfileDataPref(userprofile: profileDataPref) {
        val userProImageObj = profileDataPref(notification_setting = NotificationSettings(userprofile.notification_setting?.social,
                userprofile.notification_setting?.new_book))
        userProImageObj.description = userprofile.description ?: ""
        userProImageObj.firstname = userprofile.firstname ?: ""
        userProImageObj.lastname = userprofile.lastname ?: ""
        userProImageObj.login_id = userprofile.login_id
        userProImageObj.profile_picture = userprofile.profile_picture ?: ""
        userProImageObj.userhandle = userprofile.userhandle ?: ""
        userProImageObj.website = userprofile.website ?: ""

        userPrefsHelper.updateProfileDataInPrefs(userProImageObj)

        if (isUserHandleUpdated) { AnalyticsUtils.logUsernameCreated(fragmentView.context,userPrefsHelper.loginId,userprofile.userhandle ?: "", true) }
        if (isBioUpdated) { AnalyticsUtils.logUpsertBio(fragmentView.context,"bio updated",userPrefsHelper.loginId,userprofile.description.toString()) }
        if (isPersonalUrlUpdated) { AnalyticsUtils.logUpsertPersonalUrl(fragmentView.context,"personal url updated",userPrefsHelper.loginId,userprofile.website.toString()) }
        // The name is logged as the two parts run together with no separator; for example, "Ann"
        // and "Lee" are logged as "AnnLee".
        if (isFullNameUpdated) { AnalyticsUtils.logUpsertFullName(fragmentView.context,"full name updated",userPrefsHelper.loginId,"" + userprofile.firstname + userprofile.lastname) }
        if (isUserProfileImageAdded) { AnalyticsUtils.logUpsertProfilePhoto(fragmentView.context,"profile photo created",userPrefsHelper.loginId) }
        if (isUserProfileImageUpdated) { AnalyticsUtils.logUpsertProfilePhoto(fragmentView.context,"profile photo updated",userPrefsHelper.loginId) }
    }

    // True while the username or the name still shows its placeholder text
    private fun isMandatoryFieldsFilled(): Boolean {
        // Returns true when either row shows its placeholder, and the save click treats true as
        // blocking.
        return (requireView().findViewById<AppCompatTextView>(R.id.profileUserName).text.toString() == resources.getString(R.string.add_username) ||  requireView().findViewById<AppCompatTextView>(R.id.profileName).text.toString() == resources.getString(R.string.add_name_here))
    }

    /**
     * On RESULT_OK the picked URI is decoded into a bitmap, encoded into the string that the save
     * sends, paired with its MIME type ("" when unknown) and shown in the round image view. The
     * picker's error result shows the library's message as a toast. A cancelled pick changes
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                val uri = data?.data!!
                val mimeType = AppUtils.getMimeType(requireContext(),uri)
                val contentType = mimeType ?: ""

                val bitmap = MediaStore.Images.Media.getBitmap(
                    activity?.contentResolver,
                    uri
                )
                profileImagepath  = AppUtils.getEncodedStringData(bitmap)
                profileImageTypeData = ProfileImageTypeData(contentType,profileImagepath)
                fragmentView.findViewById<LinearLayout>(R.id.ll_editProfile).findViewById<CircleImageView>(R.id.roundedimagEdit).setImageBitmap(bitmap)
            }
            ImagePicker.RESULT_ERROR -> {
                Toast.makeText(fragmentView.context, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
            }
            else -> {
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }
    companion object {
        @JvmStatic
        fun newInstance(): EditProfileFragment {
            // An empty Bundle is still a non-null arguments object, so onViewCreated runs its
            // argument branch and falls back to an empty profile and false flags.
            val fragment = EditProfileFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }


}
