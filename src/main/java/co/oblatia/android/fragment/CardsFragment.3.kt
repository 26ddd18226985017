package co.oblatia.android.fragment

import android.animation.TimeAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsDispatcher
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.event.AnalyticsEvent
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardMetrics
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.SaveLikesModel
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import java.util.ArrayList

class CardsFragment : Fragment(), CardStackListener,filterCategories {

    private var isConnected: Boolean = true
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private var appliedFilterIds: String = ""
    private var currentSelectedToggleRecommendation: String = ""
    private var shouldForceFollowingEndPoint: Boolean = false
    private var followingUniversalLoading: Boolean = false
    private var doWeNeedToForceRefreshUI: Boolean = false
    private var cardsSpinnerArrayStandAlone: ArrayList<String> = ArrayList()
    private var cardsSpinnerArrayBookPreview: ArrayList<String> = ArrayList()
    private var intentSource: String = ""
    private lateinit var fragmentRootView: View

    private val cardListMetrics: MutableList<CardMetrics> = mutableListOf()
    private var cardActionLikeList: MutableList<CardsItem> = mutableListOf()
    private var cardActionUnLikeList: MutableList<CardsItem> = mutableListOf()

    private var countTimer: CountDownTimer? = null
    private lateinit var animator: TimeAnimator
    private var isCounterRunning: Boolean = false
    private var offsetLimit: Int = 0
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var vibrator: Vibrator

