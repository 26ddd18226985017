/*
 * Shows the signed-in user's cards as a list of sections, where each section row is backed by its
 * own child CardsListAdapter inside CommonCardsAdapter. CardsViewModel.cardsOfOtherUser emits
 * IRNetworkResult values, and getCardsObserver switches between the loading, empty, error and list
 * views. On success it turns the response into section items through LibraryDataHelper and hands
 * each section's cards to its child adapter. A new fetch starts when a card is inserted, the
 * parent becomes visible, the network comes online, or ProfileCardsActivity returns with the
 * liked-cards request code. The child adapters must exist before CommonCardsAdapter is built, so
 * setUpChildAdapters runs ahead of setupRecyclerView.
 */
package co.oblatia.android.profilecreation

import android.content.Intent
import android.os.Bundle
import android.os.TransactionTooLargeException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.CardCreation.Ui.CardCreationMainActivity
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsListAdapter
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.fragment.AddCardContentFragment
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.CardsItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.CommonCardsAdapter
import co.oblatia.android.profilecreation.models.LikedCreatedCardResponse
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.FullScreenCardFragment
import co.oblatia.android.utils.CARDSPROFILE
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel

class CreatedCardsFragment : Fragment(), CardsListAdapter.onCardClickListener {

    /**
     * These request codes tell the two kinds of ProfileCardsActivity launch apart, and
     * onActivityResult only refetches for REQ_CODE_FOR_LIKED_CARDS.
     */
    private val REQ_CODE_FOR_CREATED_CARDS: Int = 10
    private val REQ_CODE_FOR_LIKED_CARDS: Int = 11
    /**
     * networkObserver writes this flag on every network change, so it holds the last online state
     * it received.
     */
    var isConnected = false
    lateinit var fullScreenCardFragment: FullScreenCardFragment

    lateinit var fragmentView: View
    private lateinit var cardsViewModel: CardsViewModel
    lateinit var cardListAdapter: CardsListAdapter
    lateinit var addCardContentFragment: AddCardContentFragment


    lateinit var commonCardsAdapter: CommonCardsAdapter
    private lateinit var createdCardsAdapter: CardsListAdapter
    private lateinit var likedCardsAdapter: CardsListAdapter
    /**
     * Holds the section items and is replaced as a whole on each successful load; it is empty
     * until then, so setupRecyclerView gives CommonCardsAdapter an empty list.
     */
    var cardsList: ArrayList<LikedCreatedCardResponse> = ArrayList()


