package co.oblatia.android.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment

import co.oblatia.android.R
import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.adapter.filterCategories
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BookCardsItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.view.IRAppImageView
import com.yuyakaido.android.cardstackview.CardStackListener

/**
 * Hosts the swipeable card stack. The companion handlers take the fragment explicitly and update
 * its views for each IRNetworkResult state.
 */
class CardsFragmentSwipe : Fragment(), CardStackListener, filterCategories, OnDayNightStateChanged {
    lateinit var fragmentRootView: View

    private lateinit var CARDS_OOPS_IMAGE_RES_NAME: String
    var cardsCount: Int = 0
    private var lastViewedFollowingCardId: Long = 0L
    /**
     * Stored together with lastViewedFollowingCardId so a saved position is applied only to a list
     * of the same size.
     */
    private var lastViewedFollowingCardSize: Int = 0

    lateinit var cardsList: List<CardsItem>
    private var isConnected = false

    private var isFreshFilterCall: Boolean = false
    private lateinit var intentSource: String
    private lateinit var selectedBookObjId: String
    private var anyFilterAppiled: Boolean = false
    /**
     * True when the last recommendation page was full, meaning another page may follow.
     */
    private var hasNextSetOfRecommendationCards  =false

    private lateinit var currentSelectedToggleRecommendation: String



    companion object {
        /**
         * Always passes an empty arguments bundle.
         */
        fun newInstance(): CardsFragmentSwipe {
            val args = Bundle()
            val fragment = CardsFragmentSwipe()
            fragment.arguments = args
            return fragment
        }

        // Updates the card stack views for the recommended cards request states.
        private fun handleRecommendedCardsResponse(
            cardsFragmentSwipe: CardsFragmentSwipe,
            networkResponse: IRNetworkResult
        ) {
            when (networkResponse) {
                is IRNetworkResult.Requesting -> {
                    // While requesting, only the loader inside the card stack layout stays
                    // visible; the cards, count, next-book, offline, error, empty and spinner
                    // views are all hidden.
                    cardsFragmentSwipe.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                        .visibility = GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                        VISIBLE
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                        VISIBLE
                    cardsFragmentSwipe.fragmentRootView.findViewById<RelativeLayout>(R.id.cardsStackLayout).visibility =
                        GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                        GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.noNetworkLayout).visibility =
                        GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                        GONE


                    AppUtils.updateLoaderImage(
                        cardsFragmentSwipe.fragmentRootView.context,
                        cardsFragmentSwipe.getView()
                            ?.findViewById<View>(R.id.cardsLoadingView)!!
                            .findViewById<IRAppImageView>(R.id.loaderImage)
                    )
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView)
                        .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.noRecommendationCardsLayout).visibility = GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = GONE
                }

