package co.oblatia.android.activity

import android.graphics.Rect
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import co.oblatia.android.R
import co.oblatia.android.adapter.PlayListMoreOptionsRecyclerAdapter
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.getJsonExtra
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.viewmodel.PlayListOverviewViewModel

class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    lateinit var currentPlayListInfoItem: PlayListInfoItem
    private lateinit var listProgressAlertDialogView: View
    private lateinit var privateListAlertDialogView: View
    private lateinit var moreOptionsView: View
    private lateinit var titleItemRecyclerAdapter: PlaylistTitleItemRecyclerAdapter
    private lateinit var suggestedBooksAdapter: SuggestedBooksForListAdapter
    private lateinit var playListMoreOptionsRecyclerAdapter: PlayListMoreOptionsRecyclerAdapter
    private var currentListId = 0L
    var offsetLimit = 0
    private var currentPlayListBooks: List<ListTitleInfo>? = null
    private var isConnectedToNetwork = false

    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    private lateinit var genericLoadingView: View

    private lateinit var playStoreDialogView: View

    // Refreshes the likes count once the like/unlike work has finished.
    private fun onLikeUnlikeWorkInfoChanged(info: WorkInfo) {
        if (info.state.isFinished) {
            updateLikesCountText()
        }
    }

    override fun initGUI() {
        SessionManagerHelper.getInstance().getNetworkLiveData().observe(this, networkObserver)
        // Seeds the flag from the current value because the observer may not have fired yet. No
        // value yet counts as offline.
        isConnectedToNetwork = SessionManagerHelper.getInstance().getNetworkLiveData().value ?: false
        // Inflated without a parent, so the view is detached until it is added to the bottom panel
        // or a dialog.
        moreOptionsView = layoutInflater.inflate(R.layout.play_list_more_options_view, null)
        listProgressAlertDialogView = layoutInflater.inflate(R.layout.list_progress_completed_alert_dialog, null, false)
        privateListAlertDialogView = layoutInflater.inflate(R.layout.private_list_alert_dialog_view, null, false)
        genericLoadingView = layoutInflater.inflate(R.layout.loading_dialog_layout, null, false)
        playStoreDialogView =
            layoutInflater.inflate(R.layout.personalized_dialog_play_store_login, null, false)
        playListOverviewViewModel = ViewModelProvider(this).get(PlayListOverviewViewModel::class.java)
        audioPlayerHelper = AudioPlayerHelper.getInstance(this)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)

        registerForLiveDataObservers()
        // The panel is cleared first so the options view becomes child 0, which the touch listener
        // below relies on.
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).removeAllViews()
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).addView(moreOptionsView)
        moreOptionsView.findViewById<RecyclerView>(R.id.moreOptionsRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@PlayListOverviewActivity)
        }
        playListMoreOptionsRecyclerAdapter =
            PlayListMoreOptionsRecyclerAdapter(
                emptyList(), onMoreOptionClickListener
            )
        moreOptionsView.findViewById<RecyclerView>(R.id.moreOptionsRecyclerView).adapter =
            playListMoreOptionsRecyclerAdapter
        // Paging restarts from offset 0 each time the screen is built.
        offsetLimit = 0

        suggestedBooksAdapter = SuggestedBooksForListAdapter(emptyList(), emptyList(), onSuggestedTitleClickListener)
        titleItemRecyclerAdapter = PlaylistTitleItemRecyclerAdapter(arrayListOf(), onTitleClickListener)

        // The titles stay hidden behind the loading view until data arrives. Only the
        // downloaded-list branch below clears this immediately.
        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility = View.GONE
        findViewById<View>(R.id.playListLoadingView).visibility = View.VISIBLE
        // A touch on the panel outside its first child (the options view) hides the panel.
        // Returning true consumes every touch, so nothing underneath the panel receives it.
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).setOnTouchListener { _, event ->
            val moreOptionsRect = Rect()
            if (findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).getChildAt(0) != null) {
                findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).getChildAt(0)
                    .getGlobalVisibleRect(moreOptionsRect)
                // rawX/rawY are screen coordinates, which matches the screen-space rect from
                // getGlobalVisibleRect.
                if (!moreOptionsRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    hideBottomSheetPanel()
                }
            }
            true
        }

        if (intent.extras != null) {
            val currentListObj =
                intent.getJsonExtra("list_name", PlayListInfoItem::class.java)
            val titleOfList = intent.getStringExtra("title") ?: ""
            if (currentListObj != null) {

                currentListId = currentListObj.listId
                currentPlayListInfoItem = currentListObj
                findViewById<AppCompatTextView>(R.id.listTitleView).text = currentListObj.listName
                val isListAvailableInDownloads =
                    userPrefsHelper.isListIsInDownloads(currentListId)

                val downloadedList = userPrefsHelper.getPlayListFromDownloads(currentListId)
                val isContainsKey =
                    BookMoreOptionsHelper.getInstance(this).downloadListMap.containsKey(currentListId)
                // A downloaded list that is not currently being downloaded is shown from the
                // stored copy. In every other case the first page is fetched from the server.
                if (isListAvailableInDownloads && !isContainsKey) {
                    if (isContainsKey.not()) {
                        // The sync icon and alert appear when the stored copy's updatedAt or
                        // bookCount differs from the incoming item. They stay hidden only when
                        // both match.
                        if (currentPlayListInfoItem.updatedAt == downloadedList?.updatedAt) {
                            if (currentPlayListInfoItem.bookCount == downloadedList?.bookCount) {
                                findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                                    View.GONE
                            } else {
                                findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                                    View.VISIBLE
                                AppUtils.getAlertDialog(
                                    this,
                                    "Update is available for the list.. Please tap on sync icon"
                                ).show()
                            }
                        } else {
                            findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                                View.VISIBLE
                            AppUtils.getAlertDialog(
                                this,
                                "Update is available for the list.. Please tap on sync icon"
                            ).show()
                        }
                    } else {
                        findViewById<AppCompatImageView>(R.id.playListSync).visibility =
                            View.GONE
                    }
                    val list = userPrefsHelper.getPlayListFromDownloads(currentListId)
                    if (!list?.listOfTitlesInfo.isNullOrEmpty()) {
                        // Adding to a new list creates a separate list. Later changes to
                        // currentPlayListBooks therefore do not alter the stored download.
                        currentPlayListBooks = mutableListOf<ListTitleInfo>() + list.listOfTitlesInfo
                        titleItemRecyclerAdapter.updateDataSet(
                            isDownloadedList = true,
                            list.listOfTitlesInfo
                        )
                        findViewById<View>(R.id.listDivider).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.titlesRecyclerview).adapter =
                            titleItemRecyclerAdapter
                        findViewById<RecyclerView>(R.id.titlesRecyclerview).visibility =
                            View.VISIBLE
                        findViewById<View>(R.id.playListLoadingView).visibility =
                            View.GONE
                        findViewById<AppCompatTextView>(R.id.listHeaderTitle).text =
                            resources.getString(R.string.list_category_title_txt)
                        findViewById<AppCompatButton>(R.id.addTitlesBtnView).text =
                            resources.getString(R.string.play_all_titles_text_view)
                        findViewById<AppCompatTextView>(R.id.addTitlesSubText).visibility =
                            View.INVISIBLE
                        findViewById<AppCompatTextView>(R.id.listTotalDuration).visibility =
                            View.VISIBLE
                    }

                } else {
                    // Requests the first page: 20 titles from offset 0, which matches offsetLimit
                    // being reset above.
                    playListOverviewViewModel.fetchBooksForList(currentListId, 20, 0)
                }
            } else {
                if (titleOfList == GAConstants.Property.FROM_SHARE_SOURCE) {
                    // A shared list arrives as separate extras rather than JSON. The id defaults
                    // to 0 and a missing name becomes an empty string.
                    val listId = intent.getLongExtra("list_id", 0L)
                    val listName = intent.getStringExtra("List name")
                    currentPlayListInfoItem = PlayListInfoItem(
                        listId = listId,
                        listName = listName ?: ""
                    )
                    findViewById<TextView>(R.id.listTitleView).text =
                        currentPlayListInfoItem.listName
                    currentListId = listId
                    playListOverviewViewModel.fetchBooksForList(listId, 20, 0)
                }
            }
        }

        // This runs after every branch so the adapter gets the resolved id. The id stays 0 when
        // the intent carried no usable list.
        playListMoreOptionsRecyclerAdapter.updateCurrentListId(currentListId)

        checkForPrivateListAlertPref()
        updateIconStates()
        findViewById<AppCompatTextView>(R.id.listHeaderTitle).visibility = View.GONE

        addClickListeners()
        // currentPlayListInfoItem is lateinit and is only assigned for a parsed list extra or the
        // share-source title. Any other intent makes this access throw.
        AnalyticsUtils.logListEvent(this, "List Preview", currentPlayListInfoItem)

    }

    /**
     * Every observer is bound to this activity's lifecycle and is removed when it is destroyed.
     */
    private fun registerForLiveDataObservers() {
        playListOverviewViewModel.listSpecificBooksResponse.observe(this, listOfBooksObserver)
        playListOverviewViewModel.listResponse.observe(this, listResponseObserver)
        SessionManagerHelper.getInstance().getAudioPlayingLiveData().observe(this, globalAudioPlayerObserver)
        playListOverviewViewModel.addTitleToListResponse.observe(this, addToListObserver)
        playListOverviewViewModel.removeTitleResponse.observe(this, removeTitleObserver)
        playListOverviewViewModel.removeListResponse.observe(this, removeListObserver)
        playListOverviewViewModel.likeUnlikeObserver.observe(this, likeUnlikeObserver)
        playListOverviewViewModel.bookObjResponse.observe(this, bookObjectObserver)
        BookMoreOptionsHelper.getInstance(this).downloadListMutableLiveData.observe(this, downloadListObserver)
    }

    private fun hideBottomSheetPanel() {
        findViewById<LinearLayout>(R.id.listScreenBottomPanelVew).visibility = View.GONE
    }

}
