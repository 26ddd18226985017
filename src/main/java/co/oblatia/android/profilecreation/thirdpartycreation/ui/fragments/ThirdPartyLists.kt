/*
 * Shows another user's play lists, split into a created section and a saved section. onCreateView
 * reads the profile from the arguments, starts observing thirdpartyListBooks, asks the view model
 * for that user's lists, and then builds two row adapters wrapped by one sectioned adapter. When a
 * 200 response carries a non-empty list_info, LibraryDataHelper groups it into CategoryItem
 * entries, and updatePlayListData feeds each section and attaches the sectioned adapter. Empty,
 * non-200, unparsable or failed results show the listHint text instead. Tapping a list opens its
 * overview screen, and "view all" opens a full listing.
 */
package co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.activity.PlayListOverviewActivity
import co.oblatia.android.activity.PlayListViewAllActivity
import co.oblatia.android.adapter.LibrarySectionViewHolder
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.toArrayList
import co.oblatia.android.model.CategoryItem
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.ThirdPartyPlayListRecyclerViewAdapter
import co.oblatia.android.profilecreation.adapters.ThirdPartyPlayListSectionAdapter
import co.oblatia.android.profilecreation.models.ThirdPartyPlayList
import co.oblatia.android.utils.PlayListFilterThirdParty
import co.oblatia.android.viewmodel.CardsViewModel

class ThirdPartyLists : Fragment() {

    lateinit var fragmentView: View
    /**
     * Category groups built from the last successful response; each success replaces the whole
     * list, and updatePlayListData reads it.
     */
    var playListCategoryItem: ArrayList<CategoryItem> = ArrayList()
    /**
     * Stays null when there are no arguments or the "profileData" entry is not a profileDataPref,
     * because of the as? cast; login_id then falls back to 0L.
     */
    var userProfile: profileDataPref? = null
    lateinit var cardsViewModel: CardsViewModel
    private lateinit var createdListAdapter: ThirdPartyPlayListRecyclerViewAdapter
    private lateinit var savedListAdapter: ThirdPartyPlayListRecyclerViewAdapter
    private lateinit var playListsSectionedAdapter: ThirdPartyPlayListSectionAdapter


