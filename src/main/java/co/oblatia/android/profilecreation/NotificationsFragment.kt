/*
 * Shows the user's notifications as a paged list. Pages of ten come through
 * CommonProfileViewModel, and each request state is rendered from its userNotificationResponse
 * LiveData. Shared LiveData from SessionManagerHelper drive reloads: a connectivity change resets
 * the list and fetches the first page, while trigger events only set a pending flag that a later
 * tab-change event turns into a reload. offSetLimit, hasNextSetOfData and isLoadingMoreItems are
 * state shared by the reset paths, the response observer and the scroll listener, which asks for
 * further pages. Notifications created by the signed-in user's own actions are dropped before they
 * reach the adapter.
 */
package co.oblatia.android.profilecreation

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.CommentsActivity
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.itemdecorator.DiscoverCategoriesDecoration
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.NotificationAdapter
import co.oblatia.android.profilecreation.models.Notification
import co.oblatia.android.profilecreation.models.NotificationResponseModel
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CommonProfileViewModel

/**
 * Also serves as the adapter's click callback, so taps on a row come back to onProfileNameClicked
 * and onCardClicked.
 */
class NotificationsFragment : Fragment(), NotificationAdapter.setClickListeners {

    private lateinit var fragmentView: View
    private lateinit var notificationAdapter: NotificationAdapter
    lateinit var commonProfileViewModel: CommonProfileViewModel
    /**
     * Offset of the next page to request. It starts at 0, is reset to 0 on every reload, and is
     * raised by nextOffSetLimit after each page that had items, even when filtering left none of
     * them.
     */
    var offSetLimit = 0
    /**
     * Cleared when a page comes back null or empty and set again only by a reload, so the scroll
     * listener stops asking once the server has no more rows.
     */
    var hasNextSetOfData = true
    /**
     * Cap used by the scroll listener: no request is made once the adapter holds more than 100
     * items or offSetLimit passes 101.
     */
    val setOfDataLimit = 100
    /**
     * Passed as the second argument to getUserNotifications and added to offSetLimit per page, so
     * offsets move in steps of ten.
     */
    var nextOffSetLimit = 10
    /**
     * Set just before a scroll request and cleared by Success or Failure, which keeps repeated
     * scroll events from firing duplicate requests.
     */
    var isLoadingMoreItems = false
    /**
     * Pending-reload flag, set by notificationTriggerObserver and consumed by the tab-change
     * observer.
     */
    private var hasNewNotification = false
    /**
     * Set true on observer-driven reloads and false on offline and scroll-driven loads.
     */
    var isFromObserver = false
    var isConnected = false



