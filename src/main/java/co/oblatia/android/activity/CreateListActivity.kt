/*
 * Lets a user name and create a new list, optionally adding a book held in the session to it, and
 * then opens the list overview. The done button checks the trimmed name and asks the view model to
 * create the list. createListObserver handles the create result: it finds the new list in the
 * response by name, then either opens it or asks the view model to add the book.
 * addBookToListObserver reports that second result and closes the screen. createdPlaylistInfo
 * carries the created list from the first observer to the second, and one reusable loading view
 * backs the progress dialog.
 */
package co.oblatia.android.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.putExtraJson
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.ListResponseModel
import co.oblatia.android.model.PlayListInfoItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.utils.NetworkConstants
import co.oblatia.android.viewmodel.CreateListViewModel
import timber.log.Timber

class CreateListActivity : BaseActivityWithAudioPlayer() {

    /**
     * Inclusive length bounds for the trimmed name, so 5 to 40 characters pass. "Jazz" (4
     * characters) is rejected and a 40-character name is accepted.
     */
    private var MIN_CHAR_LIMIT = 5
    private var MAX_CHAR_LIMIT = 40
    /**
     * Set by createListObserver when the created list is found. addBookToListObserver reads it for
     * analytics and the overview extra, and treats null as not successful.
     */
    private var createdPlaylistInfo: PlayListInfoItem? = null
    /**
     * True only when the launching intent carries should_add_to_list. It decides whether a
     * successful create is followed by an add-book request.
     */
    private var shouldAddBook = false
    /**
     * Inflated once in initGUI and reused for every loading dialog, which is why showLoadingDialog
     * detaches it first.
     */
    private lateinit var loadingView: View
    private var loadingDialog: AlertDialog? = null
    private lateinit var viewModel: CreateListViewModel
    override fun getLayoutId(): Int {
        return R.layout.create_list_activity
    }

    override fun initGUI() {
        val cancelButton = findViewById<AppCompatButton>(R.id.cancelButton)
        setSingleOnClickListener(view = cancelButton) {
            finish()
        }
        // The observers are attached before any click can start a request, so the first Requesting
        // emission already shows the loading dialog.
        viewModel = ViewModelProvider(this)[CreateListViewModel::class.java]
        loadingView =
            layoutInflater.inflate(R.layout.loading_dialog_layout, null, false)
        viewModel.createListResponse.observe(this, createListObserver)
        viewModel.addBookToListResponse.observe(this, addBookToListObserver)
        if (intent.extras != null) {
            shouldAddBook = intent.getBooleanExtra(
                "should_add_to_list",
                false
            )
        }
        val editText = findViewById<AppCompatEditText>(R.id.listNameEditor)
        editText.filters = arrayOf(AppUtils.emojiFilter)
        editText.isLongClickable = false
        val doneButton: AppCompatButton = findViewById(R.id.doneButton)
        setSingleOnClickListener(view = doneButton) {
            // The text is trimmed before every check, so "  Road trip  " is measured as 9
            // characters and passes. Each rejection clears the editor and sets an error on it
            // instead of sending a request.
            var resultString: String =
                findViewById<AppCompatEditText>(R.id.listNameEditor).editableText.toString().trim()
            if (resultString.length > MAX_CHAR_LIMIT) {
                findViewById<AppCompatEditText>(R.id.listNameEditor).setText("")
                findViewById<AppCompatEditText>(R.id.listNameEditor).error =
                    "List name should contain maximum $MAX_CHAR_LIMIT chars length"
            } else {
                if (resultString.length < MIN_CHAR_LIMIT) {
                    findViewById<AppCompatEditText>(R.id.listNameEditor).setText("")
                    findViewById<AppCompatEditText>(R.id.listNameEditor).error =
                        "List name should contain minimum $MIN_CHAR_LIMIT chars length"
                } else {
                    if (resultString.isNotEmpty()) {
                        // The first character must be a letter or digit, so "#rock" is rejected
                        // while "90s rock" goes on to the network check.
                        if (resultString.first().isLetterOrDigit()) {
                            // Only a known offline state blocks the request
                            if (SessionManagerHelper.getInstance().networkLiveData.value == false) {
                                Toast.makeText(
                                    this@CreateListActivity, resources.getString(
                                        R.string
                                            .no_internet_taost_message
                                    ), Toast.LENGTH_SHORT
                                ).show()
                                return@setSingleOnClickListener
                            }
                            // The result arrives through createListObserver, not as a return
                            // value.
                            viewModel.requestToCreateList(resultString.trim())
                        } else {
                            findViewById<AppCompatEditText>(R.id.listNameEditor).setText("")
                            findViewById<AppCompatEditText>(R.id.listNameEditor).error =
                                "List name should not starts with special character's"
                        }
                    }
                }
            }
        }
    }