    /**
     * Unfiltered list_info from the last non-empty response, handed in full to the view-all screen
     * whatever category was tapped.
     */
    var viewAllList: List<PlayListInfoItem> = emptyList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_third_party_lists, container, false)
        // Scoped to the fragment, so the view model outlives a recreated view.
        cardsViewModel = ViewModelProvider(this)[CardsViewModel::class.java]

        if (arguments != null) {
            userProfile = arguments?.getSerializable("profileData") as? profileDataPref
        }
        // LiveData calls the observer only once viewLifecycleOwner is at least started, which is
        // after this method returns, so the adapters built below are ready before the first result
        // is handled.
        cardsViewModel.thirdpartyListBooks.observe(viewLifecycleOwner, bookListObserver)
        cardsViewModel.getListOfOtherUser(userProfile?.login_id ?: 0L)
        // The ordinal passed here tags the adapter's section and is the same value
        // updatePlayListData matches against CategoryItem.order.
        createdListAdapter = ThirdPartyPlayListRecyclerViewAdapter(
            emptyList(), PlayListFilterThirdParty.CREATED_LIST.ordinal, onListClickListener
        )
        savedListAdapter = ThirdPartyPlayListRecyclerViewAdapter(
            emptyList(), PlayListFilterThirdParty.SAVED_LIST.ordinal, onListClickListener
        )
        // Starts with no categories; updateTotalDataSet fills it after a successful load.
        playListsSectionedAdapter = ThirdPartyPlayListSectionAdapter(
            fragmentView.context,
            emptyList(),
            createdListAdapter,
            savedListAdapter,
            viewAllClickListener,
            onListClickListener
        )
        return fragmentView
    }

    val bookListObserver: Observer<IRNetworkResult> = Observer { result ->

        when (result) {
            is IRNetworkResult.Requesting -> {
                // While loading, both the list and the hint are hidden, so neither stale rows nor
                // the empty message shows.
                requireView().findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).visibility =
                    GONE
                requireView().findViewById<AppCompatTextView>(R.id.listHint).visibility =
                    GONE
            }
            is IRNetworkResult.Success -> {
                requireView().findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).visibility =
                    View.VISIBLE
                // Only code 200 counts as data; any other success code falls to the hint branch
                // below.
                if (result.response.code() == 200) {
                    val responseBody = result.response.body()
                    val thirdPartyPlayList = responseBody as? ThirdPartyPlayList
                    if (thirdPartyPlayList != null) {
                        // A null or empty list_info is treated like no lists: the hint shows and
                        // the RecyclerView is hidden.
                        if (thirdPartyPlayList.list_info!=null&&thirdPartyPlayList.list_info.size>0) {
                            viewAllList = thirdPartyPlayList.list_info
                            playListCategoryItem =
                                LibraryDataHelper.generateThirdPartyPlayList(
                                    fragmentView.context,
                                    thirdPartyPlayList.list_info,
                                    userProfile?.login_id ?: 0L
                                )
                            updatePlayListData()
                        } else {
                            requireView().findViewById<AppCompatTextView>(R.id.listHint).visibility =
                                VISIBLE
                            requireView().findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).visibility =
                                GONE
                        }
                    }else {
                        requireView().findViewById<AppCompatTextView>(R.id.listHint).visibility =
                            VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).visibility =
                            GONE
                    }
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.listHint).visibility =
                        VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).visibility =
                        GONE
                }
            }
            is IRNetworkResult.Failure -> {
                requireView().findViewById<AppCompatTextView>(R.id.listHint).visibility =
                    VISIBLE
                requireView().findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).visibility =
                    GONE
            }
            else -> {}
        }
    }


    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle): ThirdPartyLists {
            val fragment = ThirdPartyLists()
            fragment.arguments = bundle
            return fragment
        }

    }

    /**
     * Shared by both row adapters and the sectioned adapter, so a tap in any section ends up here.
     */
    private val onListClickListener = object : OnListsClickListener {

        override fun onListSelected(playListInfoItem: PlayListInfoItem) {

            // fragmentView.context is the inflater's context, which may not be an Activity, so
            // FLAG_ACTIVITY_NEW_TASK is added below before starting the screen.
            val context = fragmentView.context
            val intent = Intent(context, PlayListOverviewActivity::class.java).apply {
                // The whole tapped item is passed as JSON under "list_name".
                putExtraJson("list_name", playListInfoItem)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent, null)

        }

        // Creating a list is not offered on another user's profile, so this callback does nothing.
        override fun createListSelected() {

        }

        override fun showNoResultsMsg() {

        }

    }
    private val viewAllClickListener = object : LibrarySectionViewHolder.LibViewAllClickListener {
        override fun onViewAllClicked(categoryName: String, actionType: Int) {
            // The loop records the PlayListFilterThirdParty value whose text matches categoryName,
            // ignoring case; the check below opens the screen when such a match was found.
            var selectedCategoryVal = ""
            for (categories in PlayListFilterThirdParty.values()) {
                if (categories.value.equals(categoryName, true)) {
                    selectedCategoryVal = categories.value
                }
            }
            if (categoryName.equals(selectedCategoryVal, true)) {
                // context is null once the fragment is detached, and in that case the tap is
                // dropped.
                context?.let {
                        val intent = Intent(it, PlayListViewAllActivity::class.java).apply {
                            putExtra("selected_category", categoryName)
                            putExtra("ListsData", viewAllList.toArrayList())
                            // login_id is a nullable read here, so a missing profile puts a null
                            // extra rather than the 0L used for the request.
                            putExtra("LoginId", userProfile?.login_id)
                            putExtra("is_from_thirdparty_profile", true)
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        it.startActivity(intent, null)
                    }

            }
        }
    }

    /**
     * Routes each category to its section adapter by order. Any other order value is ignored, and
     * a null playLists becomes an empty list. The layout manager and adapter are set again on
     * every call, and only then does the sectioned adapter get the full category list. For
     * example, a response with only created lists updates createdListAdapter, while
     * savedListAdapter keeps whatever rows it already had.
     */
    fun updatePlayListData() {
        playListCategoryItem.forEach { categoryItem ->
            when (categoryItem.order) {
                PlayListFilterThirdParty.CREATED_LIST.ordinal -> {
                    createdListAdapter.updateDataSet(categoryItem.playLists ?: emptyList())
                }
                PlayListFilterThirdParty.SAVED_LIST.ordinal -> {
                    savedListAdapter.updateDataSet(categoryItem.playLists ?: emptyList())
                }
            }
        }
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        fragmentView.findViewById<RecyclerView>(R.id.thirdPartyListBooksRecyclerView).adapter =
            playListsSectionedAdapter

        playListsSectionedAdapter.updateTotalDataSet(playListCategoryItem)
    }


}
