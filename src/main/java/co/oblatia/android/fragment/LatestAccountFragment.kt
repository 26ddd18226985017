/*
 * Chooses what fills the flFragment container from whether a stored account email exists: the
 * profile screen when one does, the account-creation screen otherwise. onCreateView sets up prefs,
 * two view models and billing state, then makes the first choice. A shared session flag can re-run
 * that choice later. When the fragment is shown again after being hidden, it logs screen-view
 * analytics, fetches popular-category covers if none are cached, and handles a pending login from
 * card creation. For logged-in users with a positive Android expiration, it starts a purchase
 * restore and passes the purchase stored under key 3 to subscription validation.
 */
package co.oblatia.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.viewmodel.AccountFragViewModel
import co.oblatia.android.viewmodel.LibraryFragViewModel
import com.android.billingclient.api.Purchase
import java.util.Calendar
import java.util.HashMap

/**
 * A simple [Fragment] subclass.
 * Use the [LatestAccountFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LatestAccountFragment : Fragment() {

    /**
     * Set in onCreateView; onHiddenChanged and setDestinationHostFragment read its context, so
     * both need onCreateView to have run first.
     */
    private lateinit var fragmentView: View
    private lateinit var viewModel: AccountFragViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Read from the arguments and passed on to the creation screen in the logged-out branch.
     */
    var isLoginFromAccountActivity: Boolean = false
    /**
     * Recomputed on each setDestinationHostFragment call from whether the stored account email is
     * non-empty.
     */
    private var isUserLoggedIn = false
    lateinit var accountCreationFragment: AccountCreationFragment
    private var isSubscribedUser: Boolean = false
    private lateinit var libraryViewModel: LibraryFragViewModel

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment LatestAccountFragment.
         */
        @JvmStatic
        fun newInstance(): LatestAccountFragment {
            // An empty Bundle makes arguments non-null, so onCreateView reads the flag; getBoolean
            // on a missing key returns false.
            val fragment = LatestAccountFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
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
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_latest_account, container, false)

        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentView.context)
        viewModel = ViewModelProvider(this).get(AccountFragViewModel::class.java)
        libraryViewModel = ViewModelProvider(this).get(LibraryFragViewModel::class.java)
        isSubscribedUser = IRBillingManager.getInstance(fragmentView.context).isSubscribedUser
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed.
        SessionManagerHelper.getInstance().updateUserStats.observe(viewLifecycleOwner, updateUserStatsObserver)

        if (arguments != null) {
            isLoginFromAccountActivity = arguments?.getBoolean("isLoginFromAccountActivity") ?: false
        }

        setDestinationHostFragment()

        return fragmentView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Publishes this fragment's visibility to the shared session helper.
        SessionManagerHelper.getInstance().isParentFragmentVisible.value = !hidden

        if (!hidden) {
            AnalyticsUtils.logAccountScreenViewEvent(fragmentView.context, "Account Screen Opened", Calendar.getInstance().time)

            val event = AnalyticsEvent()
            event.eventName = AnalyticsDispatcher.SCREEN_VIEW
            event.addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Account Fragment")
            event.addEventProperty(AnalyticsDispatcher.SCREEN_CLASS, javaClass.simpleName)
            AnalyticsUtils.logFragmentEvents(fragmentView.context, event)

            val covers: ArrayList<String>? = SessionManagerHelper.getInstance().top3PopularCategoryBookCovers.value
            // Covers are requested only when the cached list is null or empty, so later showings
            // reuse the earlier result.
            if (covers.isNullOrEmpty()) {
                viewModel.getPopularCategoryTop3Images()
            }
        }

        // If an email now exists after a card-creation login, the profile replaces the container
        // and the whole back stack is popped. The flag is cleared either way, so this runs once
        // per login.
        if (!hidden && SessionManagerHelper.getInstance().isLoginFromCardCreation) {
            if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                activity?.supportFragmentManager?.beginTransaction()
                    ?.replace(R.id.flFragment, CommonProfileFragment(), null)
                    ?.commit()

                activity?.supportFragmentManager?.popBackStack(null, POP_BACK_STACK_INCLUSIVE)
            }
            SessionManagerHelper.getInstance().isLoginFromCardCreation = false
        } else if(!hidden){
            if (userPrefsHelper.emailFromAccount.isEmpty())
                setDestinationHostFragment()
        }
    }

    fun setDestinationHostFragment() {
        isUserLoggedIn = userPrefsHelper.emailFromAccount.isNotEmpty()
        if (isUserLoggedIn) {
            val userAccount = userPrefsHelper.userAccount
            // A null account or an expiration of 0 or less skips the restore; for example,
            // expirationAndroid 0L gives 0L > 0L, which is false.
            if ((userAccount?.expirationAndroid ?: 0L) > 0L) {
                // The same observer instance is registered on each call, and LiveData does not add
                // it twice for the same owner.
                IRBillingManager.getInstance(fragmentView.context).purchaseRestoreLiveData.observe(viewLifecycleOwner, purchaseRestoreLiveDataObserver)
                // 3 is the request key for subscription validation
                IRBillingManager.getInstance(fragmentView.context).getPurchaseForRestoreAnyThread(3)
            }
        }

        // The logged-in branch replaces flFragment with the profile screen, while the logged-out branch
        // replaces the container with the creation screen.
        if (isUserLoggedIn) {
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.flFragment, CommonProfileFragment(), null)
                ?.commit()
        } else {
            // A new creation fragment is built on each call so it carries the current
            // isLoginFromAccountActivity value.
            accountCreationFragment = AccountCreationFragment.newInstance()
            val bundle = Bundle()
            bundle.putBoolean("isLoginFromAccountActivity", isLoginFromAccountActivity)
            accountCreationFragment.setArguments(bundle)
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.flFragment, accountCreationFragment, null)
                ?.commit()
        }
    }

    private val purchaseRestoreLiveDataObserver = Observer<HashMap<Int, Purchase?>> { purchaseHashMapHashMap: HashMap<Int, Purchase?> ->
        if (purchaseHashMapHashMap.containsKey(3)) {
            // If key 3 is present but its purchase is null, the observer returns without
            // validating.
            val purchase = purchaseHashMapHashMap[3] ?: return@Observer
            viewModel.checkPlaystoreSubscriptionValidation(purchase)
        }
    }

    /**
     * A false value is ignored; only true re-runs the screen choice.
     */
    private val updateUserStatsObserver = Observer<Boolean> { aBoolean: Boolean ->
        if (aBoolean) {
            setDestinationHostFragment()
        }
    }
}
