package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.CardsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsFilterCategoryItem
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.CardsViewModel
import co.oblatia.android.viewmodel.CommonProfileViewModel
import com.yuyakaido.android.cardstackview.CardStackListener

// This file holds part of the CardsFragmentSwipe class: the fields it keeps, its factory,
// and the code that fills the filter spinner and reacts when the user picks an entry.
// Members used here and declared in other parts:
//   var shouldForceFollowingEndPoint: Boolean
//   fun saveAllLikesAndMetricsData(z: Boolean): SaveLikesModel
//   fun settingSpinnerValues()
//   fun isUserFollowingAndFilterApplied()
//   fun openLoginScreen()
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged {
    lateinit var fragmentRootView: View
    lateinit var cardsViewModel: CardsViewModel
    private lateinit var commonProfileViewModel: CommonProfileViewModel
    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    //region initialize variables
    var isTrendingFromFollowing: Boolean = false
    var isConnected: Boolean = false
    private var selectedBookId: Long = 0
    private var selectedBookObjId: String = ""
    private var intentSource: String = ""
    private var offsetLimit: Int = 0
    private val cardsSpinnerArrayStandAlone = ArrayList<String>()
    val cardsSpinnerArrayBookPreview = ArrayList<String>()
    private var cardsFliterList: List<CardsFilterCategoryItem> = ArrayList()
    var isCardFilterListApplied: Boolean = false
    private var anyFilterAppiled: Boolean = false
    private var followingUniversalLoading: Boolean = false
    private var currentSelectedToggleBookPreview: String? = null
    private var currentSelectedToggleRecommendation: String? = null

    /**
     * settingSpinnerValues() runs before the adapters wrap the spinner lists; ArrayAdapter keeps a
     * reference to the list, so later changes need notifyDataSetChanged.
     */
    private fun setSpinnersValue() {
        settingSpinnerValues()

        // The standalone tab offers the Following/Trending toggles; any other source gets the book
        // preview list.
        if (intentSource == AppConstants.FROM_NAVIGATION_STANDALONE_TAB) {
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter =
                ArrayAdapter(
                    fragmentRootView.context, R.layout.spinner_text, cardsSpinnerArrayStandAlone
                ).also { adapter ->
                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = adapter
                }
            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>, view: View, position: Int, id: Long
                    ) {

                        val currentSelectedToggle =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        // Entries are matched against localized string resources, so the spinner
                        // lists must hold those same strings.
                        if (currentSelectedToggle == getString(R.string.following)) {

                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Standalone Cards Tab Toggled",
                                "Following",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )

                            // An empty account email is treated as not logged in. The spinner goes
                            // back to position 0 before the login screen opens, and the flags
                            // record that the login started from the cards Following toggle.
                            if (UserAccountPrefsHelper.getInstance(fragmentRootView.context).emailFromAccount.isEmpty()) {
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .setSelection(0)

                                shouldForceFollowingEndPoint = true
                                openLoginScreen()
                                SessionManagerHelper.getInstance().setLoginFromCardsFragment(true)
                                isTrendingFromFollowing = true
                            } else {

                                // Cached user stats let the Following view apply at once. Without
                                // them the profile is requested only when connected, so offline
                                // with no stats nothing loads here.
                                if (userPrefsHelper.userStatsDataInPref != null) {
                                    isUserFollowingAndFilterApplied()
                                } else {
                                    if (isConnected) {
                                        commonProfileViewModel.getUserProfileData()
                                    }
                                }
                            }
                            currentSelectedToggleRecommendation =
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .getItemAtPosition(position).toString()
                            // Set in both the login path and the logged-in path, so Following is
                            // forced even while login is still pending.
                            shouldForceFollowingEndPoint = true
                        } else if (currentSelectedToggle == getString(R.string.trending)) {

                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Standalone Cards Tab Toggled",
                                "Trending",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                            // The true argument is passed on each Trending selection; the result
                            // feeds both recommendation calls below.
                            val likesDetail = saveAllLikesAndMetricsData(true)

                            // The filter list is requested at most once per fragment instance;
                            // later Trending selections reuse cardsFliterList.
                            if (isCardFilterListApplied.not()) {
                                isCardFilterListApplied = true
                                cardsViewModel.getCardsFilterList()
                            }


                            // The filtered endpoint uses cardsFliterList as currently held, not
                            // the list just requested above.
                            if (anyFilterAppiled) {

                                val filterIds =
                                    CardsHelper.processFilterResponseAndGetFilterIds(cardsFliterList)
                                // offsetLimit is the paging offset and RECOMMENDED_CARDS_LIMIT the
                                // page size; the pending likes, unlikes and metrics travel with
                                // the same request.
                                cardsViewModel.getRecommendedCardsWithFilters(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    filterIds,
                                    likesDetail.cardMetricList,
                                    likesDetail.cardActionLikeList,
                                    likesDetail.cardActionUnLikeList
                                )
                            } else {
                                cardsViewModel.getRecommendedCards(
                                    offsetLimit,
                                    AppConstants.RECOMMENDED_CARDS_LIMIT,
                                    likesDetail.cardMetricList,
                                    likesDetail.cardActionLikeList,
                                    likesDetail.cardActionUnLikeList
                                )
                            }
                            currentSelectedToggleRecommendation =
                                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                    .getItemAtPosition(position).toString()

                            // Trending always turns off the forced Following endpoint.
                            shouldForceFollowingEndPoint = false
                            // The login-from-cards flag is kept only for the first Trending
                            // selection after a Following attempt without login; that selection
                            // resets isTrendingFromFollowing, so the next one clears the flag.
                            if (!isTrendingFromFollowing) {
                                SessionManagerHelper.getInstance().setLoginFromCardsFragment(false)
                            } else {
                                isTrendingFromFollowing = false
                            }
                            followingUniversalLoading = false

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
            ).also { adapter ->
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
                fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).adapter = adapter
            }

            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>, view: View, position: Int, id: Long
                    ) {
                        val currentSelectedToggle =
                            fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                .getItemAtPosition(position).toString()
                        // Analytics fire only for these three labels; any other entry still loads
                        // cards below.
                        if (currentSelectedToggle == getString(R.string.all)) {

                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Book Preview Cards Tab Toggled",
                                "All",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                        } else if (currentSelectedToggle == getString(R.string.community)) {
                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Book Preview Cards Tab Toggled",
                                "Community",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                        } else if (currentSelectedToggle == getString(R.string.oblatia)) {
                            AnalyticsUtils.standAloneFollowingEventTapped(
                                fragmentRootView.context,
                                "Book Preview Cards Tab Toggled",
                                "Oblatia",
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context).loginId
                            )
                        }
                        currentSelectedToggle?.let {
                            // Android fires onItemSelected for the initial selection and when the
                            // same entry is picked again. This check refetches only on a real
                            // change. The stored value starts null, so the first selection always
                            // loads.
                            if (it != currentSelectedToggleBookPreview) {
                                currentSelectedToggleBookPreview =
                                    fragmentRootView.findViewById<AppCompatSpinner>(R.id.spinnerFilter)
                                        .getItemAtPosition(position).toString()
                                // position indexes cardsSpinnerArrayBookPreview, the same list
                                // behind this adapter, so the label sent matches the entry shown.
                                cardsViewModel.getBookCardsData(
                                    selectedBookId,
                                    cardsSpinnerArrayBookPreview[position]
                                )
                                // The last toggle is stored per selectedBookObjId, so each book
                                // keeps its own choice.
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                                    .updateLastToggleStandAlone(
                                        selectedBookObjId, cardsSpinnerArrayBookPreview[position])
                            }

                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }

                }
        }
    }
    companion object {

        /**
         * Arguments start as an empty Bundle; nothing is read from them here.
         */
        fun newInstance(): CardsFragmentSwipe {
            val args = Bundle()
            val fragment = CardsFragmentSwipe()
            fragment.arguments = args
            return fragment
        }
    }
}
