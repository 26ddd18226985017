package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.CardsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Card stack screen whose spinner switches between Trending and Following feeds on the stand-alone
 * tab, or between the book preview sources otherwise, and applies category filters to whichever
 * feed is shown.
 */
class CardsFragment : Fragment(), CardStackListener, filterCategories {
    private var TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED: Int
    private var anyFilterAppiled = false
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private var followingUniversalLoading = true
    private lateinit var fragmentRootView: View
    var isCardFilterListApplied = false
    var isConnected = false
    var isTrendingFromFollowing = false
    private var offsetLimit = 0
    private var selectedBookId: Long = 0L
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private var cardsFliterList: List<CardsFilterCategoryItem>? = null
    private var selectedBookObjId: String = ""
    private var intentSource: String = ""
    private var currentSelectedToggleBookPreview: String? = null
    private var currentSelectedToggleRecommendation: String? = null
    private val TAG_NO_RECOMMENDATION_FILTER_APPLIED: Int
    private val cardsSpinnerArrayStandAlone = ArrayList<String>()
    val cardsSpinnerArrayBookPreview = ArrayList<String>()

    // Reloads the following feed (with the selected filters, if any) and hides the follow-users views.
    private fun applyFollowingFilters() {
        updatedCardFilterScreen(false)
        if (anyFilterAppiled) {
            val cardIdsFiltersList =
                CardsHelper.processFilterResponseAndGetFilterIds(
                    cardsFliterList
                )
            AnalyticsUtils.logFilterCategorySelectEvent(
                fragmentRootView.context, cardIdsFiltersList
            )
            cardsViewModel.serverWithFilterFollowingContent(cardIdsFiltersList)
            updatedCardFilterScreen(false)
        } else {
            cardsViewModel.serverFollowingContent()
            // Only the no-filter path marks the response as Requesting here, to show loading until
            // results arrive.
            cardsViewModel.recommendedCardsResponse.value = IRNetworkResult.Requesting
        }
        // Both views sit inside noFollowUsersLayout and are hidden once a following load starts.
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RecyclerView>(R.id.follow_users_recyclerview).visibility = View.GONE
        fragmentRootView.findViewById<FrameLayout>(R.id.noFollowUsersLayout)
            .findViewById<RelativeLayout>(R.id.relative_following).visibility = View.GONE
    }

    private fun settingSpinnerValues() {
        // Clearing first keeps repeated calls from duplicating entries. Trending must stay at
        // index 0, because the login redirect resets the spinner to that index.
        cardsSpinnerArrayStandAlone.clear()
        cardsSpinnerArrayStandAlone.add(getString(R.string.trending))
        cardsSpinnerArrayStandAlone.add(getString(R.string.following))
        cardsSpinnerArrayBookPreview.clear()
        cardsSpinnerArrayBookPreview.add(getString(R.string.oblatia))
        cardsSpinnerArrayBookPreview.add(getString(R.string.community))
        cardsSpinnerArrayBookPreview.add(getString(R.string.all))
    }