    /**
     * Used for transport failures. It hides the loading dialog, logs the message, shows it in a
     * snackbar on the parent layout and clears the editor, so the name must be typed again.
     */
    private fun showErrorMessage(errorMessage: String) {

        showLoadingDialog(false)
        Timber.e("Something went wrong...%s", errorMessage)
        val coordinatorLayout =
            findViewById<LinearLayout>(R.id.createListParentLayout)
        AppUtils.getSnackBar(coordinatorLayout, errorMessage).show()
        findViewById<AppCompatEditText>(R.id.listNameEditor).setText("")
    }

    override fun onGlobalPlayerState(isPlaying: Boolean) {

    }


    /**
     * Passing true shows a new dialog around the shared loading view. A view can have only one
     * parent, so it is removed from the previous dialog's hierarchy before reuse. Passing false
     * dismisses the current dialog if it is showing, and does nothing when none exists.
     */
    private fun showLoadingDialog(isDialogVisible: Boolean) {
        if (isDialogVisible) {
            if (loadingView.parent != null) {
                val group: ViewGroup = loadingView.parent as ViewGroup
                group.removeView(loadingView)
            }
            val alertDialog = AppUtils.getLoadingAlertDialog(this, loadingView)
            // If AppUtils returns no dialog, loadingDialog becomes null and a later hide does
            // nothing.
            loadingDialog = alertDialog?.show()
        } else {
            loadingDialog?.run {
                if (isShowing) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Handles the add-book result that follows a successful create when shouldAddBook is set. A
     * successful response with a known created list logs analytics, shows a toast and opens that
     * list's overview. An unsuccessful one shows the server's message only for the conflict code,
     * and a transport failure shows a generic toast.
     */
    private val addBookToListObserver = Observer<IRNetworkResult> { response ->
        when (response) {
            is IRNetworkResult.Requesting -> {

            }
            is IRNetworkResult.Success -> {
                if (response.response.isSuccessful && createdPlaylistInfo != null) {
                    val bookObj = SessionManagerHelper.getInstance()
                        .intentExtraBookObj
                    // The account username, or empty text when no account is stored, is sent as
                    // both the list owner and the acting user.
                    val userId = UserAccountPrefsHelper
                        .getInstance(this)
                        .getUserAccount()?.username ?: ""
                    bookObj?.run {
                        AnalyticsUtils.logTitleAddOrRemoveEvent(
                            this@CreateListActivity,
                            true,
                            titleName = title,
                            authorName = authorName,
                            listName = createdPlaylistInfo?.listName ?: "",
                            listOwnerName = userId,
                            userName = userId
                        )
                    }

                    Toast.makeText(
                        this,
                        resources.getString(R.string.adding_book_to_selected_playlist),
                        Toast.LENGTH_SHORT
                    ).show()
                    val intent =
                        Intent(
                            this@CreateListActivity,
                            PlayListOverviewActivity::class.java
                        )
                    // With CLEAR_TOP, an existing overview instance in the task comes forward and
                    // the activities above it are removed. The created list travels as JSON under
                    // list_name.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtraJson(intent, "list_name", createdPlaylistInfo!!)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)

                } else {
                    val errorCode = response.response.code()
                    if (errorCode == NetworkConstants.CONFLICT_ERROR_CODE) {
                        val errorMessage =
                            AppUtils.getErrorMessageFromResponse(response.response)
                        if (errorMessage.isNotEmpty()) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            is IRNetworkResult.Failure -> {
                Toast.makeText(
                    this,
                    resources.getString(R.string.oops_error_text),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        finish()
    }


    /**
     * Drives the create flow: Requesting shows the loading dialog and any result hides it. Only
     * HTTP 200 counts as created, so a 201, for example, goes to the error branch. There, a
     * conflict code shows the server's message when it has one, and any other code clears the
     * editor.
     */
    private val createListObserver = Observer<IRNetworkResult> { response ->
        when (response) {
            is IRNetworkResult.Requesting -> {
                showLoadingDialog(true)
            }
            is IRNetworkResult.Success -> {
                showLoadingDialog(false)
                if (response.response.code() == 200) {
                    val playlistResponse: ListResponseModel? =
                        response.response.body() as ListResponseModel?
                    val playListInfo: List<PlayListInfoItem>? =
                        playlistResponse?.playListInfo
                    // A null body or an empty list leaves nothing to open, so the screen stays as
                    // it is.
                    if (playListInfo != null && playListInfo.isNotEmpty()) {
                        // Find the list just created by its entered name
                        for (infoItem in playListInfo) {
                            // Case-sensitive match against the editor's trimmed text. Every
                            // matching item is handled, and with no match nothing further happens
                            // and the activity stays open.
                            if (infoItem.listName.equals(
                                    findViewById<AppCompatEditText>(R.id.listNameEditor).editableText.toString().trim(),
                                    false
                                )
                            ) {
                                createdPlaylistInfo = infoItem
                                AnalyticsUtils.logListCreateDeleteEvent(
                                    this@CreateListActivity,
                                    eventName = "List Created",
                                    listName = infoItem.listName,
                                    listOwnerName =  infoItem.listOwnerName,
                                    likesCount = infoItem.listLikesCount,
                                )
                                // When a book is to be added, navigation waits for
                                // addBookToListObserver. The book id falls back to 0 when the
                                // session holds no book object.
                                if (shouldAddBook) {
                                    val bookObj =
                                        SessionManagerHelper.getInstance()
                                            .intentExtraBookObj
                                    viewModel.addBookToList(
                                        infoItem.listId,
                                        bookObj?.bookId ?: 0L
                                    )
                                } else {
                                    val intent = Intent(
                                        this@CreateListActivity,
                                        PlayListOverviewActivity::class.java
                                    )
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    putExtraJson(intent, "list_name", infoItem)
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(intent)
                                    // Finishing here closes the create screen behind the overview.
                                    finish()
                                }
                            }

                        }

                    }
                } else {
                    val errorCode = response.response.code()
                    if (errorCode == NetworkConstants
                            .CONFLICT_ERROR_CODE
                    ) {
                        val errorMessage =
                            AppUtils.getErrorMessageFromResponse(response.response)
                        if (errorMessage.isNotEmpty()) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        findViewById<AppCompatEditText>(R.id.listNameEditor).setText("")
                    }
                }
            }
            is IRNetworkResult.Failure -> {
                // A null error message is passed on as empty text.
                val message = response.errorMessage
                showErrorMessage(message ?: "")
            }
            else -> {

            }
        }

    }

    /**
     * Dismissing on stop keeps the loading dialog from staying attached once the activity leaves
     * the screen. The next Requesting emission creates a new dialog.
     */
    override fun onStop() {
        super.onStop()
        if (loadingDialog != null && loadingDialog!!.isShowing) {
            loadingDialog!!.dismiss()
        }
    }
}
