/*
 * Shows one library section as a three-column grid of books and pages more rows in as the user
 * scrolls. initGUI reads the section title and flags from the intent extras, picks the source list
 * (suggested books, another profile's books, or the user's own library section) and builds the
 * adapter and scroll listener. onResume then reloads the list through updateWithLatestDataset,
 * which uses the lateinit adapter, so initGUI must already have run. The click listeners send
 * library, finished and download actions to BookMoreOptionsHelper and remove rows locally. The
 * activity closes itself once the adapter has no rows left.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.adapter.LibraryItemClickListener
import co.oblatia.android.adapter.LibraryItemsSeeAllRecyclerAdapter
import co.oblatia.android.adapter.OnBookClickListener
import co.oblatia.android.billing.IRBillingManager
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.LibraryDataHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.DownloadBookResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.LibraryFilter
import co.oblatia.android.utils.LibraryFilterThirdParty
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.viewmodel.CategoryViewModel
import java.util.ArrayList

class SelectedLibSectionActivity : BaseActivityWithAudioPlayer() {

    /**
     * Set from the "is_from_thirdparty_profile" extra; selects the third-party book lookup and the
     * LibraryFilterThirdParty enum for the filter ordinal.
     */
    private var isFromThirdPartyLibrary :Boolean = false
    /**
     * Set from the "is_from_self_profile" extra and passed to the third-party lookup.
     */
    private var isSelfProfile :Boolean = false
    /**
     * Full source list for the section; removals rebuild it with the minus operator instead of
     * changing it in place.
     */
    var categoryItemsList: List<BooksItem> = mutableListOf()
    /**
     * First page of categoryItemsList: up to 9 items after initGUI, up to 10 after each reload;
     * addNextSetOfData resets it to an empty list.
     */
    var categoryItemsListPagination: List<BooksItem> = mutableListOf()
    /**
     * Holds the list returned by SessionManagerHelper.viewAllProfileLibraryBooks, which onDestroy
     * clears.
     */
    private var thirdPartyBookList :ArrayList<BooksItem> = arrayListOf()
    private lateinit var categoryItemsSeeAllRecyclerAdapter: LibraryItemsSeeAllRecyclerAdapter
    private lateinit var viewModel: CategoryViewModel
    /**
     * Size of the full source list; the scroll listener only pages while the adapter's item count
     * is at most this value.
     */
    internal var setOfDataLimit: Int = 0
    /**
     * Starts true and is only ever set to false, in addNextSetOfData.
     */
    internal var hasNextSetOfData: Boolean = true // Whether more items remain to be paged into the list
    /**
     * While the global player is showing, the parent layout gets a bottom margin equal to the
     * action bar height; otherwise the margin goes back to 0.
     */
    override fun onGlobalPlayerState(isPlayerShowing: Boolean) {
        if (isPlayerShowing)
            setMargins(findViewById<LinearLayout>(R.id.selectedCategoryParentLayout), 0, 0, 0, AppUtils.getActionbarHeight(this))
        else
            setMargins(findViewById<LinearLayout>(R.id.selectedCategoryParentLayout), 0, 0, 0, 0)
    }
    override fun getLayoutId(): Int {
        return R.layout.selected_category_layout
    }

    override fun onResume() {
        super.onResume()
        //notify the recyclerView on the current screen
        updateWithLatestDataset()
    }

    /**
     * Uses the same three-way source choice as initGUI, but reads the section name from the
     * displayed title instead of the intent. The title check ignores case. With 25 books the
     * adapter gets the first 10 and setOfDataLimit becomes 25.
     */
    private fun updateWithLatestDataset(){
        categoryItemsList = if(findViewById<AppCompatTextView>(R.id.categoryTitleView).text.toString()
                .equals(resources.getString(R.string.library_suggestion_books_title), true)
        ){
            SessionManagerHelper.getInstance().suggestedBooks

        } else if(isFromThirdPartyLibrary){
            //get third party books
            LibraryDataHelper.getSpecifiedSectionThirdPartyBooks(this, findViewById<AppCompatTextView>(R.id.categoryTitleView).text.toString(),thirdPartyBookList,isSelfProfile)
        } else{
            LibraryDataHelper.getSpecifiedSectionLibraryBooks(this, findViewById<AppCompatTextView>(R.id.categoryTitleView).text.toString())
        }

        categoryItemsListPagination = if (categoryItemsList.size > 10) categoryItemsList.take(10) else  categoryItemsList
        setOfDataLimit = categoryItemsList.size
        categoryItemsSeeAllRecyclerAdapter.updateDataSet(categoryItemsListPagination as MutableList<BooksItem>)
        // Dismiss the activity if the adapter item count is zero when user perform some operations
        if(categoryItemsSeeAllRecyclerAdapter.itemCount == 0) finish()

    }
    override fun initGUI() {
        // The share icon is always hidden on this screen.
        findViewById<AppCompatImageView>(R.id.categoryShare).visibility = View.GONE

        // Without extras both flags stay false and categoryItemsList stays empty, so the adapter
        // starts with no items.
        if(intent.extras != null){
            //get intent data
            val selectedCategory : String? = intent.getStringExtra("selected_category")
            isFromThirdPartyLibrary = intent.getBooleanExtra("is_from_thirdparty_profile",false)
            isSelfProfile = intent.getBooleanExtra("is_from_self_profile",false)
            thirdPartyBookList = SessionManagerHelper.getInstance().viewAllProfileLibraryBooks

            findViewById<AppCompatTextView>(R.id.categoryTitleView).text = selectedCategory
            // If the extra is missing, selectedCategory is null and the case-insensitive equals
            // returns false, so the lookup runs with an empty section name.
            categoryItemsList = if(selectedCategory.equals(resources.getString(R.string.library_suggestion_books_title), true)){
                  SessionManagerHelper.getInstance().suggestedBooks
            }
            else if(isFromThirdPartyLibrary){
                //set third party data
                LibraryDataHelper.getSpecifiedSectionThirdPartyBooks(this, selectedCategory?:"",thirdPartyBookList,isSelfProfile)
            } else{
                LibraryDataHelper.getSpecifiedSectionLibraryBooks(this, selectedCategory?:"")
            }

            categoryItemsListPagination = if (categoryItemsList.size > 9) categoryItemsList.take(9) else  categoryItemsList
            setOfDataLimit = categoryItemsList.size
        }

        viewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)
        // Stays -1 when no enum value matches the title; if several match, the last matching
        // ordinal wins.
        var filterType = -1

        if (isFromThirdPartyLibrary){
            for (type in LibraryFilterThirdParty.values()) {
                if (type.value.equals(findViewById<AppCompatTextView>(R.id.categoryTitleView).text.toString(), true)) {
                    filterType = type.ordinal
                }
            }
        }else {
            for (type in LibraryFilter.values()) {
                if (type.value.equals(findViewById<AppCompatTextView>(R.id.categoryTitleView).text.toString(), true)) {
                    filterType = type.ordinal
                }
            }
        }


        // The adapter is created with the full categoryItemsList; onResume later replaces its
        // contents with the first page.
        categoryItemsSeeAllRecyclerAdapter =
            LibraryItemsSeeAllRecyclerAdapter(
                categoryItemsList as MutableList<BooksItem>,
                filterType,
                onLibraryItemClickListener,
                onBookClickListener,isFromThirdPartyLibrary
            )

        categoryItemsSeeAllRecyclerAdapter.isFromSeeAll = true
        val mCurrentOrientation = resources.configuration.orientation
        val columnsCount = 3
        // The scroll listener below reads positions from this same layoutManager instance.
        val layoutManager = GridLayoutManager(this, columnsCount, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).run {
            setLayoutManager(layoutManager)
            setAdapter(categoryItemsSeeAllRecyclerAdapter)
        }

        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).run {
            setLayoutManager(layoutManager)
        }
        findViewById<RecyclerView>(R.id.categoryFragRecyclerView).addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                // Pages only when every check passes: more data may remain, the last adapter row
                // is completely visible, the visible rows reach the end, the first position is
                // valid, and the count is within setOfDataLimit. For example, with 10 of 25 books
                // loaded and row 9 fully shown, this calls addNextSetOfData(10).
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)

                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                    if (hasNextSetOfData && layoutManager.findLastCompletelyVisibleItemPosition() == totalItemCount - 1) {
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0
                            && totalItemCount <= setOfDataLimit
                        ) {
                            addNextSetOfData(totalItemCount)
                        }
                    }
                }


            }
        )
        findViewById<AppCompatImageView>(R.id.backIcon).setOnClickListener {
            finish()
        }
    }

    /**
     * Appends the items at indices offSet through offSet + 3, which is at most four, straight to
     * the adapter. With 10 shown and 12 in the list, indices 10 and 11 are added and 12 and 13 are
     * skipped. When offSet equals the list size nothing is added but the flag stays true. Only an
     * offSet beyond the size stops further paging.
     */
    internal fun addNextSetOfData(totalItemCount: Int) {
        var offSet = totalItemCount
        var limit = offSet + 3

        if (offSet <= categoryItemsList.size) {
            categoryItemsListPagination = mutableListOf()

            while (offSet <= limit) {
                if (offSet < categoryItemsList.size)
                    categoryItemsSeeAllRecyclerAdapter.addDataSet(categoryItemsList[offSet])
                offSet++
            }

        } else {
            hasNextSetOfData = false
        }
        setOfDataLimit = categoryItemsList.size
    }


    /**
     * Hands the chosen book to BookOverViewActivity through the SessionManagerHelper singleton
     * rather than an intent extra. The "title" extra comes from getFromSource.
     */
    private val onBookClickListener = object : OnBookClickListener {
        override fun onBookSelected(booksItem: BooksItem) {
            SessionManagerHelper.getInstance().intentExtraBookObj = booksItem
            startActivity(
                Intent(this@SelectedLibSectionActivity, BookOverViewActivity::class.java).putExtra(
                    "title",
                   getFromSource()
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }

        override fun getFromSource(): String {
         return resources.getString(R.string.view_all_text)
        }

        // Audio book and author taps do nothing on this screen.
        override fun onAudioBookSelected(fullaudiobooksItem: BooksItem) {

        }

        override fun onAuthorSelected(booksItem: BooksItem, position: Int) {

        }

    }


    private val onLibraryItemClickListener = object : LibraryItemClickListener {
        // An empty stored account email means no signed-in account, so the account screen opens
        // instead of adding the book.
        override fun onBookAddedToLib(position: Int, booksItem: BooksItem, index: Int) {
            //authentication
            if (UserAccountPrefsHelper.getInstance(this@SelectedLibSectionActivity).emailFromAccount.isEmpty()) {
                startActivity(Intent(this@SelectedLibSectionActivity, AccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                    .addBookToLibraryBooks(booksItem)
            }

        }

        // The finished state is read before it is toggled. A book not yet marked finished is
        // removed from the list and the grid first, and the activity closes if the grid is now
        // empty. updateMarkAsFinished then receives the previous state.
        override fun updateMarkAsFinishedState(position: Int, booksItem: BooksItem) {
            if (UserAccountPrefsHelper.getInstance(this@SelectedLibSectionActivity).emailFromAccount.isEmpty()) {
                startActivity(Intent(this@SelectedLibSectionActivity, AccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            val isFinished = UserAccountPrefsHelper.getInstance(this@SelectedLibSectionActivity)
                .isBookMarkedAsFinished(booksItem.objectId)
            if (!isFinished) {
                if (booksItem.objectId == booksItem.objectId) {
                    categoryItemsList = categoryItemsList - booksItem
                    categoryItemsSeeAllRecyclerAdapter.onItemRemoved(position, booksItem)
                }
                if (categoryItemsSeeAllRecyclerAdapter.itemCount == 0) finish()
            }
            BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                .updateMarkAsFinished(booksItem, isFinished)
        }

        // Earlier observers are removed first, so only this book's callback reacts to the helper's
        // result. The observer is attached before removeBookFromLib runs, and a true value removes
        // the row and closes the screen if the grid is empty.
        override fun onBookRemoveFromLib(position: Int, booksItem: BooksItem, index: Int) {
            BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                .libraryMutableLiveData.removeObservers(this@SelectedLibSectionActivity)
            BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                .libraryMutableLiveData.observe(this@SelectedLibSectionActivity, Observer {
                    if (it) {
                        if (booksItem.objectId == booksItem.objectId) {
                            categoryItemsList = categoryItemsList - booksItem
                            categoryItemsSeeAllRecyclerAdapter.onItemRemoved(position, booksItem)
                        }
                        if (categoryItemsSeeAllRecyclerAdapter.itemCount == 0) finish()
                    }
                })
            BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                .removeBookFromLib(booksItem)

        }


        // Decides between downloading and removing a download based on viewTag, after checking the
        // network, the account and the subscription.
        override fun addOrRemoveFromDownloads(
            viewTag: Any,
            position: Int,
            booksItem: BooksItem,
            index: Int
        ) {
            val isDownloadedBefore = BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity).checkBookIsInDownloads(booksItem.objectId)

            // Offline, only books already in downloads may continue. A null network value does not
            // count as offline.
            if (SessionManagerHelper.getInstance().networkLiveData.value == false) {
                if (!isDownloadedBefore) {
                    Toast.makeText(this@SelectedLibSectionActivity, resources.getString(R.string.no_internet_taost_message), Toast.LENGTH_SHORT).show()
                    return
                }
            }

            if (UserAccountPrefsHelper.getInstance(this@SelectedLibSectionActivity).emailFromAccount.isEmpty()) {
                startActivity(Intent(this@SelectedLibSectionActivity, AccountActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {

                // The download icon tag means a download request; a subscription is required only
                // when the book is not already downloaded.
                if (viewTag == R.drawable.lib_download_icon) {
                    if (!isDownloadedBefore && !IRBillingManager.getInstance(this@SelectedLibSectionActivity)
                            .isSubscribedUser()
                    ) {
                        Toast.makeText(
                            this@SelectedLibSectionActivity,
                            resources.getString(R.string.subscription_expired_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }

                // The result is looked up by the book's objectId. Progress is shown for every
                // state except Success, including Requesting, Failure and a missing entry. A
                // Failure also shows its message as a toast when the message is non-empty.
                BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                    .downloadMutableLiveData.observe(
                        this@SelectedLibSectionActivity,
                        Observer {
                            var result = false
                            val downloadBookResult = it[booksItem.objectId]
                            if (downloadBookResult !is DownloadBookResult.Requesting) {
                                if (downloadBookResult is DownloadBookResult.Success<*>) {
                                    result = true
                                } else if (downloadBookResult is DownloadBookResult.Failure) {
                                    if (downloadBookResult.errorMessage != null && downloadBookResult.errorMessage!!.isNotEmpty()) {
                                        Toast.makeText(
                                            this@SelectedLibSectionActivity,
                                            downloadBookResult.errorMessage,
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                            categoryItemsSeeAllRecyclerAdapter.showProgressForDownload(
                                !result,
                                position
                            )
                        })

                // Any other tag removes the book from downloads.
                if (viewTag == R.drawable.lib_download_icon) {
                    BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                        .downloadBook(booksItem)
                } else {
                    BookMoreOptionsHelper.getInstance(this@SelectedLibSectionActivity)
                        .removeBookFromDownloads(booksItem)
                }

            }

        }

        override fun shareBook(booksItem: BooksItem) {
            ShareUtils.shareBook(this@SelectedLibSectionActivity, booksItem)
        }

    }

    /**
     * Clears the shared profile book list, which thirdPartyBookList also holds.
     */
    override fun onDestroy() {
        super.onDestroy()
        SessionManagerHelper.getInstance().viewAllProfileLibraryBooks.clear()
    }

}
