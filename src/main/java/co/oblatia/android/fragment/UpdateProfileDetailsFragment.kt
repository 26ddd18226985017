/*
 * Lets the user edit one part of their profile at a time: name, username, about text or website,
 * picked by the integer "viewtype" argument. onCreateView inflates the layout and subscribes to
 * network state and username-check results. onViewCreated then reads the arguments, shows the
 * matching section filled from the serialized profile, and attaches the Cancel/Save listeners and
 * a delayed username checker. Save checks the visible section and writes accepted values plus
 * viewType into SessionManagerHelper's userProfileTemp before popping the back stack. A username
 * is written only later, by the check-result observer, and only when Save started that check and
 * the name came back available.
 */
package co.oblatia.android.fragment

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import co.oblatia.android.R
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toEditable
import co.oblatia.android.helper.toast
import co.oblatia.android.model.UsernameValidation
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.CharacterTextCount
import co.oblatia.android.viewmodel.CommonProfileViewModel

import java.util.regex.Pattern

class UpdateProfileDetailsFragment : Fragment() {
    /**
     * Set by networkObserver on every change and read by the delayed username checker to choose
     * between sending a request and showing the no-internet toast.
     */
    var isConnected: Boolean = false
    /**
     * Assigned in onCreateView. Unlike the nullable view property, it can be used directly
     * wherever a non-null root or its context is needed.
     */
    lateinit var fragmentView: View
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    /**
     * Assigned only in onViewCreated from the "userdata" argument. setViewsVisibilities reads it
     * for view types 1, 2, 4 and 5, so that key must be present before the view is created.
     */
    lateinit var profileDataPref: profileDataPref
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Picks the section: 1 name, 2 username, 4 about, 5 website. Any other value, including the
     * default 0, shows no section, and Save then does nothing.
     */
    private  var viewType: Int=0
    /**
     * Tells a Save-triggered username check apart from a background typing check. Only a
     * successful check started by Save commits the name and closes the screen.
     */
    private var isFromSaveBtn = false

