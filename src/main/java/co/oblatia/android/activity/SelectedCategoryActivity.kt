/*
 * Shows a three-column grid of books for one category, one author or one category URL, and loads
 * further pages as the user scrolls. initGUI reads the intent extras, builds the adapter and grid,
 * starts the first load and registers the LiveData observer. loadBooksByCategory picks which view
 * model request to run. Each result comes back through selectedCategoryObserver into
 * processCategoriesResponse, which advances offsetLimit, sets hasNextSetOfData and clears
 * isLoadingMoreItems; the scroll listener checks those flags before asking for the next page. Back
 * handling and onResume deal with screens opened from a shared link.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.GridCategoryItemsRecyclerAdapter
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.DiscoverResponse
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.view.IRAppImageView
import co.oblatia.android.viewmodel.CategoryViewModel
import kotlinx.android.synthetic.main.selected_category_layout.*

class SelectedCategoryActivity : BaseActivityWithAudioPlayer() {
    private lateinit var viewModel: CategoryViewModel
    private lateinit var categoryItemsRecyclerAdapter: GridCategoryItemsRecyclerAdapter
    // Id used by the category and author requests; it becomes 1 when the extras lack an id, and
    // stays 0 only when there are no extras at all.
    private var selectedCatId = 0
    // When non-empty, this URL takes priority over selectedCatId in loadBooksByCategory and is
    // also what the share button sends.
    private var selectedCatUrl: String? = null
    // Stops the scroll listener from firing a second page request while one is in flight; it is
    // set true before each paged load and cleared on success or failure.
    private var isLoadingMoreItems = false
    // False until a response shows a full page came back, so the first load can never trigger
    // paging by itself.
    private var hasNextSetOfData = false
    // Offset for the next request, moved forward from the server's offset in
    // processCategoriesResponse.
    private var offsetLimit = 0

    override fun getLayoutId(): Int = R.layout.selected_category_layout

    override fun onGlobalPlayerState(playerVisible: Boolean) {
        /**
         * Keeping main container margin bottom according to global audio view visibility state
         */
        if (playerVisible) {
            selectedCategoryParentLayout.setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            selectedCategoryParentLayout.setMargins(0, 0, 0, 0)
        }
    }

    override fun initGUI() {
        // Captured by the scroll listener below, so later page loads make the same
        // author-or-category choice as the first one.
        var isBooksByAuthor = false
        intent.extras?.let {
            categoryTitleView.text = it.getString("selected_category")
            selectedCatId = it.getInt("selected_category_id", 1)
            selectedCatUrl = it.getString("selected_category_url")
            isBooksByAuthor = it.getBoolean("books_by_author")
        }

        viewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)

        categoryItemsRecyclerAdapter = GridCategoryItemsRecyclerAdapter(
            emptyList(),
            R.layout.discover_see_all_category_item,
            onBookClickListener
        )

        val gridLayoutManager: GridLayoutManager
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape
            gridLayoutManager =
                GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        } else {
            // In portrait
            gridLayoutManager =
                GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        }

        categoryFragRecyclerView.layoutManager = gridLayoutManager
        categoryFragRecyclerView.adapter = categoryItemsRecyclerAdapter
        offsetLimit = 0

        categoryFragRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val visibleItemCount = gridLayoutManager.childCount
                val totalItemCount = gridLayoutManager.itemCount
                val firstVisibleItemPosition =
                    gridLayoutManager.findFirstVisibleItemPosition()
                // Asks for the next page only when nothing is loading, more data is expected and
                // the last item is fully on screen. For example, with 100 items, the first visible
                // item at 88 and 12 children laid out, 88 + 12 reaches 100 and position 99 is
                // completely visible, so the load fires.
                if (!isLoadingMoreItems && hasNextSetOfData) {
                    if (gridLayoutManager.findLastCompletelyVisibleItemPosition()
                        == totalItemCount - 1
                        && visibleItemCount + firstVisibleItemPosition >= totalItemCount
                        && firstVisibleItemPosition >= 0
                    ) {
                        isLoadingMoreItems = true
                        loadBooksByCategory(isBooksByAuthor, offsetLimit)
                    }
                }
            }
        })

        loadBooksByCategory(isBooksByAuthor, offsetLimit)
        // Registering after the first load still receives its result, because LiveData hands its
        // latest value to an observer once the activity becomes active.
        registerLiveDataObservers()

        backIcon.setOnClickListener {
            onBackPressed()
        }

        categoryShare.setSingleOnClickListener {
            val catTitle = categoryTitleView.text.toString()
            // Falls back to an empty URL; loadBooksByCategory hides the share icon in that case.
            ShareUtils.shareCategory(this, catTitle, selectedCatUrl ?: "")
        }

    }

    // Only book taps do anything; audio book and author taps are ignored.
    private val onBookClickListener = object : OnBookClickListener {
        override fun onAudioBookSelected(fullaudiobooksItem: BooksItem) {
        }

        override fun onBookSelected(booksItem: BooksItem) {
            // The selected book is handed over through the session singleton; the intent only
            // carries the source title.
            SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
            val intent = Intent(
                this@SelectedCategoryActivity,
                BookOverViewActivity::class.java
            )
            intent.putExtra("title", getFromSource())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A negative request code makes this behave like startActivity, so no result comes
            // back to this activity.
            startActivityForResult(intent, -1)
        }

        override fun onAuthorSelected(booksItem: BooksItem, position: Int) {
        }

        override fun getFromSource(): String {
            return resources.getString(R.string.view_all_text)
        }

    }

    // The offsetLimit parameter shadows the field; both the first load and the scroll listener
    // pass the field's current value.
    fun loadBooksByCategory(isBooksByAuthor: Boolean, offsetLimit: Int) {
        // A category URL wins over the id, and only then is the share icon shown, since sharing
        // uses that URL.
        if (!selectedCatUrl.isNullOrEmpty()) {
            categoryShare.visibility = View.VISIBLE
            viewModel.getPlaylistsByCategoryUrl(
                selectedCatUrl!!,
                offsetLimit,
                AppConstants.BOOKS_LIMIT
            )
        } else {
            categoryShare.visibility = View.GONE
            if (isBooksByAuthor) {
                viewModel.getBooksByAuthor(selectedCatId, offsetLimit)
            } else {
                viewModel.getBooksByCategory(selectedCatId, offsetLimit)
            }
        }
    }

    override fun onBackPressed() {
        val source = intent.getStringExtra("title") ?: ""
        // When opened from a shared link as the only activity in its task, back opens
        // BottomNavigationActivity with fragment_id 1 and closes this screen instead of just
        // leaving the task.
        if (isTaskRoot && source.isNotEmpty() && source == GAConstants.Property.FROM_SHARE_SOURCE) {
            val splashIntent = Intent(this, BottomNavigationActivity::class.java)
            splashIntent.putExtra("fragment_id", 1)
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityForResult(splashIntent, -1)
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        val bookTitle = categoryTitleView.text.toString()
        // Records this screen's title under the Category key each time it comes back to the
        // foreground.
        SessionManagerHelper.getInstance().updateShareIntentMap("Category", bookTitle)
    }

    private fun registerLiveDataObservers() {
        viewModel.selectedCategoryResponse.observe(this, selectedCategoryObserver)
    }

    /**
     * Listens to the responses of network calls with the help of LiveData
     */
    private val selectedCategoryObserver = Observer<IRNetworkResult?> { state ->
        when (state) {
            is IRNetworkResult.Requesting -> {
                categoryFragLoadingView.visibility = View.VISIBLE
                // On the first load hasNextSetOfData is still false, so the empty grid is hidden
                // behind the loader; on later pages the rows already loaded stay visible.
                categoryFragRecyclerView.visibility =
                    if (hasNextSetOfData) View.VISIBLE else View.GONE
                AppUtils.updateLoaderImage(
                    this,
                    categoryFragLoadingView.findViewById<IRAppImageView>(R.id.loaderImage)
                )
                categoryFragLoadingView.findViewById<AppCompatTextView>(R.id.loaderGifMessage).visibility =
                    View.GONE
            }
            is IRNetworkResult.Success -> {
                // A body that is not a DiscoverResponse becomes null and is treated as an error
                // there.
                processCategoriesResponse(state.response.body() as? DiscoverResponse)
            }
            is IRNetworkResult.Failure -> {
                // Clearing the flag lets the next scroll to the bottom retry the same offset,
                // because offsetLimit was not advanced.
                isLoadingMoreItems = false
                categoryFragLoadingView.visibility = View.GONE
                categoryFragRecyclerView.visibility = View.VISIBLE
                Toast.makeText(
                    this@SelectedCategoryActivity,
                    resources.getString(R.string.oops_error_text),
                    Toast.LENGTH_SHORT
                ).show()
            }
            null -> {
            }
        }
    }

    private fun processCategoriesResponse(response: DiscoverResponse?) {
        // A missing body closes the screen after showing the error toast.
        if (response == null) {
            Toast.makeText(
                this@SelectedCategoryActivity,
                resources.getString(R.string.oops_error_text),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        } else {
            // The next offset is the server's offset plus 100, and a page of exactly 100 books
            // means more may follow. For example, offset 0 with 100 books gives offsetLimit 100
            // and paging stays on, while 40 books turns paging off.
            offsetLimit = response.offset + 100
            hasNextSetOfData = response.books.size == 100
            isLoadingMoreItems = false

            categoryFragLoadingView.visibility = View.GONE
            categoryFragRecyclerView.visibility = View.VISIBLE

            // A null or empty book list is passed on as an empty list.
            categoryItemsRecyclerAdapter.updateDataSet(if (response.books.isNullOrEmpty()) emptyList() else response.books)
        }
    }
}