    companion object {
        @JvmStatic
        fun newInstance() = CardsFragment().apply {
            // An empty Bundle keeps arguments non-null.
            arguments = Bundle()
        }

        /**
         * The profile is refreshed only when value is true, the fragment is connected and visible,
         * and an account email exists.
         */
        fun updateUserStatsObserver(fragment: CardsFragment, value: Boolean) {
            if (value) {
                if (fragment.isConnected()) {
                    if (fragment.isVisible) {
                        if (UserAccountPrefsHelper.getInstance(fragment.fragmentRootView.context).emailFromAccount.isNotEmpty()) {
                            fragment.commonProfileViewModel.getUserProfileData()
                        }
                    }
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            AnalyticsUtils.logScreenViewEvent(fragmentRootView.context, "Standalone Card Screen Opened")

            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                AnalyticsEvent().also {
                    it.eventName = AnalyticsDispatcher.SCREEN_VIEW
                    it.addEventProperty(AnalyticsDispatcher.SCREEN_NAME, "Card Standalone")
                    it.addEventProperty(AnalyticsDispatcher.SCREEN_CLASS, javaClass.simpleName)
                    AnalyticsUtils.logFragmentEvents(fragmentRootView.context, it)
                }

                if (shouldForceFollowingEndPoint) {
                    if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                        if (userPrefsHelper.userStatsDataInPref != null) {
                            followingUniversalLoading = false
                            isUserFollowingAndFilterApplied()
                        } else {
                            // Without cached user stats the profile is fetched first, but only
                            // when online.
                            if (isConnected) commonProfileViewModel.getUserProfileData()
                        }
                    } else {
                        // A logged-out user falls back to the first spinner entry and trending,
                        // and the flag is cleared so this fallback does not repeat.
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(0)
                        currentSelectedToggleRecommendation = getString(R.string.trending)
                        updatedCardFilterScreen(false)
                        shouldForceFollowingEndPoint = false
                    }
                }
            }

            if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
                // A forced refresh restarts paging at offset 0 with no filter and the stack at its
                // top, and attaches the pending likes and metrics to that first request.
                if (doWeNeedToForceRefreshUI) {
                    offsetLimit = 0
                    appliedFilterIds = ""
                    getManager().setTopPosition(0)

                    val saveLikesModel = saveAllLikesAndMetricsData(true)
                    cardsViewModel.getRecommendedCards(
                        offsetLimit,
                        AppConstants.RECOMMENDED_CARDS_LIMIT,
                        saveLikesModel.cardMetricList,
                        saveLikesModel.cardActionLikeList,
                        saveLikesModel.cardActionUnLikeList
                    )
                    // The flag is reset so the refresh runs only once per request.
                    doWeNeedToForceRefreshUI = false
                }
            }

            SessionManagerHelper.getInstance().updateUserStats.value = true
        } else {
            // Pending likes and metrics are saved only when online; offline they stay queued.
            if (isConnected){
                saveAllLikesAndMetricsData(false)
            }
        }
    }

    private fun checkForFollowingCards() {
        if (shouldForceFollowingEndPoint) {
            if (userPrefsHelper.emailFromAccount.isNotEmpty()) {
                if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB) && shouldForceFollowingEndPoint) {
                    if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isNotEmpty()) {
                        followingUniversalLoading = false
                        // The second spinner entry is selected for a logged-in user on the
                        // standalone tab.
                        fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).setSelection(1)
                    }
                }
            } else {
                openLoginScreen()
            }
        } else {
            openLoginScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        // The next-book layout is hidden whenever the screen resumes.
        if (view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility == View.VISIBLE) {
            view?.findViewById<LinearLayout>(R.id.showNextBookLayout)?.visibility = View.GONE
        }
    }

    /**
     * For a logged-in user, collects and clears the pending likes and unlikes.
     * @param onlyForStandAlone when true, the collected likes, unlikes and card metrics are returned
     *                          to be sent with the next recommendation request instead of being saved here
     */
    fun saveAllLikesAndMetricsData(onlyForStandAlone: Boolean): SaveLikesModel {
        //User Action Likes and unlikes list
        val context = fragmentRootView.context
        // Only a logged-in user's likes and unlikes are collected and cleared here; otherwise they
        // stay pending and only card metrics are saved.
        if (UserAccountPrefsHelper.getInstance(context).emailFromAccount.isNotEmpty()) {
            val likeList = mutableListOf<Long>()
            val unlikeList = mutableListOf<Long>()
            cardActionLikeList.forEach { likeList.add(it.bookCardId) }
            cardActionUnLikeList.forEach { unlikeList.add(it.bookCardId) }
            // Ids are copied before the lists are cleared, so each like or unlike is handed on
            // once and never resent.
            cardActionLikeList.clear()
            cardActionUnLikeList.clear()

            if (onlyForStandAlone) {
                // The metrics are copied and then cleared because the caller sends them with the
                // next recommendation request instead of saving them here.
                val cardMetricList = mutableListOf<CardMetrics>()
                cardListMetrics.forEach { cardMetricList.add(it) }
                cardListMetrics.clear()
                return SaveLikesModel(likeList, unlikeList, cardMetricList)
            } else {
                // The save worker is skipped when there is nothing to send, e.g. no likes and no
                // unlikes.
                if (likeList.isNotEmpty() || unlikeList.isNotEmpty()) cardsViewModel.requestSaveCardsWorker(likeList, unlikeList)
                saveCardMetrics()
            }
        } else saveCardMetrics()
        // The default model is returned when nothing is handed back for a request.
        return SaveLikesModel()
    }

    fun saveCardMetrics() {
        //Send Card Feedback Metrics
        if (cardListMetrics.isNotEmpty()) {
            cardsViewModel.saveCardRecommendationMetric(cardListMetrics)
        }
    }

    override fun onPause() {
        super.onPause()
        // Offline, the pending likes and metrics stay queued for a later save.
        if (isConnected){
            saveAllLikesAndMetricsData(false)
        }

        // animator is lateinit and throws if read before it is assigned, so it and the timer are
        // cancelled only while isCounterRunning is set.
        if (isCounterRunning) {
            animator.cancel()
            countTimer?.cancel()
        }
    }

    private fun updateViewsBasedonIntentSource() {
        // The standalone tab shows the title and the filter icon and hides the card count and the
        // close icon; other sources do the reverse.
        if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).apply {
                adapter = ArrayAdapter(fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayBookPreview).also {
                    it.setDropDownViewResource(android.R.layout.simple_spinner_item)
                    adapter = it
                }
            }
        } else {
            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsCloseIcon).visibility = View.VISIBLE
            fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).visibility = View.GONE
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).apply {
                adapter = ArrayAdapter(fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayStandAlone).also {
                    it.setDropDownViewResource(android.R.layout.simple_spinner_item)
                    adapter = it
                }
            }
        }
    }

    /**
     * Short vibration as haptic feedback
     */
    @SuppressLint("MissingPermission")
    private fun doSlightVibrate() {
        // VibrationEffect needs API 26, so older devices use vibrate(ms) with the same 100 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(100)
        }
    }

}
