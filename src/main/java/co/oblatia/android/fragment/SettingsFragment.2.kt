package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.helper.DarkModeprefHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.NotificationSettings
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.utils.ThemeHelper
import com.google.android.material.switchmaterial.SwitchMaterial

class SettingsFragment : Fragment(), OnDayNightStateChanged {
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var darkPrefsHelper: DarkModeprefHelper

    lateinit var profileDataPref: profileDataPref
    private var isConnected = false

    fun updateProfileDataPref(sendResponse: profileDataPref) {
        // A null notification_setting gives a NotificationSettings whose fields are both null,
        // which the switches below treat as false.
        val notificationSettings = NotificationSettings(
            social = sendResponse.notification_setting?.social,
            new_book = sendResponse.notification_setting?.new_book
        )
        // Missing text fields are stored as empty strings; login_id is passed through unchanged.
        val userprofileData = profileDataPref(
            description = sendResponse.description ?: "",
            firstname = sendResponse.firstname ?: "",
            lastname = sendResponse.lastname ?: "",
            login_id = sendResponse.login_id,
            profile_picture = sendResponse.profile_picture ?: "",
            userhandle = sendResponse.userhandle ?: "",
            website = sendResponse.website ?: "",
            notification_setting = notificationSettings
        )
        // Only the stored prefs are updated here; the profileDataPref field keeps its earlier
        // value until the view is created again.
        userPrefsHelper.updateProfileDataInPrefs(userprofileData)
        userPrefsHelper.updateNotifications(
            AppConstants.RELEASE_NOTIFICATIONS,
            sendResponse.notification_setting?.new_book
        )
        userPrefsHelper.updateNotifications(
            AppConstants.SOCIAL_NOTIFICATIONS,
            sendResponse.notification_setting?.social
        )
        val releaseswitch = fragmentView.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
        releaseswitch.setVisibility(View.VISIBLE)
        // If listeners are already attached, setChecked fires them whenever the value differs from
        // the current state.
        releaseswitch.setChecked(sendResponse.notification_setting?.new_book ?: false)
        val socialSwitch = fragmentView.findViewById<SwitchMaterial>(R.id.btnSocialSwitch)
        socialSwitch.setVisibility(View.VISIBLE)
        socialSwitch.setChecked(sendResponse.notification_setting?.social ?: false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        // With no stored profile, a default profileDataPref is used, so notification_setting may
        // be null and every switch then starts unchecked.
        profileDataPref = userPrefsHelper.getProfileDataInPref() ?: profileDataPref()

       // getView() is non-null here because onViewCreated runs after the view has been created.
       val releaseismenuVisible = getView()!!.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
        releaseismenuVisible.setChecked( profileDataPref.notification_setting?.new_book?:false )

        val socialenuVisible = getView()!!.findViewById<SwitchMaterial>(R.id.btnSocialSwitch)
        socialenuVisible.setChecked(profileDataPref.notification_setting?.social?:false)

        // The haptic preference is stored inverted relative to the switch state
        val hapticismenuVisible = getView()!!.findViewById<SwitchMaterial>(R.id.btnHapticSwitch)
        hapticismenuVisible.setChecked(!userPrefsHelper.gethapticpref())

        val apperance_mode = getView()!!.findViewById<AppCompatTextView>(R.id.apperance_mode)
        apperance_mode.text = darkPrefsHelper.darkStatusText

        val context = requireContext()

        // Icon tints are picked once, when the view is created, from the theme in effect then.
        if (ThemeHelper.isDarkMode(context)) {
            setDrawableTint(fragmentView.findViewById(R.id.nottext1), R.drawable.alarm_bell, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.password), R.drawable.iconly_light_lock, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.not2), R.drawable.social_notification, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.haptictext), R.drawable.haptic_feedback, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.txtDarkModeHeader), R.drawable.ic_apperence, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.newslettersubscribe), R.drawable.email_outline, R.color.colorWhite)
            setDrawableTint(fragmentView.findViewById(R.id.logoutBtn), R.drawable.logout_icon, R.color.colorWhite)
        } else {
            setDrawableTint(fragmentView.findViewById(R.id.nottext1), R.drawable.alarm_bell, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.password), R.drawable.iconly_light_lock, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.not2), R.drawable.social_notification, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.haptictext), R.drawable.haptic_feedback, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.txtDarkModeHeader), R.drawable.ic_apperence, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.newslettersubscribe), R.drawable.email_outline, R.color.bg_color_black)
            setDrawableTint(fragmentView.findViewById(R.id.logoutBtn), R.drawable.logout_icon, R.color.bg_color_black)
        }

        // Listeners are attached only after the switches get their stored states above, so those
        // initial setChecked calls send nothing and change no prefs.
        notificationSwitchChanges()
    }

    override fun onResume() {
        super.onResume()
        // The appearance label is read again on resume so it shows any change made to
        // darkPrefsHelper while this fragment was not resumed.
        val apperance_mode = getView()!!.findViewById<AppCompatTextView>(R.id.apperance_mode)
        apperance_mode.text = darkPrefsHelper.darkStatusText

    }

    override fun onPause() {
        super.onPause()
        val apperance_mode = getView()!!.findViewById<AppCompatTextView>(R.id.apperance_mode)
        apperance_mode.text =  darkPrefsHelper.darkStatusText
    }

    fun  notificationSwitchChanges() {
        val hapticswitch = getView()!!.findViewById<SwitchMaterial>(R.id.btnHapticSwitch)
        hapticswitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected()) {
                if (isChecked){
                    // A checked switch stores false and an unchecked one stores true, matching the
                    // inverted read in onViewCreated.
                    userPrefsHelper.updatehaticpref(false)
                }else{
                    userPrefsHelper.updatehaticpref(true)
}

            } else {
                context?.let { toast(it, getResources().getString(R.string.no_internet_taost_message)) }
                userPrefsHelper.updatehaticpref(false)

            }

        }
        val notificationSwitch = getView()!!.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
        notificationSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected())
            {
                // If notification_setting is null the assignment is skipped, but the send still
                // runs with the old settings.
                profileDataPref.notification_setting?.new_book = isChecked
                sendProfileNotificationsData()
            }
            else {
                // Offline: revert the switch to the stored value
                context?.let { toast(it, getResources().getString(R.string.no_internet_taost_message)) }
                // This setChecked changes the state again, so the listener runs once more with the
                // stored value.
                getView()!!.findViewById<SwitchMaterial>(R.id.btnReleaseSwitch)
                    .setChecked(profileDataPref.notification_setting?.new_book?:false)
            }
        }

        val socialSwitch = getView()!!.findViewById<SwitchMaterial>(R.id.btnSocialSwitch)
        socialSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isConnected())
            {
                profileDataPref.notification_setting?.social = isChecked
                sendProfileNotificationsData()
            }
            else {
                // Offline: revert the switch to the stored value
                context?.let { toast(it, getResources().getString(R.string.no_internet_taost_message)) }
                getView()!!.findViewById<SwitchMaterial>(R.id.btnSocialSwitch).setChecked(
                    profileDataPref.notification_setting?.social
                        ?: false)
            }

        }

    }

}
