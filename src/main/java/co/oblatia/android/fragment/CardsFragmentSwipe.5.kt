package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.glide.GlideApp
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.SaveLikesModel
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import de.hdodenhof.circleimageview.CircleImageView

class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged {
    lateinit var fragmentRootView: View

    private var doWeNeedToForceRefreshUI = false
    private var offsetLimit: Int = 0

    private lateinit var appliedFilterIds: String
    private var countTimer: CountDownTimer? = null
    private var isCounterRunning: Boolean = false
    private lateinit var animator: TimeAnimator
    private lateinit var cardActionLikeList: MutableList<CardsItem>
    private lateinit var cardActionUnLikeList: MutableList<CardsItem>

    private var isConnected: Boolean = false
    lateinit var cardsViewModel: CardsViewModel
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var followingUniversalLoading: Boolean = false
    private var shouldForceFollowingEndPoint: Boolean = false
    private lateinit var intentSource: String
    private lateinit var currentSelectedToggleRecommendation: String
    lateinit var profileDataPref : profileDataPref

    private val cardListMetrics: MutableList<CardMetrics> = mutableListOf()

    companion object {
        fun newInstance(): CardsFragmentSwipe {
            val args = Bundle()
            val fragment = CardsFragmentSwipe()
            fragment.arguments = args
            return fragment
        }

        // Reloads the profile data of a logged-in user when the user stats are flagged for update
        private fun onUserStatsUpdated(
            fragment: CardsFragmentSwipe,
            it: Boolean
        ) {
            // Acts only when the flag is true, the device is connected and the fragment is
            // visible. The profile is then fetched only for a logged-in user, meaning a non-empty
            // account email.
            if (it && fragment.isConnected() && fragment.isVisible) {
                val userPreferenceHelper =
                    UserAccountPrefsHelper.getInstance(fragment.fragmentRootView.context)
                if (userPreferenceHelper.emailFromAccount.isNotEmpty()) {
                    fragment.commonProfileViewModel.getUserProfileData()
                }
            }

        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {

            AnalyticsUtils.logScreenViewEvent(fragmentRootView.context, "Standalone Card Screen Opened")

            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                val event = AnalyticsEvent()
                event.eventName = AnalyticsDispatcher.SCREEN_VIEW
                event.addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Card Standalone")
                event.addEventProperty(
                    AnalyticsDispatcher.SCREEN_CLASS, CardsFragmentSwipe::class.java.simpleName
                )

                AnalyticsUtils.logFragmentEvents(fragmentRootView.context, event)

                if (shouldForceFollowingEndPoint) {
                    if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                        // Cached user stats let the following filter be applied at once. Otherwise
                        // the profile is fetched when online. When offline nothing happens, and
                        // the flag stays set so the next show tries again.
                        if (userPrefsHelper.userStatsDataInPref != null) {
                            followingUniversalLoading = false
                            isUserFollowingAndFilterApplied()
                        } else if (isConnected) {
                            commonProfileViewModel.getUserProfileData()
                        }
                    } else {
                        // A logged-out user cannot see the following feed, so the spinner is reset
                        // to position 0 (trending) and the forced switch is dropped.
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        updatedCardFilterScreen(false)
                        shouldForceFollowingEndPoint = false
                    }
                }
            }

            // A forced refresh starts again from the first page with no filter and the stack at
            // its top. The flag is cleared afterwards so the reload happens once per request.
            if ((intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) && doWeNeedToForceRefreshUI) {
                offsetLimit = 0
                appliedFilterIds = ""
                manager.topPosition = 0

                // The pending likes and metrics go with this request rather than through the
                // separate save worker.
                val data = saveAllLikesAndMetricsData(true)
                cardsViewModel.getRecommendedCards(
                    offsetLimit,
                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                    data.cardMetricList,
                    data.cardActionLikeList,
                    data.cardActionUnLikeList
                )
                doWeNeedToForceRefreshUI = false
            }

            // Flags the user stats for reload each time the screen is shown.
            SessionManagerHelper.getInstance().updateUserStats.value = true

        } else {
            // Pending actions are flushed on hide only when there is a connection.
            if (isConnected) {
                saveAllLikesAndMetricsData(false)
            }
        }
        userPrefsHelper = UserAccountPrefsHelper.getInstance(fragmentRootView.context)
        // Falls back to an empty profile when none is stored, so the placeholder image is shown.
        profileDataPref =  userPrefsHelper.profileDataInPref ?: profileDataPref()
        setUserDataToView(profileDataPref)
    }

    private fun setUserDataToView(profileUserData: profileDataPref) {
        if (AppUtils.isNull(profileUserData.profile_picture).isNotEmpty()) {
            GlideApp.with(fragmentRootView.context)
                .load(profileUserData.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.dismissCardBtn))
            GlideApp.with(fragmentRootView.context)
                .load(profileUserData.profile_picture)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))

        } else {
            GlideApp.with(fragmentRootView.context)
                .load(R.drawable.bg_with_dummyprofile)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))
            GlideApp.with(fragmentRootView.context)
                .load(R.drawable.bg_with_dummyprofile)
                .placeholder(R.drawable.bg_with_dummyprofile)
                .into(fragmentRootView.findViewById<CircleImageView>(R.id.userCreateCardProfile))
        }
    }

    private fun checkForFollowingCards() {
        // Without a forced switch or a logged-in account, the user is sent to login instead.
        if ((shouldForceFollowingEndPoint && (userPrefsHelper.emailFromAccount.isNotEmpty()))) {
            if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
                if (shouldForceFollowingEndPoint && (UserAccountPrefsHelper.getInstance(
                        fragmentRootView.context
                    ).emailFromAccount.isNotEmpty())
                ) {
                    followingUniversalLoading = false
                    // Selecting position 1 is what switches the feed to the following cards.
                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                        .setSelection(1)
                }
            }

        } else {
            openLoginScreen()
        }
    }


    override fun onResume() {
        super.onResume()

        // The next-book prompt is always hidden again when the screen resumes.
        if (view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility == View.VISIBLE) {
            view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility = View.GONE
        }


    }

    /**
     * Empties the pending like and unlike lists, so each card action is sent at most once. For a
     * logged-out user those lists are left untouched and only the metrics are saved.
     */
    fun saveAllLikesAndMetricsData(requestForDataObject: Boolean): SaveLikesModel {

        val loggedInOrNot =
            UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount
        if (loggedInOrNot.isNotEmpty()) {

            val cardActionLikeListModified: MutableList<Long> = mutableListOf()
            val cardActionUnLikeListModified: MutableList<Long> = mutableListOf()

            for (i in cardActionLikeList) {
                cardActionLikeListModified.add(i.bookCardId)
            }
            for (i in cardActionUnLikeList) {
                cardActionUnLikeListModified.add(i.bookCardId)
            }

            // Cleared on both paths. With requestForDataObject true, the ids go back to the caller
            // instead of to the save worker.
            cardActionLikeList.clear()
            cardActionUnLikeList.clear()

            // True means the caller sends the ids and metrics with its own request. The metrics
            // are moved into the model and cleared so they are not saved a second time.
            if (requestForDataObject) {
                val cardMetricListModified: MutableList<CardMetrics> = mutableListOf()
                for (e in cardListMetrics.iterator()) {
                    cardMetricListModified.add(e)
                }
                cardListMetrics.clear()
                return SaveLikesModel(
                    cardActionLikeListModified,
                    cardActionUnLikeListModified,
                    cardMetricListModified
                )

            } else {
                // The worker is queued only when there is at least one like or unlike to send.
                if (cardActionLikeListModified.isNotEmpty() || cardActionUnLikeListModified.isNotEmpty()) {
                    cardsViewModel.requestSaveCardsWorker(
                        cardActionLikeListModified, cardActionUnLikeListModified
                    )
                }
                saveCardMetrics()
                return SaveLikesModel()

            }


        } else {
            saveCardMetrics()
            return SaveLikesModel()

        }

    }

    fun saveCardMetrics() {
        if (cardListMetrics.isNotEmpty()) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }

    override fun onPause() {
        super.onPause()
        // Flushes pending likes and metrics before the fragment leaves the foreground, but only
        // when connected.
        if (isConnected) {
            saveAllLikesAndMetricsData(false)
        }
        // The animator and timer are cancelled only while the counter is marked as running.
        if (isCounterRunning) {
            animator.cancel()
            countTimer?.cancel()
        }
    }
}
