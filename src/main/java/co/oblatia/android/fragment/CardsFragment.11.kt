package co.oblatia.android.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsDataRecyclerAdapter
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsResponse
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.UserProfileMain
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel
import com.yuyakaido.android.cardstackview.CardStackListener
import com.yuyakaido.android.cardstackview.CardStackView

class CardsFragment : Fragment(), CardStackListener, filterCategories {

    private var currentSelectedToggleRecommendation: String = ""

    private var lastViewedCardId: Long = 0

    private var isConnected: Boolean = false
    private var selectedBookId: Long = 0
    private var selectedBookObjId: String = ""

    val CARDS_OOPS_IMAGE_RES_NAME = "cards_oops_ic"

    private var anyFilterAppiled: Boolean = false
    private var followingUniversalLoading: Boolean = false

    var currentSelectedToggleBookPreview = ""

    private var fromShareSource: String = ""

    private lateinit var userPrefsHelper: UserAccountPrefsHelper

    private lateinit var fragmentRootView: View
    internal lateinit var cardsViewModel: CardsViewModel

    internal var cardsCount = 0

    internal var bookCardsObserver =
        Observer<IRNetworkResult> { result ->
            when (result) {
                is IRNetworkResult.Requesting -> {
                    fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.VISIBLE
                    fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
                    // view!! throws if this state arrives while the fragment has no view.
                    AppUtils.updateLoaderImage(fragmentRootView.context, view!!.findViewById<View>(R.id.cardsLoadingView).findViewById<IRAppImageView>(R.id.loaderImage))
                    fragmentRootView.findViewById<View>(R.id.cardsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
                    fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility =
                        View.GONE

                }
                is IRNetworkResult.Success -> {
                    val cardsResponse = result.response.body()
                    // Only the first entry of bookCards is used; a non-BookCardsResponse body, a
                    // null list or an empty list all go to the error branch.
                    if (cardsResponse is BookCardsResponse && !cardsResponse.bookCards.isNullOrEmpty()) {
                        val bookCardsResponse = cardsResponse.bookCards[0]
                        cardsCount = bookCardsResponse.cardCount ?: 0
                        selectedBookId = bookCardsResponse.bookId ?: 0L
                        selectedBookObjId = bookCardsResponse.bookObjectId ?: ""
                        // The choice between the stack and the "no cards" state rests on the
                        // reported cardCount, not on the size of the cards list, so a zero count
                        // shows the empty state even when cards are present.
                        if (cardsCount != 0) {
                            // This runs before the loop below, so its reset to position 0 is
                            // overridden by the saved or shared card position.
                            processCardsResponse(bookCardsResponse.cards)
                            fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount).visibility = View.VISIBLE
                            fragmentRootView.findViewById<AppCompatTextView>(R.id.cardsTitleText).visibility = View.GONE
                            lastViewedCardId =
                                UserAccountPrefsHelper.getInstance(fragmentRootView.context)
                                    .getLastViewedCardId(selectedBookObjId)
                            // When opened from a share, the card id passed in the arguments
                            // replaces the stored last-viewed id. A missing key reads as 0, which
                            // then falls through to the first card unless a card has id 0.
                            if (fromShareSource.isNotEmpty() && fromShareSource == GAConstants.Property.FROM_SHARE_SOURCE) {
                                lastViewedCardId = arguments?.getLong("last_viewed_card_id", 0L) ?: 0
                            }
                            var isCardFound = false
                            var cardNumber = 0
                            // The loop does not stop at a match, so if two cards share
                            // lastViewedCardId the later one wins. cardNumber is 1-based for the
                            // count text and shifted to 0-based for the stack; a match on the
                            // third card sets topPosition 2 and shows count 3.
                            for (item in cardsList) {
                                cardNumber++
                                if (item.bookCardId == lastViewedCardId) {
                                    manager.topPosition = cardNumber - 1
                                    manager.scrollToPosition(cardNumber - 1)
                                    updateCardsCountText(cardNumber)
                                    isCardFound = true
                                }
                            }
                            // If no card matched the id, the stack starts at the first card and
                            // the count reads 1.
                            if (!isCardFound) {
                                manager.topPosition = 0
                                manager.scrollToPosition(0)
                                updateCardsCountText(1)

                            }


                        } else {
                            fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = View.VISIBLE
                            fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
                            // With a filter applied, the filter-specific tag, title and
                            // description are used; otherwise the description points to the other
                            // toggle.
                            val tag = when {
                                anyFilterAppiled -> {
                                    TAG_NO_RECOMMENDATION_FILTER_APPLIED
                                }
                                else -> {
                                    TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                                }
                            }
                            var title = ""
                            title = when {
                                anyFilterAppiled -> {
                                    context?.getString(R.string.no_cards_found_filter).toString()
                                }
                                else -> {
                                    context?.getString(R.string.no_cards_found).toString()
                                }
                            }
                            var description = ""
                            description = when {
                                anyFilterAppiled -> {
                                    context?.getString(R.string.cards_change_filter).toString()
                                }
                                else -> {
                                    // The description stays empty when the preview toggle is
                                    // neither community nor oblatia.
                                    when {
                                        currentSelectedToggleBookPreview == getString(R.string.community) -> {
                                            context?.getString(R.string.cards_toggle_book_over_oblatia).toString()
                                        }
                                        currentSelectedToggleBookPreview == getString(R.string.oblatia) -> {
                                            context?.getString(R.string.cards_toggle_book_over_community).toString()
                                        }
                                        else -> {
                                            ""
                                        }
                                    }
                                }
                            }
                            setNoRecommendationCardData(
                                tag,
                                title,
                                description,
                                false
                            )
                        }
                    }
                    else {
                        Toast.makeText(fragmentRootView.context, resources.getString(R.string.oops_error_text), Toast.LENGTH_SHORT).show()
                        // After the toast, a Failure is written into bookCardsResponse, so its
                        // observers take the failure path.
                        cardsViewModel.bookCardsResponse.value = IRNetworkResult.Failure("Response Failed")
                    }
                }
                is IRNetworkResult.Failure -> {
                    // The oops layout appears only while connected; when offline, this branch
                    // changes no views.
                    if (isConnected()) {
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.GONE
                        fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility = View.GONE
                        // The image is looked up by name in res/raw at runtime; getIdentifier
                        // gives 0 when no such resource exists.
                        val resourceId = resources.getIdentifier(CARDS_OOPS_IMAGE_RES_NAME, "raw", context?.packageName)
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(resourceId, resourceId)
                        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.VISIBLE
                    }
                }
            }
        }