                is IRNetworkResult.Success -> {

                    val book = networkResponse.response.body() as? BookCardsItem
                    // A body that is missing or not a BookCardsItem is handled the same as an
                    // empty card list and shows the empty state.
                    if (book == null || book.cards.isEmpty()) {
                        cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility =
                            GONE
                        val tagId =
                            if (cardsFragmentSwipe.anyFilterAppiled) cardsFragmentSwipe.TAG_NO_RECOMMENDATION_FILTER_APPLIED else  cardsFragmentSwipe.TAG_NO_RECOMMENDATION_NO_FILTER_APPLIED
                        val noDataString = if (cardsFragmentSwipe.anyFilterAppiled) {
                            cardsFragmentSwipe.context?.getString(R.string.no_cards_found_filter).toString()
                        } else {
                            cardsFragmentSwipe.context?.getString(R.string.no_cards_found).toString()
                        }
                        val noDataDescription = if (cardsFragmentSwipe.anyFilterAppiled) {
                            cardsFragmentSwipe.context?.getString(R.string.cards_change_filter).toString()
                        } else {
                            // intentSource is lateinit, so it must be set before an unfiltered
                            // empty response arrives, or this read throws. Sources other than the
                            // two checked here get an empty description.
                            if(cardsFragmentSwipe.intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)){
                                cardsFragmentSwipe.context?.getString(R.string.cards_toggle_stand_alone_trending).toString()
                            }else if(cardsFragmentSwipe.intentSource.equals(AppConstants.FROM_BOOK_OVERVIEW)){
                                cardsFragmentSwipe.context?.getString(R.string.cards_toggle_stand_alone).toString()
                            }else{
                                ""
                            }
                        }
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE
                        cardsFragmentSwipe.setNoRecommendationCardData(tagId,noDataString,noDataDescription,false
                           )
                    } else {
                        // More recommendation pages are assumed only when this page came back
                        // exactly full; any shorter page, including one card short of the limit,
                        // marks the end.
                        cardsFragmentSwipe.hasNextSetOfRecommendationCards = book.cards.size == AppConstants.RECOMMENDED_CARDS_LIMIT
                        cardsFragmentSwipe.processCardsResponse(book.cards)
                        // This is assigned after processCardsResponse returns, so that call still
                        // sees the previous page's count.
                        cardsFragmentSwipe.cardsCount = book.cards.size

                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE

                         // Both saved values are keyed by selectedBookObjId and read on every
                         // successful page, but they are only used when the "following" toggle is
                         // selected.
                         cardsFragmentSwipe.lastViewedFollowingCardId =
                             UserAccountPrefsHelper.getInstance(cardsFragmentSwipe.fragmentRootView.context)
                                 .getLastViewedFollowingCardId(cardsFragmentSwipe.selectedBookObjId)

                        cardsFragmentSwipe.lastViewedFollowingCardSize =
                            UserAccountPrefsHelper.getInstance(cardsFragmentSwipe.fragmentRootView.context)
                                .getLastViewedFollowingCardSize(cardsFragmentSwipe.selectedBookObjId)
                        // Restore the last viewed card position for the "following" toggle
                        if(cardsFragmentSwipe.currentSelectedToggleRecommendation.equals(cardsFragmentSwipe.getString(R.string.following))){
                        for ((index, value) in cardsFragmentSwipe.cardsList.withIndex()) {
                            // The saved position is restored only when both the card id matches
                            // and the list size equals the size stored with it, so a list that has
                            // grown or shrunk since then starts from the top. The loop does not
                            // break, so if two cards shared the id, the later one would win.
                            if (value.bookCardId == cardsFragmentSwipe.lastViewedFollowingCardId && cardsFragmentSwipe.cardsList.size == cardsFragmentSwipe.lastViewedFollowingCardSize){

                                cardsFragmentSwipe.manager.setTopPosition(index)
                                cardsFragmentSwipe.manager.scrollToPosition(index)
                                Log.v(Companion::class.java.name," FOR EACH LOOP FOLLOWING ")
                                // The count text is 1-based, so restoring to index 0 shows card 1
                                // and index 4 shows card 5.
                                cardsFragmentSwipe.updateCardsCountText(index + 1)
                                }
                        }
                    }

                    }
                    // isFreshFilterCall is cleared on Success and Failure but not on Requesting,
                    // so it stays set for the whole request.
                    cardsFragmentSwipe.isFreshFilterCall = false
                }

                is IRNetworkResult.Failure -> {
                    cardsFragmentSwipe.isFreshFilterCall = false
                    // When offline, a Failure only clears the flag and leaves the views in their
                    // Requesting state.
                    if (cardsFragmentSwipe.isConnected()) {
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardStackLayoutView).visibility =
                            GONE
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.showNextBookLayout).visibility =
                            GONE

                        // getIdentifier returns 0 when no raw resource has this name.
                        val stringDrawableId = cardsFragmentSwipe.resources.getIdentifier(
                            cardsFragmentSwipe.CARDS_OOPS_IMAGE_RES_NAME,
                            "raw",
                            cardsFragmentSwipe.context?.packageName
                        )
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout)
                            .findViewById<IRAppImageView>(R.id.cardsOopsImage)
                            .loadSvgImage(stringDrawableId, stringDrawableId)
                        cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.cardsOopsLayout).visibility =
                            VISIBLE
                    }
                }
            }
        }

        // Stores the summary type and category of the loaded book, or shows the error view.
        private fun handleBookResponse(cardsFragmentSwipe: CardsFragmentSwipe, networkResponse: IRNetworkResult) {
            // A book load shows no loader while requesting; only a Failure changes the views.
            when (networkResponse) {
                is IRNetworkResult.Requesting -> {
                }
                is IRNetworkResult.Success -> {

                    (networkResponse.response.body()
                            as? BooksItem)
                        ?.let { book ->

                            cardsFragmentSwipe.setBookSummaryType(book.summaryType)
                            cardsFragmentSwipe.setBookCateogryName(book.categoryName)

                        }

                }
                is IRNetworkResult.Failure -> {



                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.cardStackLayoutView)!!.visibility =
                        GONE
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.showNextBookLayout)!!.visibility =
                        GONE

                    val stringDrawableId = cardsFragmentSwipe.resources.getIdentifier(
                        cardsFragmentSwipe.CARDS_OOPS_IMAGE_RES_NAME,
                        "raw",
                        cardsFragmentSwipe.context?.packageName
                    )
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!.findViewById<IRAppImageView>(R.id.cardsOopsImage).loadSvgImage(stringDrawableId, stringDrawableId)
                    cardsFragmentSwipe.view?.findViewById<LinearLayout>(R.id.cardsOopsLayout)!!.visibility = VISIBLE

                }
            }
        }


        // Opens the card creation screen once the book details are loaded.
        private fun handleBookDetailResponse(cardsFragmentSwipe: CardsFragmentSwipe, networkResponse: IRNetworkResult) {
            when (networkResponse) {
                is IRNetworkResult.Requesting -> {
                    AppUtils.updateLoaderImage(
                        cardsFragmentSwipe.fragmentRootView.context,
                        cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails)
                            .findViewById<IRAppImageView>(R.id.loaderImage)
                    )
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).visibility =
                        VISIBLE

                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = GONE

                }
                is IRNetworkResult.Success -> {
                    // Only a 200 response opens card creation; any other success code still hides
                    // the loader and restores the count and spinner below.
                    if (networkResponse.response.code() == 200) {
                        // The book is handed to the next screen through SessionManagerHelper
                        // rather than intent extras, and it is null when the body is not a
                        // BooksItem.
                        SessionManagerHelper.getInstance().setIntentExtraBookObj(networkResponse.response.body() as? BooksItem)
                        val context = cardsFragmentSwipe.fragmentRootView.context
                        val intent = Intent(
                            context,
                            CardCreationMainActivity::class.java
                        )
                        // NEW_TASK keeps startActivity valid even if the view's context is not an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent, null)

                    }
                    // The card count stays hidden on the standalone tab and is shown from every
                    // other source.
                    if(cardsFragmentSwipe.intentSource.equals(AppConstants.FROM_NAVIGATION_STANDALONE_TAB)){
                        cardsFragmentSwipe.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                            .visibility = GONE
                    }else{
                        cardsFragmentSwipe.fragmentRootView.findViewById<AppCompatTextView>(R.id.numberOfCardsCount)
                            .visibility = VISIBLE

                    }
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).visibility =
                        GONE

                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingViewBookDetails).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = VISIBLE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE

                }
                is IRNetworkResult.Failure -> {

                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).visibility = GONE
                    cardsFragmentSwipe.fragmentRootView.findViewById<View>(R.id.cardsLoadingView).findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = VISIBLE

                    cardsFragmentSwipe.fragmentRootView.findViewById<LinearLayout>(R.id.linearSpinner).visibility = VISIBLE

                }
            }
        }



    }
}
