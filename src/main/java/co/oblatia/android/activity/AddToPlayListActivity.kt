/*
 * Lets the user pick one of their own playlists to add a book to; the book's id, object id, title
 * and author arrive as intent extras. initGUI fills a RecyclerView adapter from playlists cached
 * in UserAccountPrefsHelper, then asks PlayListOverviewViewModel for up to 100 user lists from
 * offset 0 and observes both that result and the add-to-list result. Fresh server lists are
 * written to the prefs cache and the adapter is reloaded from it, and onResume does the same once
 * a WorkManager job finishes. Tapping a list sends the add request, which closes the screen on
 * success, while creating a list routes to account sign-in or to list creation.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import co.oblatia.android.R
import co.oblatia.android.adapter.OnListsClickListener
import co.oblatia.android.adapter.PlayListsRecyclerAdapter
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.utils.PlayListFilter
import co.oblatia.android.viewmodel.PlayListOverviewViewModel

class AddToPlayListActivity : BaseActivityWithAudioPlayer() {

    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    /**
     * Zero means no book was passed in, and onListSelected then just closes the screen instead of
     * sending a request.
     */
    var selectedBookId: Long = 0
    private var selectedBookObjId = ""
    private var selectedBookTitle = ""
    private var selectedBookAuthor = ""
    private lateinit var playListsRecyclerAdapter: PlayListsRecyclerAdapter


    override fun onResume() {
        super.onResume()
        playListOverviewViewModel.getUpdatedListDataFromWorker()
        // Depends on initGUI having set playListOverviewViewModel before this runs. It watches the
        // WorkInfo for the request id returned by the view model; isFinished is true for
        // succeeded, failed and cancelled work alike, so the adapter is reloaded from the prefs
        // cache whatever the outcome.
        WorkManager.getInstance(this).getWorkInfoByIdLiveData((playListOverviewViewModel.getUpdatedListDataFromWorker().id))
            .observe(this, {
                if (it.state.isFinished) {
                    val userPlayList =
                        UserAccountPrefsHelper.getInstance(this)
                            .userCreatedPlayLists
                    playListsRecyclerAdapter.updateDataSet(userPlayList)

                }
            })
    }

    override fun initGUI() {

        // Cached lists are shown right away, before the network call below returns.
        val userPlayList =
            UserAccountPrefsHelper.getInstance(this).userCreatedPlayLists
        playListsRecyclerAdapter = PlayListsRecyclerAdapter(
            userPlayList,
            PlayListFilter.MY_LISTS.ordinal,
            onListClickListener = onListClickListener
        )
        playListsRecyclerAdapter.isFromAddToPlayListScreen = true
        val addBookToPlayListRv = findViewById<RecyclerView>(R.id.listItemsRecyclerView)
        addBookToPlayListRv.layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        addBookToPlayListRv.adapter = playListsRecyclerAdapter

        playListOverviewViewModel =
            ViewModelProvider(this).get(PlayListOverviewViewModel::class.java)
        // Missing extras leave the defaults in place: id 0, and empty strings via orEmpty for null
        // values.
        if (intent.extras != null) {
            selectedBookId = intent.getLongExtra("extra_book_id", 0)
            selectedBookObjId = intent.getStringExtra("object_id").orEmpty()
            selectedBookTitle = intent.getStringExtra("title").orEmpty()
            selectedBookAuthor = intent.getStringExtra("author").orEmpty()
        }

        //get user specific list
        playListOverviewViewModel.getUserSpecificLists(100, 0)

        // Both observers are property initializers, so they already exist when initGUI registers
        // them; being bound to this activity's lifecycle, they stop receiving results once it is
        // destroyed.
        playListOverviewViewModel.addTitleToListResponse.observe(this, addToListObserver)

        playListOverviewViewModel.userSpecificListsResponse.observe(
            this,
            userSpecificListsObserver
        )

        val search = findViewById<SearchView>(R.id.searchInAddList)
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false keeps SearchView's default submit handling. The same filter also
                // runs on every text change below, so a submit only repeats the last filter.
                playListsRecyclerAdapter.filter.filter(query)
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                playListsRecyclerAdapter.filter.filter(query)
                return false
            }
        })

        findViewById<AppCompatImageView>(R.id.actionCloseIcon).setOnClickListener {
            finish()
        }
    }

    /**
     * An observer object for Retrofit call back
     */
    private val addToListObserver = Observer<IRNetworkResult> { response ->
        if (response !is IRNetworkResult.Requesting) {
            when (response) {
                is IRNetworkResult.Success -> {
                    // A Success wraps any HTTP response. Only a 2xx code counts as added, which
                    // shows a toast and closes the screen.
                    if (response.response.isSuccessful) {
                        Toast.makeText(
                            this,
                            resources.getString(R.string.adding_book_to_selected_playlist),
                            Toast.LENGTH_SHORT
                        ).show()
                        finish()
                    } else {
                        // Among error codes, only the conflict code shows the server's message;
                        // any other error code gives no feedback.
                        if (response.response.code() == NetworkConstants.CONFLICT_ERROR_CODE) {
                            val errorResponseMessage =
                                AppUtils.getErrorMessageFromResponse(response.response)
                            // An empty parsed message suppresses the toast entirely.
                            if (errorResponseMessage.isNotEmpty()) {
                                Toast.makeText(
                                    this,
                                    errorResponseMessage,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
                }
                is IRNetworkResult.Failure -> {
                    // A Failure gets a generic error toast, and the screen stays open.
                    Toast.makeText(
                        this,
                        resources.getString(R.string.oops_error_text),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                else -> {}
            }
        }
    }

    /**
     * Retrofit call back to get user specific list
     */
    private val userSpecificListsObserver = Observer<IRNetworkResult> { response ->
        if (response !is IRNetworkResult.Requesting) {
            when (response) {
                is IRNetworkResult.Success -> {
                    // Only exactly 200 is handled; any other code leaves the cached lists on
                    // screen.
                    if (response.response.code() == 200) {
                        val listResponseModel = response.response.body() as ListResponseModel?
                        listResponseModel?.let {
                            // A null or empty playListInfo leaves the cache untouched, so an empty
                            // server reply never clears the lists shown.
                            if (!it.playListInfo.isNullOrEmpty()) {
                                // The adapter is refilled from the prefs helper after the update,
                                // so it shows the stored lists rather than the raw response.
                                UserAccountPrefsHelper.getInstance(this).updateUserPlayLists(it.playListInfo)
                                playListsRecyclerAdapter.updateDataSet(
                                    UserAccountPrefsHelper.getInstance(this).userCreatedPlayLists
                                )
                            }
                        }
                    }
                }
                is IRNetworkResult.Failure -> {
                }
                else -> {}
            }
        }
    }

    /**
     * Lazy, so the listener is built on first use, when initGUI passes it to the adapter.
     */
    private val onListClickListener: OnListsClickListener by lazy {
        object : OnListsClickListener {
            override fun onListSelected(playListInfoItem: PlayListInfoItem) {
                // Only an explicit false blocks the action; a null value lets the request go
                // ahead.
                if (SessionManagerHelper.getInstance().networkLiveData.value == false) {
                    Toast.makeText(
                        this@AddToPlayListActivity,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // For example, with no extra_book_id the id stays 0, and tapping a list closes the
                // screen without adding anything.
                if (selectedBookId != 0L) {
                    playListOverviewViewModel.addBookToPlayList(
                        selectedBookId, selectedBookObjId,
                        selectedBookTitle,
                        selectedBookAuthor,
                        playListInfoItem.listName,
                        playListInfoItem.listOwnerName,
                        playListInfoItem.listId
                    )

                } else {
                    finish()
                }
            }

            override fun createListSelected() {

                if (SessionManagerHelper.getInstance().networkLiveData.value == false) {
                    Toast.makeText(
                        this@AddToPlayListActivity,
                        resources.getString(R.string.no_internet_taost_message),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // An empty account email sends the user to AccountActivity first. Otherwise
                // CreateListActivity opens carrying should_add_to_list and the book id.
                if (UserAccountPrefsHelper.getInstance(this@AddToPlayListActivity).emailFromAccount.isEmpty()) {
                    val intent =
                        Intent(
                            this@AddToPlayListActivity,
                            AccountActivity::class.java
                        )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // A negative request code means no result is delivered back to this activity.
                    startActivityForResult(intent, -1)
                } else {
                    val intent =
                        Intent(this@AddToPlayListActivity, CreateListActivity::class.java)
                    intent.putExtra("should_add_to_list", true)
                    intent.putExtra("extra_book_id", selectedBookId)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivityForResult(intent, -1)
                }
            }

            override fun showNoResultsMsg() {
                Toast.makeText(
                    this@AddToPlayListActivity,
                    resources.getString(R.string.no_results_for_search_text),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }
    }

    /**
     * Adds a bottom margin of the action bar height while the global player is visible and removes
     * it otherwise; both branches look up the same view.
     */
    override fun onGlobalPlayerState(isVisible: Boolean) {
        if (isVisible) {
            val layoutParams =
                findViewById<LinearLayout>(R.id.addToPlayListParent)
            layoutParams.setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            val layoutParams =
                findViewById<LinearLayout>(R.id.addToPlayListParent)
            layoutParams.setMargins(0, 0, 0, 0)
        }
    }

    override fun getLayoutId(): Int = R.layout.add_to_playlist_activity
}
