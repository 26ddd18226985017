/*
 * Collects a first and last name during sign-up and moves to the bio step once both are filled in.
 * onCreateView inflates the layout, gets the prefs helper, starts watching the shared network
 * LiveData and wires the Next button. The click handler trims both fields, then either packs them
 * into a UserProfile, navigates with it and logs an analytics event, or marks the empty fields
 * with errors. Each offline report from the network LiveData shows a toast.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.toast
import co.oblatia.android.model.UserProfile

/**
 * A simple [Fragment] subclass.
 * Use the [AddingNamesFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddingNamesFragment : Fragment() {
    /**
     * Holds the latest value from the shared network LiveData and stays false until the first
     * emission arrives.
     */
    var isConnected: Boolean = false
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Runs on each network emission while the view is active. It reads fragmentView, so
     * onCreateView assigns that field before it registers this observer.
     */
    private val networkObserver =
        Observer { t: Boolean ->
            isConnected = t
            if (!isConnected) {
                fragmentView.context.toast(
                    resources.getString(R.string.no_internet_taost_message)
                )
            }
        }
    private lateinit var fragmentView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_adding_names, container, false)

        // Observe internet connectivity
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        // Tied to the view lifecycle, so the observer is removed when the view is destroyed and
        // registered again on the next onCreateView.
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)

        setOnClickListeners()
        return fragmentView
    }

    private fun setOnClickListeners() {
        fragmentView.findViewById<AppCompatButton>(R.id.nxtBtnNames).setOnClickListener {
            val firstName =
                view?.findViewById<AppCompatEditText>(R.id.firstNameEditText)!!.editableText.toString()
                    .trim()
            val lastName =
                view?.findViewById<AppCompatEditText>(R.id.lastNameEditText)!!.editableText.toString()
                    .trim()
            // Both names are checked after trimming. For example, a first name of two spaces
            // becomes empty, so the else branch flags the first field even though something was
            // typed.
            if (firstName.isNotEmpty() && lastName.isNotEmpty()) {
                val userProfile = UserProfile(
                    firstname = firstName,
                    lastname = lastName
                )
                val bundle = Bundle()
                // putSerializable only accepts a Serializable, so UserProfile has to stay
                // serializable for it to be passed under the userdata key.
                bundle.putSerializable("userdata", userProfile)
                NavHostFragment.findNavController(this).navigate(
                    R.id.action_addingNamesFragment_to_userBioFragment,
                    bundle
                )
                // Logged after navigation is requested. It uses the signup login id and the two
                // names joined with nothing between them, so Ann and Lee give AnnLee.
                AnalyticsUtils.logUpsertFullName(
                    fragmentView.context,
                    "full name created",
                    userPrefsHelper.loginIdSignUp,
                    "$firstName$lastName"
                )
            } else {
                checkInputLayoutErrors(firstName, lastName)
            }

        }
    }

    /**
     * Sets or clears each field's error on its own, so a field filled in since the last failed
     * attempt loses its old message while the still-empty one keeps it.
     */
    private fun checkInputLayoutErrors(
        firstName: String,
        lastName: String
    ) {
        view?.findViewById<AppCompatEditText>(R.id.firstNameEditText)!!.error =
            if (firstName.isEmpty()) "Please enter first name" else null
        view?.findViewById<AppCompatEditText>(R.id.lastNameEditText)!!.error =
            if (lastName.isEmpty()) "Please enter last name" else null
    }

    companion object {
        /**
         * Factory method for this fragment; the parameters are not used.
         *
         * @return A new instance of fragment AddingNamesFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AddingNamesFragment()
    }
}
