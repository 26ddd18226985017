/*
 * Shows another user's created and liked cards as a sectioned, scrollable list and opens the
 * detail screens for them. onCreateView reads the profile from the arguments, and onViewCreated
 * starts a fetch for that user's cards. It then builds two child CardsListAdapter instances and
 * wraps them in one outer CommonCardsAdapter, so setUpChildAdapters must run before
 * setupRecyclerView. The observer switches between the loading, list and error views, splits a
 * successful response into ordered sections and feeds each child adapter. Tapping a card or a
 * "view all" header pushes another fragment and hides this one, and onHiddenChanged fetches again
 * when this fragment is shown.
 */
package co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.CardsListAdapter
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.CommonCardsAdapter
import co.oblatia.android.profilecreation.models.LikedCreatedCardResponse
import co.oblatia.android.profilecreation.models.Notification
import co.oblatia.android.profilecreation.thirdpartycreation.ui.ThirdPartyProfileActivity
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.CARDSPROFILE
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CardsViewModel

/**
 * Passes itself to both child adapters as their card click listener, so taps from either section
 * land in onCardClickListener.
 */
class ThirdPartyCardFragment : Fragment(), CardsListAdapter.onCardClickListener {

    lateinit var fragmentView: View
    lateinit var cardsViewModel: CardsViewModel
    lateinit var commonCardsAdapter: CommonCardsAdapter
    private lateinit var createdCardsAdapter: CardsListAdapter
    private lateinit var likedCardsAdapter: CardsListAdapter
    /**
     * Starts empty, so the outer adapter first shows no sections; each successful fetch with any
     * cards replaces the whole list rather than appending to it.
     */
    var cardsList = ArrayList<LikedCreatedCardResponse>()
    lateinit var fullScreenCardFragment: FullScreenCardFragment
    lateinit var seeAllCardsFragment: SeeAllCardsFragment
    /**
     * Stays null when there are no arguments or the stored value is not a profileDataPref; fetches
     * then use login_id 0L.
     */
    var userProfile: profileDataPref? = null
    var notification: Notification? = null

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): ThirdPartyCardFragment {
            val fragment = ThirdPartyCardFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        fragmentView = inflater.inflate(R.layout.fragment_third_party_card, container, false)
        // The provider is scoped to this fragment, so the ViewModel and its LiveData outlive view
        // recreation but not the fragment itself.
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)
        if (arguments != null) {
            // The safe cast yields null instead of throwing when the stored object has another
            // type.
            userProfile = requireArguments().getSerializable("profileData") as? profileDataPref
        }
        return fragmentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // callbacks do not touch a detached view hierarchy.
        cardsViewModel.cardsOfOtherUser.observe(viewLifecycleOwner, createdCardsObserver)
        cardsViewModel.getCardsOfOtherUser(userProfile?.login_id ?: 0L)
        setUpChildAdapters()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        commonCardsAdapter = CommonCardsAdapter(
            fragmentView.context,
            cardsList,
            createdCardsAdapter,
            likedCardsAdapter,
            viewAllClickListener
        )
        // At this point cardsList is still empty; real sections arrive later through
        // updateCardsCategoryList.
        commonCardsAdapter.updateTotalDataSet(cardsList)
        view?.findViewById<RecyclerView>(R.id.thirdParty_cards_list)?.apply {
            adapter = commonCardsAdapter
            layoutManager = LinearLayoutManager(activity)
        }
    }

    /**
     * Requesting shows only the loader, Success hides the loader and shows either the sections or
     * the error text, and Failure shows only the error text.
     */
    val createdCardsObserver = Observer<IRNetworkResult> { result ->
        if (result is IRNetworkResult.Requesting) {
            view?.findViewById<View>(R.id.createdCardsLoadingView)?.isVisible = true
            view?.findViewById<RecyclerView>(R.id.thirdParty_cards_list)?.isVisible = false
            view?.findViewById<AppCompatTextView>(R.id.cardsErrorMessage)?.isVisible = false
            AppUtils.updateLoaderImage(
                fragmentView.context,
                view!!.findViewById<View>(R.id.createdCardsLoadingView)
                    .findViewById<IRAppImageView>(R.id.loaderImage)
            )
            // The loader's text message is hidden, so only the loader image is shown while
            // requesting.
            fragmentView.findViewById<View>(R.id.createdCardsLoadingView)
                .findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility = View.GONE
        } else if (result is IRNetworkResult.Success) {
            view?.findViewById<View>(R.id.createdCardsLoadingView)?.isVisible = false
            val createdCardsDataResponse = result.response.body()
            // A null body or a body of any other type falls through to the error message.
            if (createdCardsDataResponse is LikedCreatedCardResponse) {
                (result.response.body() as? LikedCreatedCardResponse)?.let {
                    // When both card lists are empty, the list stays hidden from the Requesting
                    // state and only the error text appears.
                    if (it.created_cards.size > 0 || it.liked_cards.size > 0) {
                        cardsList = LibraryDataHelper
                            .generateSpecifiedSectionForCards(it)
                        updateCardsCategoryList()
                    } else {
                        view?.findViewById<AppCompatTextView>(R.id.cardsErrorMessage)?.isVisible =
                            true
                    }
                }
            } else {
                view?.findViewById<AppCompatTextView>(R.id.cardsErrorMessage)?.isVisible = true
            }
        } else if (result is IRNetworkResult.Failure) {
            view?.findViewById<View>(R.id.createdCardsLoadingView)?.isVisible = false
            view?.findViewById<RecyclerView>(R.id.thirdParty_cards_list)?.isVisible = false
            view?.findViewById<AppCompatTextView>(R.id.cardsErrorMessage)?.isVisible = true
        }
    }

    fun setUpChildAdapters() {
        createdCardsAdapter = CardsListAdapter(CARDSPROFILE.CREATEDCARDS.ordinal, this)
        likedCardsAdapter = CardsListAdapter(CARDSPROFILE.LIKEDCARDS.ordinal, this)
    }

    private fun updateCardsCategoryList() {
        // Sorts sections by their order field, which the when below compares with CARDSPROFILE
        // ordinals, so sections appear in enum order.
        cardsList.sortBy { it.order }
        cardsList.forEach {
            when (it.order) {
                CARDSPROFILE.CREATEDCARDS.ordinal -> {
                    createdCardsAdapter.updateWidthCount(1.12f, CARDSPROFILE.CREATEDCARDS.value)
                    createdCardsAdapter.differ.submitList(it.created_cards)
                }

                CARDSPROFILE.LIKEDCARDS.ordinal -> {
                    likedCardsAdapter.updateWidthCount(1.12f, CARDSPROFILE.LIKEDCARDS.value)
                    likedCardsAdapter.differ.submitList(it.created_cards)
                }
            }
            // Runs once per section, so the outer adapter, visibility and layout manager are
            // refreshed again after each child adapter is updated.
            commonCardsAdapter.updateTotalDataSet(cardsList)
            view?.findViewById<RecyclerView>(R.id.thirdParty_cards_list)?.isVisible = true
            view?.findViewById<RecyclerView>(R.id.thirdParty_cards_list)?.layoutManager = LinearLayoutManager(fragmentView.context)
            view?.findViewById<RecyclerView>(R.id.thirdParty_cards_list)?.adapter = commonCardsAdapter
        }
    }

    val viewAllClickListener =
        object : LibrarySectionViewHolder.LibViewAllClickListener {
            override fun onViewAllClicked(categoryName: String, position: Int) {
                // After the loop, selectedCategory holds the CARDSPROFILE value whose text matches
                // categoryName, ignoring case.
                var selectedCategory: String = ""
                CARDSPROFILE.values().forEach { cardPos ->
                    if (cardPos.value.equals(categoryName, true)) {
                        selectedCategory = cardPos.value
                    }
                }
                // Navigation happens only when the header name matches one of the CARDSPROFILE
                // values; any other name does nothing.
                if (categoryName.equals(selectedCategory, true)) {
                    val bundle = Bundle()
                    bundle.putString("selected_category", categoryName)
                    // This key is spelled "ProfileData", unlike the "profileData" key this
                    // fragment reads from its own arguments.
                    bundle.putSerializable("ProfileData", userProfile)
                    seeAllCardsFragment = SeeAllCardsFragment.newInstance()
                    seeAllCardsFragment.arguments = bundle
                    // Replace plus addToBackStack lets the back button return here, and hiding
                    // this fragment triggers onHiddenChanged.
                    activity?.supportFragmentManager?.beginTransaction()
                        ?.replace(
                            R.id.fl_childProfileView,
                            seeAllCardsFragment,
                            null
                        )?.addToBackStack(null)?.hide(this@ThirdPartyCardFragment)
                        ?.commit()
                }
            }
        }

    /**
     * The bundle carries only the tapped position and the header, so the card items are handed
     * over through the SessionManagerHelper singleton. For example, with two sections and cardType
     * equal to CARDSPROFILE.CREATEDCARDS.value, cardsList[0].created_cards is stored. With no
     * sections, nothing is stored.
     */
    override fun onCardClickListener(position: Int, cardType: String) {
        val bundle = Bundle()
        bundle.putInt("position", position)
        bundle.putString("CardHeader", cardType)
        if (cardsList.size >= 2) {
            SessionManagerHelper.getInstance()
                .createdLikedCardsItems = if (cardType == CARDSPROFILE.CREATEDCARDS.value) cardsList[0].created_cards else cardsList[1].created_cards
        } else if (cardsList.size == 1) {
            SessionManagerHelper.getInstance()
                .createdLikedCardsItems = if (cardType == CARDSPROFILE.CREATEDCARDS.value) cardsList[0].created_cards else cardsList[0].created_cards
        }
        bundle.putSerializable("ProfileData", userProfile)
        fullScreenCardFragment = FullScreenCardFragment.newInstance()
        fullScreenCardFragment.arguments = bundle
        // Uses add rather than replace, so this fragment's view is kept while hidden, and popping
        // the back stack shows it again.
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.fl_childProfileView, fullScreenCardFragment, null)
            ?.addToBackStack(null)?.hide(this@ThirdPartyCardFragment)?.commit()
    }

    /**
     * Runs when a pushed fragment hides or reveals this one: the activity's static textView
     * follows this fragment's visibility, and each reveal fetches the cards again so the list
     * reflects changes made on the detail screens.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.e("onHidden", "onHidden Called")
        if (!hidden) {
            ThirdPartyProfileActivity.textView?.isVisible = true
            cardsViewModel.getCardsOfOtherUser(userProfile?.login_id ?: 0L)
        } else {
            ThirdPartyProfileActivity.textView?.isVisible = false
        }
    }
}
