package co.oblatia.android.activity

import android.app.AlertDialog
import android.view.View
import androidx.lifecycle.Observer
import co.oblatia.android.adapter.PlayListMoreOptionsRecyclerAdapter
import co.oblatia.android.adapter.PlaylistTitleItemRecyclerAdapter
import co.oblatia.android.adapter.SuggestedBooksForListAdapter
import co.oblatia.android.helper.AudioPlayerHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.ListTitleInfo
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.DownloadList
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.viewmodel.PlayListOverviewViewModel
import java.util.HashMap

// Declares the activity's state fields: list identifiers, sort and panel settings,
// the views and dialogs it shows, the adapters, and the observers and listeners
// that drive the screen.
class PlayListOverviewActivity : BaseActivityWithAudioPlayer() {

    // View Models
    private lateinit var playListOverviewViewModel: PlayListOverviewViewModel
    /**
     * Request codes 1000 and 1 must stay distinct so the two activity results can be told apart.
     */
    private val ADD_TITLES_REQ_CODE = 1000
    private val BOOK_OVERVIEW_REQ_CODE = 1
    /**
     * Paging starts at offset 0, and hasNextSetOfData stays false until something sets it.
     */
    var offsetLimit = 0
    private var offsetLimitForRequest = 0
    var hasNextSetOfData = false
    /**
     * Action codes 1 and 2 must differ so bookActionSource can tell read from listen; it starts as
     * read.
     */
    private var ACTION_READ = 1
    private val ACTION_LISTEN = 2
    var currentPlayListInfoItem: PlayListInfoItem? = null
    private var selectedBookObj: BooksItem? = null
    /**
     * Sort codes 1 to 3 must stay distinct; selectedSortOption starts at last added (2).
     */
    private var SORT_DURATION = 1
    private val SORT_LAST_ADDED = 2
    private val SORT_PROGRESS = 3
    private var currentPlayListBooks: MutableList<ListTitleInfo>? = null
    private var selectedSortOption = SORT_LAST_ADDED
    private var bookActionSource: Int = ACTION_READ
    private var currentListId = 0L
    /**
     * Panel codes 1 and 2 must differ; BOTTOM_PANEL_FOR_LIST starts at 0, which matches neither.
     */
    private val BOTTOM_PANEL_FOR_USER_LIST = 1
    private val BOTTOM_PANEL_FOR_TITLE = 2
    private lateinit var titleItemRecyclerAdapter: PlaylistTitleItemRecyclerAdapter
    private lateinit var suggestedBooksAdapter: SuggestedBooksForListAdapter
    private lateinit var playListMoreOptionsRecyclerAdapter: PlayListMoreOptionsRecyclerAdapter
    private var moreOptionsView: View? = null
    private var listProgressAlertDialogView: View? = null
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    /**
     * Starts at -1, which no adapter position can equal.
     */
    private var selectedTitleMoreOptPos = -1
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadingDialog: AlertDialog
    private var selectedTitleForMoreOptions: BooksItem? = null

    private var playStoreDialogView: View? = null
    private lateinit var playStoreLoginDialog: AlertDialog
    private var privateListAlertDialogView: View? = null
    private lateinit var audioPlayerHelper: AudioPlayerHelper
    private var genericLoadingView: View? = null
    private var isFromPlayAllResume = true
    private var isFromPlayAllAudio = true
    /**
     * These flags start true until code elsewhere in the class changes them.
     */
    private var isConnectedToNetwork = true
    private var BOTTOM_PANEL_FOR_LIST=0

    // Observers
    private lateinit var onTitleClickListener: PlaylistTitleItemRecyclerAdapter.OnTitleClickListener
    private lateinit var onMoreOptionClickListener: PlayListMoreOptionsRecyclerAdapter.OnOptionClickListener
    private lateinit var onSuggestedTitleClickListener: SuggestedBooksForListAdapter.OnTitleClickListener

    /**
     * Each observer must be assigned before it is read, or the lateinit read throws.
     */
    private lateinit var addToListObserver: Observer<IRNetworkResult>
    private lateinit var bookObjectObserver: Observer<IRNetworkResult>
    private lateinit var loadSkuLiveData: androidx.lifecycle.Observer<Boolean>
    private lateinit var downloadListObserver: Observer<HashMap<Long, DownloadList?>>
    private lateinit var listResponseObserver: Observer<IRNetworkResult>
    private lateinit var listOfBooksObserver: Observer<IRNetworkResult>
    private lateinit var globalAudioPlayerObserver: Observer<SessionManagerHelper.GlobalAudioPlayer>
    private lateinit var networkObserver: Observer<Boolean>
    private lateinit var removeTitleObserver: Observer<Boolean>
    private lateinit var removeListObserver: Observer<Boolean>
    private lateinit var likeUnlikeObserver: Observer<Boolean>
}
