/*
 * Runs the sign-up step that collects a bio, a website and a profile photo, then forwards the
 * shared user data to the username step. onCreateView inflates the view, starts the network
 * observer and attaches the click and text listeners, so the view must exist before any handler
 * runs. A picked image comes back through onActivityResult, which stores its MIME type and encoded
 * bitmap in profileImageTypeData. Next validates the fields, copies them into the navigation
 * argument's user data and navigates, while Skip navigates with that data left as it was.
 */
package co.oblatia.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.fragment.navArgs

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.ProfileImageTypeData
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.CharacterTextCount

import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.hdodenhof.circleimageview.CircleImageView

class UserBioFragment : Fragment() {
    private lateinit var fragmentView: View
    /**
     * Written only by networkObserver, which also reads it to decide on the offline toast.
     */
    var isConnected = false
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Stays empty until a photo is picked, then holds the string that
     * AppUtils.getEncodedStringData makes from the picked bitmap.
     */
    var profile_imagepath = ""
    /**
     * If no photo is picked, Next sends this default instance as the profile picture.
     */
    var profileImageTypeData = ProfileImageTypeData()


    companion object {
        /**
         * Returns a new instance of this fragment with empty arguments.
         */
        @JvmStatic
        fun newInstance(): UserBioFragment {
            return UserBioFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Read lazily from the fragment arguments; userdata is nullable, so the Next handler's writes
     * to it are skipped when it is null.
     */
    val args: UserBioFragmentArgs by navArgs()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // fragmentView is lateinit, and the observer and every listener below read it, so it must
        // be assigned first.
        fragmentView = inflater.inflate(R.layout.fragment_user_bio, container, false)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Bound to viewLifecycleOwner, so updates stop when this view is destroyed; LiveData also
        // delivers the latest value, if one is set, once the observer becomes active.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)
        setOnClickListeners()
        val etDesription = fragmentView.findViewById<AppCompatEditText>(R.id.et_Bio)
        val etweb = fragmentView.findViewById<AppCompatEditText>(R.id.et_website)
        val checkbio = fragmentView.findViewById<AppCompatTextView>(R.id.bioCounter)
        etDesription.addTextChangedListener(
            CharacterTextCount.characterTextCount(
                fragmentView.context,
                etDesription,
                etweb,
                checkbio,
                0,
                50,
            ),
        )
        fragmentView.findViewById<AppCompatEditText>(R.id.et_website).addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Editing the website clears the errors on both fields, so the pair set when both
            // fields were empty goes away once the user types.
            override fun afterTextChanged(s: Editable?) {
                fragmentView.findViewById<AppCompatEditText>(R.id.et_website).error = null
                fragmentView.findViewById<AppCompatEditText>(R.id.et_Bio).error=null

            }

        })
        return fragmentView
    }

    fun setOnClickListeners() {
        fragmentView.findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Picks a square-cropped gallery image of PNG or JPEG type, limited to 1080 by 1080;
            // the result arrives in onActivityResult below.
            ImagePicker.with(this)
                    .crop(1f,1f)
                    .compress(1024)
                    .maxResultSize(1080, 1080)
                    .galleryMimeTypes(
                        mimeTypes = arrayOf(
                            "image/png",
                            "image/jpg",
                            "image/jpeg",
                        ),
                    )
                    .start()
            }
        fragmentView.findViewById<AppCompatButton>(R.id.btnbioToNext).setOnClickListener {
            val getBio = fragmentView.findViewById<AppCompatEditText>(R.id.et_Bio)
            val getWebsite = fragmentView.findViewById<AppCompatEditText>(R.id.et_website)
            // The saved values are trimmed, but the emptiness checks below use the raw text, so a
            // bio of only spaces passes those checks and is saved as an empty string.
            val bio = getBio.editableText.toString().trim()
            val website = getWebsite.editableText.toString().trim()

            // Example: bio "" and website "" sets both errors and stops; bio "hi" and website ""
            // skips validation and goes on.
            if (getBio.text.toString() == "" && getWebsite.editableText.toString() == "") {
                getBio.setError("Please Enter Bio")
                getWebsite.setError("Please enter the valid url")
                return@setOnClickListener
            } else if (getBio.text.toString() == "" && getWebsite.editableText.toString() == "") {
                // Nothing to validate when both fields are empty
            } else if (!getWebsite.editableText.toString().equals("")){
                // The website is checked only when it is non-empty, and the trimmed value is the
                // one checked, so an empty bio is accepted whenever a valid website is given.
                if (!AppUtils.isWebsiteValid(website)) {
                    getWebsite.error = "Please enter the valid url"
                    return@setOnClickListener
                }
            }
            val btnNext: AppCompatButton = fragmentView.findViewById<AppCompatButton>(R.id.btnbioToNext)
            // After validation, the handler acts only when the button's trimmed label matches the
            // next_btn string; otherwise the click does nothing more.
            if(btnNext.text.toString()
                    .trim() == context?.resources?.getString(R.string.next_btn)){
                args.userdata?.description = bio
                args.userdata?.website = website
                args.userdata?.profile_picture = profileImageTypeData
                val bundle = Bundle()
                // Sent under the key "userdata", the same key Skip uses for the same destination.
                bundle.putSerializable("userdata", args.userdata)
                NavHostFragment.findNavController(this)
                    .navigate(R.id.action_userBioFragment_to_userNameValidatingFragment, bundle)

                // The bio event uses loginIdSignUp, while the photo event in onActivityResult uses
                // loginId.
                AnalyticsUtils.logUpsertBio(fragmentView.context,  "bio created", userPrefsHelper.loginIdSignUp, bio)
                AnalyticsUtils.logUpsertPersonalUrl(fragmentView.context,  "personal url created", userPrefsHelper.loginIdSignUp, website)
            }
        }

        // Skip writes nothing into userdata, so any typed bio, website or picked photo is not
        // forwarded.
        fragmentView.findViewById<AppCompatButton>(R.id.btn_skip).setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("userdata", args.userdata)
            NavHostFragment.findNavController(this)
                .navigate(R.id.action_userBioFragment_to_userNameValidatingFragment, bundle)
        }
    }
    /**
     * Shows the offline toast on every false emission, including the first value delivered after
     * observing.
     */
    private val networkObserver = Observer<Boolean> {
        isConnected = it
        if (!isConnected) {

            toast(
                fragmentView.context,
                resources.getString(R.string.no_internet_taost_message),
            )
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick changes nothing, and any earlier photo and its data stay as
        // they were.
        if (resultCode == Activity.RESULT_OK) {
            val fileUri = data?.data!!
            // When the MIME type cannot be found, the empty string is stored as the type.
            val mime = AppUtils.getMimeType(fragmentView.context, fileUri) ?: ""
            val bitmap = MediaStore.Images.Media.getBitmap(
                activity?.contentResolver,
                fileUri
            )
            profile_imagepath = AppUtils.getEncodedStringData(bitmap)
            profileImageTypeData = ProfileImageTypeData( mime, profile_imagepath)

            // Shows the same bitmap that was encoded as the preview, so what the user sees matches
            // what Next will send.
            fragmentView.findViewById<CircleImageView>(R.id.roundedimagBio).setImageBitmap(bitmap)
            AnalyticsUtils.logUpsertProfilePhoto(fragmentView.context, "profile photo created",userPrefsHelper.loginId)
        }
    }

}