    companion object {

        @JvmStatic
        fun newInstance(): CreatedCardsFragment {
            return CreatedCardsFragment().apply {
                arguments = Bundle()
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_created_cards, container, false)
        // Scoped to this fragment with ViewModelProvider(this), so the fragment and its observers
        // share one CardsViewModel.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)

        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every observer is tied to viewLifecycleOwner, so none is called before the view is
        // started or after it is destroyed. The adapters built below therefore exist before any
        // result arrives.
        cardsViewModel.cardsOfOtherUser.observe(viewLifecycleOwner, getCardsObserver)
        SessionManagerHelper.getInstance().createdCardInserted.observe(
            viewLifecycleOwner,
            createdCardInserted
        )
        SessionManagerHelper.getInstance().networkLiveData.observe(
            viewLifecycleOwner,
            networkObserver
        )
        SessionManagerHelper.getInstance().isParentFragmentVisible.observe(
            viewLifecycleOwner,
            deleteCardObserver
        )
        // Must run before setupRecyclerView, because CommonCardsAdapter takes both lateinit child
        // adapters; in the other order their first read throws
        // UninitializedPropertyAccessException.
        setUpChildAdapters()


        setupRecyclerView()
        setOnClickListeners()




    }

    /**
     * Views are looked up through getView() with safe calls, so a result that arrives without a
     * view changes nothing. Requesting shows the loader's text message instead of its image and
     * hides all other views.
     */
    private val getCardsObserver = Observer<IRNetworkResult> { result ->
        when (result) {
            is IRNetworkResult.Requesting -> {

                getView()?.findViewById<LinearLayout>(R.id.ll_createCard)?.visibility = View.GONE
                getView()?.findViewById<RecyclerView>(R.id.cards_list)?.visibility = View.GONE
                getView()?.findViewById<AppCompatTextView>(R.id.noCardsFound)?.visibility = View.GONE
                getView()?.findViewById<View>(R.id.createdCardsLoadingView)?.visibility =
                    View.VISIBLE
                getView()?.findViewById<View>(R.id.createdCardsLoadingView)
                    ?.findViewById<IRAppImageView>(R.id.loaderImage)?.visibility = View.GONE
                getView()?.findViewById<View>(R.id.createdCardsLoadingView)
                    ?.findViewById<AppCompatTextView>(R.id.loaderGifMessage)?.visibility =
                    View.VISIBLE


            }
            is IRNetworkResult.Success -> {
                getView()?.findViewById<View>(R.id.createdCardsLoadingView)?.visibility = View.GONE

                // Only HTTP 200 is read as data; any other code shows the fixed "not found" text
                // instead.
                if (result.response.code() == 200) {


                    // The safe cast gives null for a missing body or one of another type, and null
                    // goes to the same create-card prompt as an empty response.
                    val cardsListResponse = result.response.body() as? LikedCreatedCardResponse
                    if (cardsListResponse != null
                    ) {
                        // The prompt appears only when both the created and liked lists are empty;
                        // if either has cards, sections are built.
                        if (cardsListResponse.created_cards.size == 0 && cardsListResponse.liked_cards.size == 0) {
                            getView()?.findViewById<RecyclerView>(R.id.cards_list)?.visibility =
                                View.GONE
                            getView()?.findViewById<LinearLayout>(R.id.ll_createCard)?.visibility =
                                View.VISIBLE

                        } else {
                            var MainCardsresList =
                                LibraryDataHelper.generateSpecifiedSectionForCards(cardsListResponse)
                            cardsList = MainCardsresList
                            updateCardsCategoryList()

                        }

                    } else {
                        getView()?.findViewById<RecyclerView>(R.id.cards_list)?.visibility = View.GONE
                        getView()?.findViewById<LinearLayout>(R.id.ll_createCard)?.visibility =
                            View.VISIBLE

                    }


                    // Reset after every 200 response so that a true flag does not start another
                    // fetch when the createdCardInserted observer is called again.
                    SessionManagerHelper.getInstance().createdCardInserted.value = false

                } else {
                    getView()?.findViewById<AppCompatTextView>(R.id.noCardsFound)?.visibility =
                        View.VISIBLE
                    getView()?.findViewById<AppCompatTextView>(R.id.noCardsFound)?.text =
                        "Hmm..No Cards Found!"
                    getView()?.findViewById<RecyclerView>(R.id.cards_list)?.visibility = View.GONE
                    getView()?.findViewById<LinearLayout>(R.id.ll_createCard)?.visibility = View.GONE

                }
            }
            is IRNetworkResult.Failure -> {
                // The failure branch shows the error view without setting text, so it keeps
                // whatever text it had.
                getView()?.findViewById<View>(R.id.createdCardsLoadingView)?.visibility = View.GONE

                getView()?.findViewById<AppCompatTextView>(R.id.noCardsFound)?.visibility =
                    View.VISIBLE

                getView()?.findViewById<RecyclerView>(R.id.cards_list)?.visibility = View.GONE
                getView()?.findViewById<LinearLayout>(R.id.ll_createCard)?.visibility = View.GONE

            }
        }

    }

    /**
     * Opens ProfileCardsActivity only when categoryName equals a CARDSPROFILE value, ignoring
     * case.
     */
    val viewAllClickListener = object : LibrarySectionViewHolder.LibViewAllClickListener {
        override fun onViewAllClicked(categoryName: String, position: Int) {
            // Keep the matching profile value; stays empty when no profile matches
            var matchedCategory = ""
            for (cardsProfile in CARDSPROFILE.values()) {
                if (cardsProfile.value.equals(categoryName, true)) {
                    matchedCategory = cardsProfile.value
                }
            }
            if (categoryName.equals(matchedCategory, true)) {
                val intent = Intent(fragmentView.context, ProfileCardsActivity::class.java).apply {
                    putExtra("selected_category", categoryName)
                    putExtra(
                        "ProfileData",
                        UserAccountPrefsHelper.getInstance(fragmentView.context).getProfileDataInPref()
                    )
                }
                // The request code check below is case-sensitive, so a name that matched above
                // with different casing still gets REQ_CODE_FOR_LIKED_CARDS.
                startActivityForResult(
                    intent,
                    if (categoryName == CARDSPROFILE.CREATEDCARDS.value) {
                        REQ_CODE_FOR_CREATED_CARDS
                    } else {
                        REQ_CODE_FOR_LIKED_CARDS
                    }
                )
            }
        }
    }

    private fun setUpChildAdapters() {
        // parentPosition uses the same enum ordinals that updateCardsCategoryList compares with
        // each section's order. Both adapters report clicks back to this fragment.
        createdCardsAdapter = CardsListAdapter(parentPosition = CARDSPROFILE.CREATEDCARDS.ordinal, onCardClick = this)
        likedCardsAdapter = CardsListAdapter(parentPosition = CARDSPROFILE.LIKEDCARDS.ordinal, onCardClick = this)
    }

    fun setOnClickListeners() {
        // getView() is already set when onViewCreated calls this, so the listener is attached.
        getView()?.findViewById<AppCompatButton>(R.id.createCard_btn)?.setOnClickListener {
            HapticFeedbackUtil.vibrate(requireContext(), 188)
            context?.let { it1 ->
                val intent = Intent(it1, CardCreationMainActivity::class.java).apply {
                    // With CLEAR_TOP and SINGLE_TOP, an existing CardCreationMainActivity in the
                    // task is reused rather than stacked again.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("isCardCreationFromBookOverView", false)
                    putExtra("isCardCreationFromProfileCreateCard", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                }
                it1.startActivity(intent, null)
            }


        }
    }

    /**
     * Sorts the sections by order, then routes each one to the child adapter whose CARDSPROFILE
     * ordinal equals that order. A section with any other order is left out of both child
     * adapters.
     */
    private fun updateCardsCategoryList() {

        cardsList.sortBy { it.order }
        cardsList.forEachIndexed { index, it ->
            when (it.order) {
                CARDSPROFILE.CREATEDCARDS.ordinal -> {
                    createdCardsAdapter.updateWidthCount(
                        1.12f,
                        CARDSPROFILE.CREATEDCARDS.value
                    )
                    // Both sections take their cards from created_cards; checkCardsData reads the
                    // same field.
                    createdCardsAdapter.differ.submitList(it.created_cards)

                }
                CARDSPROFILE.LIKEDCARDS.ordinal -> {
                    likedCardsAdapter.updateWidthCount(1.12f, CARDSPROFILE.LIKEDCARDS.value)
                    likedCardsAdapter.differ.submitList(it.created_cards)
                }
            }

            // This runs inside the loop, so with two sections the full data set, layout manager
            // and adapter are set twice. The list is shown after the last pass.
            commonCardsAdapter.updateTotalDataSet(cardsList)

            getView()?.findViewById<RecyclerView>(R.id.cards_list)
                ?.setLayoutManager(LinearLayoutManager(fragmentView.context))
            getView()?.findViewById<RecyclerView>(R.id.cards_list)?.setAdapter(commonCardsAdapter)
            getView()?.findViewById<RecyclerView>(R.id.cards_list)?.visibility = View.VISIBLE



        }


    }

    fun processGetResponse(cardsList: List<CardsItem>) {
        cardListAdapter.differ.submitList(cardsList.toList())

    }

    /**
     * Gives CommonCardsAdapter the current cardsList and the two child adapters, so later loads
     * only need updateTotalDataSet and submitList.
     */
    private fun setupRecyclerView() {


        commonCardsAdapter =
            CommonCardsAdapter(
                fragmentView.context,
                cardsList,
                createdCardsAdapter,
                likedCardsAdapter,
                viewAllClickListener
            )
        commonCardsAdapter.updateTotalDataSet(cardsList)
        getView()?.findViewById<RecyclerView>(R.id.cards_list)?.setAdapter(commonCardsAdapter)
        getView()?.findViewById<RecyclerView>(R.id.cards_list)
            ?.setLayoutManager(LinearLayoutManager(getActivity()))

    }
    /**
     * resultCode and data are ignored; only the request code decides whether to refetch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQ_CODE_FOR_LIKED_CARDS) {
            cardsViewModel.getCardsOfOtherUser(
                UserAccountPrefsHelper.getInstance(fragmentView.context).getLoginId()
            )
        }
    }


    /**
     * Returns the created_cards of the first section whose name equals cardType exactly, case
     * included. With no match it returns a new empty list.
     */
    fun checkCardsData(cardType: String): ArrayList<CardsItem> {
        cardsList.forEach {

            if (cardType.equals(it.name)) {

                return it.created_cards

            }
        }
        return ArrayList()
    }

    /**
     * A true value from the shared session flag starts a fetch for the stored login id;
     * getCardsObserver sets the flag back to false after a 200 reply.
     */
    private val createdCardInserted = Observer<Boolean> { isInserted ->
        if (isInserted) {
            cardsViewModel.getCardsOfOtherUser(
                UserAccountPrefsHelper.getInstance(this.fragmentView.context).getLoginId()
            )

        }
    }

    /**
     * Refetches each time the shared isParentFragmentVisible value is true, so cards deleted
     * elsewhere drop out of the list.
     */
    val deleteCardObserver = Observer<Boolean> { isParentVisible ->
        if (isParentVisible) {
            cardsViewModel.getCardsOfOtherUser(
                UserAccountPrefsHelper.getInstance(fragmentView.context).getLoginId()
            )

        }
    }
    /**
     * Going online always starts a new fetch. Going offline only hides the error text and leaves
     * the other views as they are.
     */
    val networkObserver = Observer<Boolean> { isOnline ->
        isConnected = isOnline
        if (isConnected) {

            cardsViewModel.getCardsOfOtherUser(
                UserAccountPrefsHelper.getInstance(fragmentView.context).getLoginId()
            )

        } else {
            getView()?.findViewById<AppCompatTextView>(R.id.noCardsFound)?.setVisibility(View.GONE)
        }
    }

    override fun onResume() {
        super.onResume()

    }


    /**
     * The activity gets the position and section name through extras, but the card list itself
     * goes through SessionManagerHelper.createdLikedCardsItems. Like the view-all path, the
     * request code depends on an exact match with the CREATEDCARDS value.
     */
    override fun onCardClickListener(position: Int, cardType: String) {
        try {


            val cardDetailIntent =
                Intent(
                    fragmentView.context,
                    ProfileCardsActivity::class.java
                ).apply {
                    putExtra("position", position)
                    putExtra("CardHeader", cardType)
                    putExtra(
                        "ProfileData",
                        UserAccountPrefsHelper.getInstance(fragmentView.context)
                            .getProfileDataInPref()
                    )
                    putExtra("isCardClicked", true)

                }
            startActivityForResult(
                cardDetailIntent,
                if (cardType == CARDSPROFILE.CREATEDCARDS.value) {
                    REQ_CODE_FOR_CREATED_CARDS
                } else {
                    REQ_CODE_FOR_LIKED_CARDS
                }
            )
            SessionManagerHelper.getInstance().createdLikedCardsItems =
                checkCardsData(cardType)



        } catch (e: TransactionTooLargeException
        ) {
            // A failed launch is only logged at verbose level, so a click that fails leaves the
            // screen as it was.
            Log.v(Companion.javaClass.name, " TRANSACTION " + e)


        } catch (e: Exception
        ) {
            Log.v(Companion.javaClass.name, " EXCEPTION " + e)

        }
    }


}