    companion object {
        @JvmStatic
        fun newInstance(): NotificationsFragment {
            val fragment = NotificationsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        fragmentView = inflater.inflate(R.layout.fragment_notifications, container, false)
        commonProfileViewModel = ViewModelProvider(this)[CommonProfileViewModel::class.java]
        // All observers are bound to viewLifecycleOwner, so they detach with the view. LiveData
        // delivers only once the view lifecycle is started, which is after onViewCreated has
        // created the notificationAdapter these callbacks use. isParentFragmentVisible below
        // shares notificationTriggerObserver, so a true visibility value also only marks a pending
        // reload.
        commonProfileViewModel.userNotificationResponse.observe(
            viewLifecycleOwner,
            notificationObserver
        )

        //get network info
        SessionManagerHelper.getInstance().networkLiveData.observe(viewLifecycleOwner, networkObserver)

        //get update notifications flag
        SessionManagerHelper.getInstance().notificationTriggerResponse.observe(viewLifecycleOwner,notificationTriggerObserver)

        //get update notifications flag while onTabChanged
        SessionManagerHelper.getInstance().notificationTriggerResponseOnTabChanged.observe(viewLifecycleOwner,notificationTriggerObserverOnTabChanged)

        //get parent fragment changed info
        SessionManagerHelper.getInstance().isParentFragmentVisible.observe(viewLifecycleOwner, notificationTriggerObserver)

        return fragmentView
    }

    //observer for manual updating notifications list while visibility changed
    private val notificationTriggerObserverOnTabChanged = Observer<Boolean>
    { toRefresh: Boolean ->
        if (toRefresh){
            // Reloads only if a trigger arrived since the last reload; without one, switching tabs
            // keeps the current list and paging position.
            if (hasNewNotification){
                // Reset sequence shared with networkObserver. It clears the flag, empties the
                // adapter, returns to offset 0 and re-enables paging before asking for the first
                // page, so the response is handled as a fresh first page.
                hasNewNotification = false
                isFromObserver = true
                notificationAdapter.updateDataClear()
                offSetLimit = 0
                hasNextSetOfData = true
                commonProfileViewModel.getUserNotifications(
                    offSetLimit,
                    nextOffSetLimit
                )
            }

        }
    }

    //Observer for updating notifications flag
    private val notificationTriggerObserver = Observer<Boolean>
    { toRefresh: Boolean ->
        if (toRefresh) hasNewNotification = true

    }

    //get network info
    val networkObserver = Observer<Boolean>
    {
        // Each true value, including a stored value delivered when the observer attaches, restarts
        // the list from offset 0.
        isConnected = it
        if (isConnected) {
            //call api to get notifications
            isFromObserver = true
            notificationAdapter.updateDataClear()
            offSetLimit = 0
            hasNextSetOfData = true
            commonProfileViewModel.getUserNotifications(
                offSetLimit,
                nextOffSetLimit
            )
        } else {
            //show error page
            isFromObserver = false
            // Offline: hides the list and shows the noNotificationsFound view, the same view
            // Failure uses; paging state is left as it was.
            requireView().findViewById<RecyclerView>(R.id.rl_notifications).visibility =
                View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.noNotificationsFound).visibility =
                View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.noInAppNotifications).visibility =
                View.GONE
        }
    }


    private val notificationObserver = Observer<IRNetworkResult>
    {
        // Renders the three request states. offSetLimit tells a first-page load (0) apart from a
        // later page, since it is only raised after a successful page.
        when (it) {

            is IRNetworkResult.Requesting -> {

                // First page: hides the list and both empty-state views, and shows the loading
                // view with its text message instead of its image.
                if (offSetLimit == 0) {
                    requireView().findViewById<RecyclerView>(R.id.rl_notifications).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.noNotificationsFound).visibility =
                        View.GONE
                    requireView().findViewById<AppCompatTextView>(R.id.noInAppNotifications).visibility =
                        View.GONE
                    requireView().findViewById<View>(R.id.notificationsLoadingView).visibility =
                        View.VISIBLE
                    requireView().findViewById<View>(R.id.notificationsLoadingView)
                        .findViewById<IRAppImageView>(R.id.loaderImage).visibility = View.GONE
                    requireView().findViewById<View>(R.id.notificationsLoadingView)
                        .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                        View.VISIBLE

                } else {

                    // Later pages keep the current rows visible and only turn on the loading view
                    // with its text message.
                    if (offSetLimit > 0) {
                        requireView().findViewById<View>(R.id.notificationsLoadingView).visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.notificationsLoadingView)
                            .findViewById<IRAppImageView>(R.id.loaderImage).visibility =
                            View.GONE
                        requireView().findViewById<View>(R.id.notificationsLoadingView)
                            .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                            View.VISIBLE
                    }
                }
            }

            is IRNetworkResult.Success -> {
                // Unblocks the scroll listener for the next page.
                isLoadingMoreItems = false

                requireView().findViewById<View>(R.id.notificationsLoadingView).visibility =
                    View.GONE

                // Only HTTP 200 is handled; any other code leaves the loader hidden and the rest
                // of the screen and paging state unchanged.
                if (it.response.code() == 200) {

                    // A body of another type becomes null here and is handled like an empty page.
                    val notificationResponseModel = it.response.body() as? NotificationResponseModel

                    if (notificationResponseModel != null && notificationResponseModel.notifications.isNotEmpty()) {

                        //filter out notifications caused by the logged-in user's own actions
                        val notificationsList = ArrayList<Notification>()
                        for (notification in notificationResponseModel.notifications) {
                            if (!isUserCreatedCardLikeNotification(notification)) {
                                notificationsList.add(notification)
                            }
                        }

                        // The page had items, but every one was the user's own. In that case the
                        // offset still advances past the page.
                        if (notificationsList.isNotEmpty()) {

                            requireView().findViewById<RecyclerView>(R.id.rl_notifications).visibility =
                                View.VISIBLE
                            notificationAdapter.updateData(notificationsList)
                            // Example: the first page arrives at offset 0, its rows are appended
                            // and the offset becomes 10 for the next scroll request.
                            offSetLimit += nextOffSetLimit

                            if (offSetLimit > 100) {
                                requireView().findViewById<View>(R.id.notificationsLoadingView).visibility =
                                    View.GONE
                            }
                        } else {
                            Log.v(Companion.javaClass.name, " TEMP LIST ")
                            // Advancing here makes the next scroll ask for the following page
                            // instead of repeating this one; only the empty-state views change,
                            // and list visibility is left alone.
                            offSetLimit += nextOffSetLimit
                            requireView().findViewById<AppCompatTextView>(R.id.noNotificationsFound).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.noInAppNotifications).visibility =
                                View.VISIBLE
                        }

                    } else {
                        // A null or empty page ends scroll paging until a tab-change refresh
                        // or a reconnect resets this flag.
                        hasNextSetOfData = false

                        // Only an empty first page shows the empty-state view; an empty later page
                        // just stops paging and keeps the rows already shown.
                        if (offSetLimit == 0) {
                            requireView().findViewById<RecyclerView>(R.id.rl_notifications).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.noNotificationsFound).visibility =
                                View.GONE
                            requireView().findViewById<AppCompatTextView>(R.id.noInAppNotifications).visibility =
                                View.VISIBLE
                        }
                    }
                }
            }

            is IRNetworkResult.Failure -> {
                // Hides the list and shows noNotificationsFound. Paging flags stay as they are, so
                // a later scroll can retry the same offset.
                isLoadingMoreItems = false
                requireView().findViewById<RecyclerView>(R.id.rl_notifications).visibility =
                    View.GONE
                requireView().findViewById<AppCompatTextView>(R.id.noNotificationsFound).visibility =
                    View.VISIBLE
                requireView().findViewById<AppCompatTextView>(R.id.noInAppNotifications).visibility =
                    View.GONE
                requireView().findViewById<View>(R.id.notificationsLoadingView).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Returns true for LIKE, COMMENT_LIKE and COMMENT_NEW notifications whose actor id equals the
     * stored loginId, checked only when the stored account email is non-empty. LIKE compares
     * meta.liked_by, and the two comment types compare meta.commented_by. Example: a LIKE whose
     * liked_by equals loginId returns true and is dropped from the page; the same like from
     * another user returns false. Any other type returns false.
     */
    private fun isUserCreatedCardLikeNotification(notification: Notification): Boolean {

        if (notification.notification_type == "LIKE" && UserAccountPrefsHelper.getInstance(
                fragmentView.context
            ).emailFromAccount.isNotEmpty()
        ) {
            if (notification.meta.liked_by != null && notification.meta.liked_by == UserAccountPrefsHelper.getInstance(
                    fragmentView.context
                ).loginId
            ) {
                return true
            }
        }

        if (notification.notification_type == "COMMENT_LIKE" && UserAccountPrefsHelper.getInstance(
                fragmentView.context
            ).emailFromAccount.isNotEmpty()
        ) {
            if (notification.meta.commented_by != null && notification.meta.commented_by == UserAccountPrefsHelper.getInstance(
                    fragmentView.context
                ).loginId
            ) {
                return true
            }
        }

        if (notification.notification_type == "COMMENT_NEW" && UserAccountPrefsHelper.getInstance(
                fragmentView.context
            ).emailFromAccount.isNotEmpty()
        ) {
            if (notification.meta.commented_by != null && notification.meta.commented_by == UserAccountPrefsHelper.getInstance(
                    fragmentView.context
                ).loginId
            ) {
                return true
            }
        }

        return false
    }


    /**
     * Attaches an adapter over an initially empty list, plus a list_divider decoration. The layout
     * manager set here is later replaced by setOnScrollRecycler.
     */
    private fun setUpNotificationAdapter() {
        val notificationList = ArrayList<Notification>()
        notificationAdapter = NotificationAdapter(notificationList, this)
        requireView().findViewById<RecyclerView>(R.id.rl_notifications).apply {
            adapter = notificationAdapter
            this.layoutManager = LinearLayoutManager(fragmentView.context)
        }

        // getDrawable can return null, in which case no divider is added.
        ContextCompat.getDrawable(fragmentView.context, R.drawable.list_divider)?.let { divider ->
            requireView().findViewById<RecyclerView>(R.id.rl_notifications).addItemDecoration(
                DiscoverCategoriesDecoration(divider, 0)
            )
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setOnScrollRecycler must run after the adapter setup, because it installs
        // the layout manager whose positions the scroll listener reads. Running it first would let
        // the adapter setup replace that manager.
        setUpNotificationAdapter()
        setOnScrollRecycler()
    }


    /**
     * Opens the third-party profile screen, passing the notification and its type as extras. Does
     * nothing when the fragment is detached and context is null.
     */
    override fun onProfileNameClicked(notification: Notification, notificationType: String) {
        context?.let {
            val intent = Intent(it, ThirdPartyProfileActivity::class.java)
            intent.putExtra("NotificationData", notification)
            intent.putExtra("NotificationType", notificationType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.startActivity(intent, null)
        }
    }

    override fun onCardClicked(notification: Notification, isCard: Boolean) {
        if (isCard) {
            // isCard true opens the card screen through the view's context, with the notification
            // as an extra.
            val intent = Intent(fragmentView.context, NotificationCardActivity::class.java)
            intent.putExtra("NotificationData", notification)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            fragmentView.context.startActivity(intent, null)
        } else {
            // Otherwise opens the comments screen for meta.card_id, sent as a string, and marks it
            // as opened from a notification.
            context?.let {
                val intent = Intent(it, CommentsActivity::class.java)
                Log.v(
                    IRBillingManager.Companion.javaClass.name,
                    " NOTIFICATION " + notification.meta.card_id
                )
                intent.putExtra("last_viewed_card_id", notification.meta.card_id.toString())
                intent.putExtra(AppConstants.INTENT_EXTRA_IS_FROM_NOTIFICATION, true)
                // Assigning flags replaces any flags set earlier, so NEW_TASK has to be added
                // after this line. With CLEAR_TOP and SINGLE_TOP, an existing CommentsActivity in
                // the task receives the intent instead of a new copy being stacked.
                intent.flags =
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.startActivity(intent, null)
            }
        }
    }

    /**
     * Installs its own LinearLayoutManager so the listener below reads positions from the same
     * instance the RecyclerView uses.
     */
    fun setOnScrollRecycler() {
        // layout manager whose positions drive the paging below
        val manager = LinearLayoutManager(fragmentView.context)
        fragmentView.findViewById<RecyclerView>(R.id.rl_notifications).layoutManager = manager

        // load the next page once the end of the list is reached
        fragmentView.findViewById<RecyclerView>(R.id.rl_notifications).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            // Runs on scroll state changes (drag, settle, idle), not on every scrolled pixel, so a
            // request is considered only when a scroll starts, settles or stops.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // get the child count, item count and visible items from our linear layout manager
                val visibleItemCount = manager.childCount
                val totalItemCount = manager.itemCount
                val firstVisibleItemPosition: Int = manager.findFirstVisibleItemPosition()
                // Skipped while a page request is in flight, or after the server returned an empty
                // page.
                if (!isLoadingMoreItems && hasNextSetOfData) {

                    // Fires only when the last adapter row is fully on screen. Example: with ten
                    // rows and rows 4 to 9 visible, 6 + 4 = 10 >= 10, so the page at offset 10 is
                    // requested.
                    if (manager.findLastCompletelyVisibleItemPosition() == totalItemCount - 1) {

                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0 &&
                            totalItemCount <= setOfDataLimit
                        ) {
                            isLoadingMoreItems = false
                            // With steps of ten, offsets up to 100 pass this check and 110 does
                            // not. Together with the 100-item cap, this bounds how far scrolling
                            // can page.
                            if (offSetLimit < setOfDataLimit + 1) {
                                // Set before the call, so later state changes are ignored until
                                // the response arrives.
                                isLoadingMoreItems = true
                                commonProfileViewModel.getUserNotifications(
                                    offSetLimit,
                                    nextOffSetLimit
                                )
                                isFromObserver = false
                            }


                        }
                    }
                }
            }
        })
    }


}