    private fun setSpinnersValue() {
        settingSpinnerValues()
        if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = ArrayAdapter(
                fragmentRootView.context,
                R.layout.spinner_text,
                cardsSpinnerArrayStandAlone
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = this
            }
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Items are matched by their localized label, so they must match the strings
                    // added in settingSpinnerValues.
                    if (fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                            .getItemAtPosition(position).toString().equals(getString(R.string.following))
                    ) {
                        // An empty account email means no logged-in user. The spinner goes back to
                        // index 0 (Trending) and the login screen opens, with flags set so
                        // Following can be resumed afterwards.
                        if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .setSelection(0)
                            shouldForceFollowingEndPoint = true
                            openLoginScreen()
                            val helper = SessionManagerHelper.getInstance()
                            helper.isLoginFromCardsFragment = true
                            // The Trending selection caused by setSelection(0) sees this flag,
                            // clears it and leaves isLoginFromCardsFragment set.
                            isTrendingFromFollowing = true
                        } else {
                            if (userPrefsHelper.userStatsDataInPref != null) {
                                isUserFollowingAndFilterApplied()
                            } else {
                                // Offline with no cached stats, nothing is requested here.
                                if (isConnected) {
                                    commonProfileViewModel.getUserProfileData()
                                }
                            }
                        }
                        currentSelectedToggleRecommendation =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        // Set on both branches, including when login is still required.
                        shouldForceFollowingEndPoint = true
                    } else {
                        if (fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                                .equals(getString(R.string.trending))
                        ) {
                            val saveLikesModel =
                                saveAllLikesAndMetricsData(true)
                            // The filter category list is fetched at most once per fragment
                            // instance.
                            if (!isCardFilterListApplied) {
                                isCardFilterListApplied = true
                                cardsViewModel.getCardsFilterList()
                            }
                            if (anyFilterAppiled) {
                                val cardIdsFiltersList =
                                    CardsHelper.processFilterResponseAndGetFilterIds(
                                        cardsFliterList
                                    )
                                // Pending metrics, likes and unlikes are sent along with the next
                                // page of recommendations.
                                cardsViewModel.getRecommendedCardsWithFilters(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    cardIdsFiltersList,
                                    saveLikesModel.cardMetricList,
                                    saveLikesModel.cardActionLikeList,
                                    saveLikesModel.cardActionUnLikeList
                                )
                            } else {
                                cardsViewModel.getRecommendedCards(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    saveLikesModel.cardMetricList,
                                    saveLikesModel.cardActionLikeList,
                                    saveLikesModel.cardActionUnLikeList
                                )
                            }
                            currentSelectedToggleRecommendation =
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .getItemAtPosition(position).toString()
                            shouldForceFollowingEndPoint = false
                            // isTrendingFromFollowing is a one-shot flag. Only a Trending
                            // selection the user makes themselves clears the login-from-cards
                            // marker.
                            if (isTrendingFromFollowing) {
                                isTrendingFromFollowing = false
                            } else {
                                val helper = SessionManagerHelper.getInstance()
                                helper.isLoginFromCardsFragment = false
                            }
                            // After this, later no-filter Following loads do not post Requesting
                            // themselves.
                            followingUniversalLoading = false
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        } else {
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = ArrayAdapter(
                fragmentRootView.context,
                R.layout.spinner_text,
                cardsSpinnerArrayBookPreview
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = this
            }
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // The first callback always loads, because the null initial value never equals
                    // a label. Picking the label that is already shown again is ignored.
                    if (!fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                            .getItemAtPosition(position).toString().equals(currentSelectedToggleBookPreview)
                    ) {
                        currentSelectedToggleBookPreview =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        // The adapter is backed by cardsSpinnerArrayBookPreview, so the label at
                        // this position is the one the user picked, and it is sent as the source.
                        cardsViewModel.getBookCardsData(
                            selectedBookId,
                            cardsSpinnerArrayBookPreview.get(position)
                        )
                        val helperOBJ = UserAccountPrefsHelper.getInstance(
                            fragmentRootView.context
                        )
                        // Remembers the chosen source for this book, keyed by its object id.
                        helperOBJ.updateLastToggleStandAlone(
                            selectedBookObjId,
                            cardsSpinnerArrayBookPreview.get(position)
                        )
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }
    }

    private fun isUserFollowingAndFilterApplied() {
        // Only reached after userStatsDataInPref was checked non-null; a user who follows no one
        // (zero or fewer) gets the no-recommendation card instead of an empty following request.
        if ((userPrefsHelper.userStatsDataInPref?.follows ?: null)!! <= 0) {
            //show no card found and show data
            val tagId =
                if (anyFilterAppiled) TAG_NO_RECOMMENDATION_FILTER_APPLIED else TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
            setNoRecommendationCardData(
                tagId,
                context?.getString(R.string.no_cards_found).toString(),
                context?.getString(R.string.cards_toggle_stand_alone_trending).toString(),
                true
            )
        } else {
            if (anyFilterAppiled) {
                val cardIdsFiltersList =
                    CardsHelper.processFilterResponseAndGetFilterIds(
                        cardsFliterList
                    )
                AnalyticsUtils.logFilterCategorySelectEvent(
                    fragmentRootView.context, cardIdsFiltersList
                )
                cardsViewModel.serverWithFilterFollowingContent(cardIdsFiltersList)
                updatedCardFilterScreen(false)
            } else {
                // Read before the calls below so the value in effect on entry decides whether the
                // Requesting state is posted; it turns false once Trending has been selected.
                val ignoreNetworkStatus = followingUniversalLoading
                updatedCardFilterScreen(false)
                cardsViewModel.serverFollowingContent()
                if (ignoreNetworkStatus) cardsViewModel.recommendedCardsResponse.value =
                    IRNetworkResult.Requesting
            }
        }
    }

    private fun checkForSpinnerVisibility() {
        // Only these two sources show the spinner; for any other source its visibility is left
        // unchanged.
        if (intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner)
                .visibility = View.VISIBLE
        } else if (intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)) {
            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner)
                .visibility = View.VISIBLE
        }
    }

    companion object {
        fun newInstance(): CardsFragment {
            val fragment = CardsFragment()
            // An empty Bundle is attached so arguments is non-null.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