    companion object {
        @JvmStatic
        fun newInstance(): UpdateProfileDetailsFragment {
            // Made with an empty Bundle; onViewCreated looks in it for the "viewtype" and
            // "userdata" keys.
            val fragment = UpdateProfileDetailsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
         // attachToRoot is false because the fragment manager adds the returned view to the
         // container itself.
         fragmentView=inflater.inflate(R.layout.fragment_update_profile_details, container, false)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Scoped to this fragment, so checkUsernameResponse is shared only between this screen's
        // requests and its observer.
        commonProfileViewModel = ViewModelProvider(this).get(CommonProfileViewModel::class.java)

        // Observing with viewLifecycleOwner stops callbacks once the view is destroyed, so
        // observers that touch fragmentView never run against a dead layout.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)

        commonProfileViewModel.checkUserNameResponse.observe(
            viewLifecycleOwner,
            checkUsernameObserver
        )
        return fragmentView
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(arguments!=null){
            viewType= arguments?.getInt("viewtype")?:0
            // The cast throws if "userdata" is missing or holds a different type.
            profileDataPref=arguments?.getSerializable("userdata") as profileDataPref

        }
        // Runs here rather than in onCreateView because it looks up views through view, which is
        // null until onCreateView has returned. It also needs viewType and profileDataPref, which
        // are set just above.
        setViewsVisibilities()
        setOnClickListeners()
        // Called after setViewsVisibilities, so the prefilled username is set before the text
        // watcher exists and does not start a check by itself.
        checkUsernameState()

    }

    /**
     * Applies the three states of a username check to the field, the Save button and the status
     * views. On success it also commits the name when Save asked for the check.
     */
    private val checkUsernameObserver = Observer<IRNetworkResult> {
        if (it is IRNetworkResult.Requesting) {
            // The field and Save stay locked while a request is in flight, so the text cannot
            // change under a pending check.
            fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).isEnabled=false
            view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=false
            view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.next_btn_nonclickble));

        }
        else if (it is IRNetworkResult.Success) {
            var isAvailable:Boolean=false

            // The safe cast gives null when the body is missing or is not a UsernameValidation.
            val checkAvailable = it.response.body() as? UsernameValidation


            // A parsed body and HTTP 200 are both needed before availability is trusted. The
            // reference check !== null behaves like != null here.
            if (checkAvailable  !== null &&  it.response.code()==200) {
                if (checkAvailable.availability) {
                    isAvailable=true
                    fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).isEnabled=true
                    view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datafilledcolor));
                    view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=true
                    usernameAvailable()
                } else {
                    view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor));
                    view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=false
                    fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).isEnabled=true
                    usernameNotAvailable(resources.getString(R.string.uname_notavailable))
                }
                
            } else if (it.response.code()==400) {
                // A 400 response is shown with the special-character message, and Save is disabled
                // until the text changes.
                fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).isEnabled=true
                view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.datanotfilledcolor));
                view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=false
                usernameNotAvailable(resources.getString(R.string.uname_specialchar))
            }
            // Example: the user stops typing, the background check runs with isFromSaveBtn false
            // and only updates the indicators. After Save is tapped, the flag is true, so the same
            // success writes the handle and closes the screen.
            if (isFromSaveBtn && isAvailable) {
                // Reads the field again when the response arrives and stores the trimmed text.
                SessionManagerHelper.getInstance().userProfileTemp.userhandle=view?.findViewById<LinearLayout>(R.id.ll_updateUserName)?.findViewById<AppCompatEditText>(R.id.edituserName)?.editableText.toString().trim()
                SessionManagerHelper.getInstance().userProfileTemp.viewType=viewType
                activity?.supportFragmentManager?.popBackStack()
                // The toast text comes from the section title set in setViewsVisibilities, for
                // example "Username saved successfully".
                toast(fragmentView.context,"${fragmentView.findViewById<View>(R.id.updateData).findViewById<AppCompatTextView>(R.id.screenTagProfile).text} saved successfully")
            }
        }
        else if(it is IRNetworkResult.Failure){
            // On failure Save stays disabled and the field is unlocked again, but no status
            // message is shown.
            view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.next_btn_nonclickble));
            view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=false
            fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).isEnabled=true
        }
    }

    /**
     * When offline, it swaps the edit area for the no-network layout and hides the keyboard, so no
     * input can be typed into a hidden field.
     */
    private val networkObserver = Observer<Boolean> {
        isConnected = it
        if (it) {
            fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.GONE
            fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).visibility = View.VISIBLE

        } else {
            fragmentView.findViewById<View>(R.id.noNetworkLayout).visibility = View.VISIBLE
            fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).visibility = View.GONE
            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)
        }
    }

    /**
     * Marks the name as valid with a green tint, the available icon and message, and turns on
     * Save. RestrictedApi is suppressed because setSupportBackgroundTintList is marked as
     * restricted in the AppCompat library.
     */
    @SuppressLint("RestrictedApi")
    fun usernameAvailable() {
        val transGreen = ColorStateList.valueOf(ContextCompat.getColor(fragmentView.context, R.color.green_available));
        view?.findViewById<AppCompatEditText>(R.id.edituserName)?.setSupportBackgroundTintList(transGreen);
        view?.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)?.setImageResource(R.drawable.uname_available);
        view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.text = resources.getString(R.string.uname_available);
        view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.green_available));
        view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=true
    }

    @SuppressLint("RestrictedApi")
    fun usernameNotAvailable(unameStatus:String) {
        val transRed = ColorStateList.valueOf(ContextCompat.getColor(fragmentView.context, R.color.red_notavailable));
        view?.findViewById<AppCompatEditText>(R.id.edituserName)?.setSupportBackgroundTintList(transRed);
        view?.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)?.setImageResource(R.drawable.uname_notavailable);
        view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.visibility = View.VISIBLE
        view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.text = unameStatus;
        view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.red_notavailable));
        view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=false
    }
    /**
     * Shows only the section for viewType, fills it from profileDataPref and sets the title label.
     * The title doubles as the subject of the later "saved successfully" toasts, for example
     * "Website saved successfully".
     */
    private fun setViewsVisibilities() {
        when (viewType) {
            1 -> {
                view?.findViewById<LinearLayout>(R.id.ll_updateName)?.visibility = View.VISIBLE
                view?.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.screenTagProfile)?.text="Name"
                view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.firstName)?.setText(profileDataPref.firstname?.toEditable())
                view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.lastName)?.setText(profileDataPref.lastname?.toEditable())
            }

            2 -> {
                view?.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.screenTagProfile)?.text="Username"
                view?.findViewById<LinearLayout>(R.id.ll_updateUserName)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.ll_updateUserName)?.findViewById<AppCompatEditText>(R.id.edituserName)?.setText(profileDataPref.userhandle?.toEditable())
                // Save starts disabled for usernames; only an available result from the check
                // enables it again.
                view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled=false
                view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.next_btn_nonclickble));

            }

            4 -> {
                view?.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.screenTagProfile)?.text="About"
                view?.findViewById<LinearLayout>(R.id.ll_updateBio)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.ll_updateBio)?.findViewById<AppCompatEditText>(R.id.shortBio)?.setText(profileDataPref.description?.toEditable())
                // Starts the counter from the stored description, for example "Hello" shows "5 /
                // 50".
                view?.findViewById<LinearLayout>(R.id.ll_updateEditData)?.findViewById<LinearLayout>(R.id.ll_updateBio)?.findViewById<AppCompatTextView>(R.id.bioCounter)?.text= "${profileDataPref.description?.length} / 50"
                // Attaches a CharacterTextCount watcher built from the bio field, its counter and
                // the limits 0 and 50, so the counter keeps changing as the user types.
                view?.findViewById<LinearLayout>(R.id.ll_updateEditData)?.findViewById<LinearLayout>(R.id.ll_updateBio)?.findViewById<AppCompatEditText>(R.id.shortBio)?.addTextChangedListener(CharacterTextCount.characterTextChild(fragmentView.context,fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateBio).findViewById<AppCompatEditText>(R.id.shortBio),fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateBio).findViewById<AppCompatTextView>(R.id.bioCounter),0,50));

            }

            5 -> {
                view?.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.screenTagProfile)?.text="Website"
                view?.findViewById<LinearLayout>(R.id.ll_updateWebsite)?.visibility = View.VISIBLE
                view?.findViewById<LinearLayout>(R.id.ll_updateWebsite)?.findViewById<AppCompatEditText>(R.id.website)?.setText(profileDataPref.website?.toEditable())

            }
        }
    }

    /**
     * Both buttons are looked up inside the updateData header view.
     */
    fun setOnClickListeners()
    {
        fragmentView.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.edit_cancel)?.setOnClickListener(View.OnClickListener {
            // Cancel writes nothing to userProfileTemp, so all edits on this screen are dropped.
            activity?.supportFragmentManager?.popBackStack()
            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)
        })

        fragmentView.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setOnClickListener(View.OnClickListener {
            // The keyboard is hidden even when validation fails and the screen stays open.
            saveUpdatedProfileData()
            AppUtils.hideSoftKeyBoard(fragmentView.context, fragmentView)

        })
    }

    /**
     * Name, about and website are saved at once. Username only starts a server check, and
     * checkUsernameObserver finishes the save.
     */
    private fun saveUpdatedProfileData() {
        if (viewType == 1) {
            // Each error is set or cleared on its own, so both name fields can show errors at the
            // same time, and a corrected field loses its old error.
            view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.firstName)?.error = if (view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.firstName)?.editableText.toString().trim().isEmpty()) "Please Enter First Name" else null
            view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.lastName)?.error = if (view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.lastName)?.editableText.toString().trim().isEmpty()) "Please Enter Last Name" else null

            // Both names must be non-blank after trimming. For example, first "  " with last "Lee"
            // shows the first-name error and saves nothing. The values stored below are the
            // untrimmed text.
            if (view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.firstName)?.editableText.toString().trim().isNotEmpty() && view?.findViewById<LinearLayout>(R.id.ll_updateName)?.findViewById<AppCompatEditText>(R.id.lastName)?.editableText.toString().trim().isNotEmpty()) {
                    SessionManagerHelper.getInstance().userProfileTemp.firstname=fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateName).findViewById<AppCompatEditText>(R.id.firstName).text.toString()
                    SessionManagerHelper.getInstance().userProfileTemp.lastname=fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateName).findViewById<AppCompatEditText>(R.id.lastName).text.toString()
                    SessionManagerHelper.getInstance().userProfileTemp.viewType=viewType
                    toast(fragmentView.context,"${fragmentView.findViewById<View>(R.id.updateData).findViewById<AppCompatTextView>(R.id.screenTagProfile).text} saved successfully")
                activity?.supportFragmentManager?.popBackStack()
            }
        }
          if(viewType == 2) {
              // The empty test uses the raw text; the value sent for checking is trimmed.
              if(view?.findViewById<LinearLayout>(R.id.ll_updateUserName)?.findViewById<AppCompatEditText>(R.id.edituserName)?.editableText.toString().isNotEmpty()) {
                  commonProfileViewModel.checkUsernameValidity(
                      view?.findViewById<AppCompatEditText>(R.id.edituserName)?.text.toString()
                          .trim()
                  )
                  // checkUsernameObserver reads this flag when the result arrives, to decide
                  // whether the checked name is committed.
                  isFromSaveBtn = true
              }
              else{
                  view?.findViewById<LinearLayout>(R.id.ll_updateUserName)?.findViewById<AppCompatEditText>(R.id.edituserName)?.error = "Please Enter Username"
              }

        }
          // The about text has no validation, so an empty bio is stored as an empty string.
          if(viewType == 4) {
              SessionManagerHelper.getInstance().userProfileTemp.description = view?.findViewById<LinearLayout>(R.id.ll_updateBio)?.findViewById<AppCompatEditText>(R.id.shortBio)?.editableText.toString().trim()
              SessionManagerHelper.getInstance().userProfileTemp.viewType=viewType
              activity?.supportFragmentManager?.popBackStack()
              toast(
                  fragmentView.context,
                  "${
                      fragmentView.findViewById<View>(R.id.updateData).findViewById<AppCompatTextView>(
                          R.id.screenTagProfile
                      ).text
                  } saved successfully"
              )
          }

          // A non-empty website must pass AppUtils.isWebsiteValid. An empty field is accepted in
          // the else branch and stored as an empty string.
          if(viewType == 5) {
              if(fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateWebsite).findViewById<AppCompatEditText>(R.id.website).editableText.toString().isNotEmpty()) {
                  if(AppUtils.isWebsiteValid(fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateWebsite).findViewById<AppCompatEditText>(R.id.website).editableText.toString())) {
                      SessionManagerHelper.getInstance().userProfileTemp.website= fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateWebsite).findViewById<AppCompatEditText>(R.id.website).editableText.toString().trim()
                      SessionManagerHelper.getInstance().userProfileTemp.viewType=viewType
                      toast(
                          fragmentView.context,
                          "${
                              fragmentView.findViewById<View>(R.id.updateData)
                                  .findViewById<AppCompatTextView>(R.id.screenTagProfile).text
                          } saved successfully"
                      )
                      activity?.supportFragmentManager?.popBackStack()

                  }else {

                      // An invalid website keeps the screen open with the error shown, and
                      // userProfileTemp is left unchanged.
                      fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateWebsite).findViewById<AppCompatEditText>(R.id.website).error ="Please Enter Valid Website"
                  }
              }
              else{
                  // An empty field is saved as is, so the website is cleared.
                  SessionManagerHelper.getInstance().userProfileTemp.website= fragmentView.findViewById<LinearLayout>(R.id.ll_updateEditData).findViewById<LinearLayout>(R.id.ll_updateWebsite).findViewById<AppCompatEditText>(R.id.website).editableText.toString().trim()
                  SessionManagerHelper.getInstance().userProfileTemp.viewType=viewType
                  toast(
                      fragmentView.context,
                      "${
                          fragmentView.findViewById<View>(R.id.updateData).findViewById<AppCompatTextView>(
                              R.id.screenTagProfile
                          ).text
                      } saved successfully"
                  )
                  activity?.supportFragmentManager?.popBackStack()
              }

          }
    }
    // Checks the username once typing has paused for the delay.
    private fun checkUsernameState() {
        // The time of the last non-empty edit. The watcher below changes this local, and the
        // delayed runnable reads it.
        var lastTextEdit: Long = 0
        // The no-argument Handler uses the current thread's Looper, the main thread here, so the
        // runnable may touch views directly.
        val handler = Handler()
        val inputFinishChecker = Runnable {
            // The runnable runs 1000 ms after the last non-empty edit, so this passes in normal
            // use. For example, an edit at t=0 runs the check at t=1000, and 1000 > 0 + 500.
            if (System.currentTimeMillis() > lastTextEdit + 1000 - 500) {
                if (isConnected) {
                    // Resets the flag so that this background check's success cannot commit the
                    // name or close the screen.
                    isFromSaveBtn = false
                    // Needs at least three characters that start and end with a letter or digit,
                    // with letters, digits, dots or underscores between them. "a.b" matches, while
                    // "ab" and "_abc" do not.
                    val pattern: Pattern = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._]+[A-Za-z0-9]\$")
                    if (view?.findViewById<AppCompatEditText>(R.id.edituserName) != null) {
                        // The trimmed text passes through AppUtils.isNull before matching. Only
                        // text that matches is sent to the server.
                        if (pattern.matcher(AppUtils.isNull(view?.findViewById<AppCompatEditText>(R.id.edituserName)?.text.toString().trim())).matches()) {
                            commonProfileViewModel.checkUsernameValidity(
                                view?.findViewById<AppCompatEditText>(R.id.edituserName)?.text.toString().trim()
                            )
                        } else {
                            // Text that fails the pattern is marked invalid locally with the
                            // special-character message, without any network request.
                            view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(
                                ContextCompat.getColor(
                                    fragmentView.context,
                                    R.color.datanotfilledcolor
                                )
                            );
                            view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled =
                                false
                            fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).isEnabled =
                                true
                            usernameNotAvailable(resources.getString(R.string.uname_specialchar))
                        }
                    }
                } else {
                    // getContext() may be null if the fragment has been detached when the runnable
                    // fires, so the toast is skipped then.
                    getContext()?.let {
                        toast(
                            it,
                            resources.getString(R.string.no_internet_taost_message)
                        )
                    }
                }
            }
        }
        // Every non-empty change hides the old result and restarts the delayed check. Clearing the
        // field turns Save off and starts no check.
        fragmentView.findViewById<AppCompatEditText>(R.id.edituserName).addTextChangedListener(object : android.text.TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Non-empty text sets a neutral tint and hides the status and icon, so an old
                // result is not shown for text that has since changed.
                if (s.isNotEmpty()) {
                    lastTextEdit = System.currentTimeMillis()
                    // Each edit schedules the runnable 1000 ms ahead. onTextChanged has already
                    // removed the previous one, so only the last edit's check runs.
                    handler.postDelayed(inputFinishChecker, 1000)
                    val transTranstarantWhite = ColorStateList.valueOf(
                        ContextCompat.getColor(fragmentView.context, R.color.next_btn_nonclickble)
                    );
                    view?.findViewById<AppCompatEditText?>(R.id.edituserName)
                        ?.setSupportBackgroundTintList(transTranstarantWhite);
                    view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.visibility =
                        View.GONE
                    view?.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)?.visibility = View.GONE
                } else {
                    // An empty field gets no check. Save is disabled and greyed, and the field
                    // goes back to the neutral tint.
                    view?.findViewById<AppCompatTextView>(R.id.uname_checkingstatus)?.visibility =
                        View.GONE
                    view?.findViewById<AppCompatImageView>(R.id.btn_OK_Clear)?.visibility = View.GONE
                    view?.findViewById<View>(R.id.updateData)?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.isEnabled = false
                    val transTranstarantWhite = ColorStateList.valueOf(
                        ContextCompat.getColor(fragmentView.context, R.color.next_btn_nonclickble)
                    );
                    view?.findViewById<AppCompatEditText?>(R.id.edituserName)?.setSupportBackgroundTintList(transTranstarantWhite);
                    view?.findViewById<AppCompatTextView>(R.id.btn_editSave)?.setTextColor(ContextCompat.getColor(fragmentView.context, R.color.next_btn_nonclickble));
                }
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // onTextChanged runs before afterTextChanged for each edit. Removing the pending
                // runnable here, then posting it again there, leaves at most one check waiting.
                handler.removeCallbacks(inputFinishChecker)
            }

        })
    }
}