    /**
     * Get user profile via observe here to get user stats.
     */
    private val userProfileObserver =
        Observer<IRNetworkResult> { result ->
            when (result) {
                is IRNetworkResult.Requesting -> {
                }
                is IRNetworkResult.Success -> {
                    val userProfileMainResponse = result.response.body()
                    if (userProfileMainResponse is UserProfileMain) {
                        // Stats are stored only for an HTTP 200 body with stats, and only while
                        // the following toggle is selected.
                        if (result.response.code() == 200 && userProfileMainResponse.stats != null &&
                            currentSelectedToggleRecommendation == getString(R.string.following)
                        ) {
                            userPrefsHelper.updateUserStatsDataInPrefs(userProfileMainResponse.stats!!)
                            // The loading flag is cleared before isUserFollowingAndFilterApplied
                            // runs, so that check sees loading as finished.
                            followingUniversalLoading = false
                            isUserFollowingAndFilterApplied()
                        }
                    }
                }
                is IRNetworkResult.Failure -> {
                }
            }
        }

    /**
     * The Boolean value is ignored; the fetch runs only when the login was started from this
     * fragment.
     */
    internal var signInFromCardsFollowing = Observer<Boolean> { result ->
        if (SessionManagerHelper.getInstance().isLoginFromCardsFragment) {
            shouldForceFollowingEndPoint = true
            checkForFollowingCards()
        }
    }

    private lateinit var cardsDataAdapter: CardsDataRecyclerAdapter
    private var cardsList: List<CardsItem> = listOf()

    private fun processCardsResponse(cards: List<CardsItem>) {
        fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility = View.GONE
        fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility = View.VISIBLE
        fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility = View.VISIBLE
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).isEnabled = true
        fragmentRootView.findViewById<AppCompatImageView>(R.id.cardsFliterIcon).alpha = 1.0f

        cardsList = listOf()
        // A fresh ArrayList copy is made, which is what lets the cast on the next line succeed.
        cardsList = ArrayList(cards)
        cardsDataAdapter.updateCardsData(cardsList as ArrayList<CardsItem>)
        // The stack is reset to the top after new data; callers reposition it afterwards if
        // needed.
        fragmentRootView.findViewById<CardStackView>(R.id.cardStackView).scrollToPosition(0)

        checkForSpinnerVisibility()
    }

    companion object {
        fun newInstance() = CardsFragment().apply {
            // An empty Bundle is set so arguments is never null for a fragment built here.
            arguments = Bundle()
        }
    }
}
