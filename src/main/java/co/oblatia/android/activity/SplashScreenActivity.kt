/*
 * Routes the app's launch to its next screen, following Branch deep links and experiment settings.
 * onStart starts a Branch session from the intent data, and branchListener turns the referring
 * params into a string map. If no link was clicked, the experiments request runs and
 * experimentObserver then opens the loader route. Otherwise openBranchLink chooses a screen by
 * share type, passing book objects through SessionManagerHelper. The observers registered in
 * onCreate also send the user on when the network drops, and refresh the stored
 * suggested_books.json when the downloaded copy differs.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.analytics.GAConstants
import co.oblatia.android.app.OblatiaApp
import co.oblatia.android.helper.PreferenceHelper
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.ExperimentUtils
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.utils.JsonUtils
import co.oblatia.android.viewmodel.LoaderViewModel
import com.google.gson.reflect.TypeToken
import io.branch.referral.Branch
import io.branch.referral.BranchError
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.ResponseBody
import org.json.JSONObject
import timber.log.Timber

/**
 * Every route ends in finish(), so this screen stays only until Branch, the experiments request or
 * the network observer picks a destination.
 */
class SplashScreenActivity : AppCompatActivity() {
    /**
     * Set to true by both branches of branchListener, with or without a Branch error.
     */
    private var initFinished = false
    /**
     * Holds the last value from the network LiveData; it is written here and not read in this
     * class.
     */
    private var isConnected: Boolean = false
    private lateinit var viewModel : LoaderViewModel
    /**
     * Folder of the stored suggested_books.json (filesDir/app_strings). As a lateinit it throws if
     * read before onCreate assigns it.
     */
    lateinit var dirPath:String
    /**
     * Folder that takes the freshly downloaded JSON before it is compared and copied into dirPath.
     */
    lateinit var tempPath:String
    /**
     * Shared by the first init in onStart and by reInit in onNewIntent, so both a cold start and a
     * new link reach the same routing.
     */
    private val branchListener =
        Branch.BranchReferralInitListener { referringParams, error ->
            if (error == null) {
                initFinished = true
                // An anonymous TypeToken subclass keeps the generic HashMap<String, String> type,
                // which erasure would drop, so Gson knows the target type.
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                val gson = JsonUtils.getDefaultGson()
                // Gson's String adapter turns JSON booleans and numbers into text, so a boolean
                // false in the params becomes the string "false" compared below.
                val map: HashMap<String, String> =  gson.fromJson(referringParams.toString(), type)
                Timber.e("Branch share url params......." + map)
                // Only an explicit "false" takes this branch. A map without the key, for example
                // {"+non_branch_link": "..."}, goes to openBranchLink instead.
                if (map.containsKey("+clicked_branch_link") && map["+clicked_branch_link"] == "false") {
                    // The result comes back through experimentObserver, which opens the next
                    // screen once the request completes.
                    viewModel.requestExperimentsApi()
                } else {
                    openBranchLink(map)
                }
            } else {
                // With a Branch error the experiments request is skipped and the loader route
                // opens at once.
                initFinished = true
                Timber.e("***error****" + error.message)
                launchLoaderExperimentActivity()
            }
        }


    /**
     * Observers are tied to this activity's lifecycle, so their callbacks stop once it is
     * destroyed after finish().
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this).get(LoaderViewModel::class.java)
        // With filesDir at /data/x/files this gives /data/x/files/app_strings.
        // suggestionBookObserver builds the same path again by hand for reading.
        dirPath=filesDir.absolutePath+File.separator+"app_strings"
        tempPath=filesDir.absolutePath+File.separator+"temp"
        SessionManagerHelper.getInstance().networkLiveData.observe(this, networkObserver)
        viewModel.experimentLiveData.observe(this, experimentObserver)
        viewModel.suggestionBookLiveData.observe(this, suggestionBookObserver)
        super.onCreate(savedInstanceState)
    }

    /**
     * Replacing the stored intent makes later reads of intent.extras in openBranchLink see the new
     * link's extras, not the launch intent's.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        this.intent = intent
       // reInit runs branchListener again for the new intent while the activity is already
       // running.
       Branch.sessionBuilder(this).withCallback(branchListener).reInit()
    }

    /**
     * Opens the main screen when the tutorial has been seen, otherwise the tutorial. The flag
     * defaults to false, so a fresh install always sees the tutorial first.
     */
    private fun launchLoaderExperimentActivity() {

        val prefs = PreferenceHelper.defaultPrefs(this)
        if (prefs.getBoolean("tutorial_screen", false)) {

            startActivity(Intent(
                this@SplashScreenActivity,
                BottomNavigationActivity::class.java
            ).apply {
                // Setting flags replaces any earlier ones; NEW_TASK is then added on top by
                // addFlags.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        } else {
            startActivity(Intent(this@SplashScreenActivity, TutorialScreensActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }//tutorial_screen
        finish()
    }

    /**
     * Fallback route for offline starts, unknown share types and invalid ids. It differs from
     * launchLoaderExperimentActivity by choosing a tab id and asking for a new Branch session.
     */
    private fun launchDiscoverActivity() {
        val prefs = PreferenceHelper.defaultPrefs(this)

        if (prefs.getBoolean("tutorial_screen", false)) {
           // The tab to open depends on the cards standalone tab experiment variant
           val fragmentId = when (ExperimentUtils.experimentVariantForCardsStandaloneTab) {
                   // Variant 0 or 1 gives tab 1, variant 2 gives tab 5, and any other value gives
                   // 0.
                   0, 1 ->  1
                   2 ->  5
                   else -> 0
                }

                startActivity(Intent(
                    this@SplashScreenActivity,
                    BottomNavigationActivity::class.java
                ).apply {
                    putExtra("fragment_id", fragmentId)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // Tells the next screen to force a new Branch session on its side.
                    putExtra("branch_force_new_session", true) }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

        } else {
            startActivity(Intent(this@SplashScreenActivity, TutorialScreensActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }//tutorial_screen
        finish()
    }

    /**
     * Chooses a destination from the link data. The canonical identifier must be non-empty to
     * follow a link; otherwise the loader route opens. The share request type then picks the
     * screen. Each matched case starts one activity and finishes this one.
     */
    private fun openBranchLink(branchData: HashMap<String, String>) {
        if (branchData.containsKey("+is_first_session") && branchData["+is_first_session"] == "true") {
            // A copy of the map is passed, so the analytics call gets its own map rather than the
            // listener's.
            AnalyticsUtils.logBranchShareInstallEvent(this, HashMap(branchData))
        }
        var branch_identifier = ""
        var hash_Map: HashMap<String, String> = HashMap<String, String>()
        if (branchData.containsKey("\$canonical_identifier"))
            branch_identifier = branchData["\$canonical_identifier"] ?: ""
        // When Branch gave no identifier for a clicked link, the identifier is looked for in a
        // JSON "branch_data" intent extra. If that extra is missing, hash_Map stays empty and the
        // identifier stays "", which ends in the loader route.
        if (branch_identifier.isNullOrEmpty() && branchData.containsKey("+clicked_branch_link") && branchData["+clicked_branch_link"] == "true") {
            val bundle: Bundle? = intent.extras
            if (bundle != null) {
                val branch_data: Any? = bundle["branch_data"]
                if (branch_data != null) {
                    val type = object : TypeToken<HashMap<String, String>>() {}.type
                    hash_Map = JsonUtils.getDefaultGson().fromJson(branch_data.toString(), type)
                    if (hash_Map.containsKey("\$canonical_identifier"))
                        branch_identifier = hash_Map["\$canonical_identifier"] ?: ""
                }
            }
        } else {
            // In this case hash_Map is the same map object as branchData, so later reads use the
            // Branch params directly.
            hash_Map = branchData
            if (hash_Map.containsKey("\$canonical_identifier"))
                branch_identifier = hash_Map["\$canonical_identifier"] ?: ""
        }

        if (branch_identifier.isNotEmpty()) {

            // Push taps are logged for any match of "Push", case ignored, before the routing
            // below.
            if (hash_Map.containsKey("\$source_type")) {
                val source_type = hash_Map["\$source_type"] ?: ""

                if (source_type.equals("Push", ignoreCase = true)) {
                    AnalyticsUtils.logPushTapEvent(this, source_type)
                }
            }

            // Without a share type, the else branch further down treats the link as a book unless
            // it carries $section_property.
            if (hash_Map.containsKey("\$share_req_type")) {

                val shareReqType = hash_Map["\$share_req_type"] ?: ""

                when (shareReqType) {
                    "Category" -> {

                        val parentTitle = hash_Map["\$og_title"] ?: ""
                        val childTitle = hash_Map["\$share_req_value"] ?: ""

                        // Records a named Branch action such as "Fiction - Opened" for the title.
                        Branch.getInstance(this).userCompletedAction(parentTitle + " - Opened")
                        AnalyticsUtils.logCategoryViewAllClickedEvent(
                            this,
                            parentTitle,
                            GAConstants.Property.FROM_SHARE_SOURCE
                        )

                       // shareIntentsMap holds one id per share type, kept by
                       // SessionManagerHelper. When it equals this link's title, CLEAR_TOP plus
                       // SINGLE_TOP reuse the existing screen. For example, a stored "Fiction" and
                       // a title "fiction" match, since case is ignored.
                       val intentId= SessionManagerHelper.getInstance().shareIntentsMap["Category"]

                        startActivity(Intent(
                            this,
                            SelectedCategoryActivity::class.java
                        ).apply {
                            when {
                                intentId.isNullOrEmpty().not()-> {
                                    when {
                                        parentTitle.equals(intentId, ignoreCase = true) -> {
                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        }
                                        else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                    }
                                }
                                else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                            }
                            // The $og_title value travels as "selected_category" and
                            // $share_req_value as "selected_category_url".
                            putExtra("selected_category", parentTitle)
                            putExtra("selected_category_url", childTitle)
                            putExtra("title", GAConstants.Property.FROM_SHARE_SOURCE)
                        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

                        finish()
                        return
                    }
                    "List_Category" -> {

                        // Variant 0 sends list category links to the fallback route. Both paths
                        // reach the finish() after this block.
                        if(ExperimentUtils.experimentVariantForLists ==  0){
                            launchDiscoverActivity()
                        } else{

                        val parentTitle = hash_Map["\$og_title"] ?: ""
                        val childTitle = hash_Map["\$share_req_value"] ?: ""

                        Branch.getInstance(this).userCompletedAction(parentTitle + " - Opened")
                        AnalyticsUtils.logCategoryViewAllClickedEvent(
                            this,
                            parentTitle,
                            GAConstants.Property.FROM_SHARE_SOURCE
                        )

                        // Same reuse rule as the Category case, but checked against the
                        // "List_Category" entry.
                        val intentId= SessionManagerHelper.getInstance().shareIntentsMap["List_Category"]

                        startActivity(Intent(
                            this,
                            PlayListViewAllActivity::class.java
                        ).apply {
                            when {
                                intentId.isNullOrEmpty().not() -> {
                                    when {
                                        parentTitle.equals(intentId, ignoreCase = true) -> {
                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        }
                                        else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)}
                                    }
                                }
                                else -> {  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  }
                            }
                            putExtra("selected_category", parentTitle)
                            putExtra("selected_category_url", childTitle)
                            putExtra("title", GAConstants.Property.FROM_SHARE_SOURCE)
                        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                        finish()
                        return
                    }
                    "Book" -> {
                        // For a Book link the book id is $share_req_value; in the case without a
                        // share type further down, the canonical identifier is used.
                        var bookId: String = hash_Map["\$share_req_value"] ?: ""

                        var bookImageUrl: String = hash_Map["\$og_image_url"] ?: ""
                        var bookTitle: String = hash_Map["\$og_title"] ?: ""

                        Branch.getInstance(this).userCompletedAction(bookTitle + " - Opened")

                        // Only the title, the image URL and the book id come from the link. Every
                        // other field is left empty, zero or false.
                        var bookItems : BooksItem? = BooksItem(
                            null,
                            "",
                            "",
                            0,
                            "",
                            "",
                            "",
                            "",
                            emptyList(),
                            emptyList(),
                            false,
                            0L,
                            "",
                            "",
                            bookTitle,
                            0,
                            0,
                            null,
                            0L,
                            emptyList(),
                            emptyList(),
                            null,
                            0L,
                            false,
                            null,
                            bookImageUrl,
                            0,
                            0,
                            0L,
                            bookId,
                            emptyList(),
                            0,
                            "",
                            0,
                            0.0,
                            0,
                            "",
                            0L,
                            "",
                            "",
                            "" ,
                            "",
                            "",
                            "",
                            0,
                            0,
                            "",
                            emptyList(),
                            "",
                            "",
                            ""
                            ,0,
                            "",
                            false,
                            "",
                            emptyList(),
                            0L,
                            0,
                            0,
                            null
                        )

                        // Here the stored id is matched against the book id rather than the title.
                        val intentId= SessionManagerHelper.getInstance().shareIntentsMap["Book"]
                        startActivity(
                            Intent(
                                this, BookOverViewActivity::class.java
                            ).apply {
                                when {
                                    intentId.isNullOrEmpty().not() -> {
                                        when {
                                            intentId.equals(bookId, ignoreCase = true) -> {
                                                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                            }
                                            else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  }
                                        }
                                    }
                                    else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                }

                                // The partial book object goes to BookOverViewActivity through the
                                // SessionManagerHelper singleton, not an intent extra. It is set
                                // before startActivity runs, so it is in place when that screen
                                // reads it.
                                SessionManagerHelper.getInstance().intentExtraBookObj = bookItems
                                putExtra("title", GAConstants.Property.FROM_SHARE_SOURCE)
                            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        finish()
                        return
                    }
                    "List" -> {
                        // List links obey the same lists experiment check as List_Category.
                        if(ExperimentUtils.experimentVariantForLists ==  0){
                            launchDiscoverActivity()
                        } else{

                        val parentTitle = hash_Map["\$og_title"] ?: ""
                        val listId = hash_Map["\$share_req_value"] ?: ""
                        // The list id must parse as a Long. For example "abc" opens the fallback
                        // route, while "42" reaches list_id 42L below.
                        if (listId.toLongOrNull() == null) {
                            launchDiscoverActivity()
                            return
                        }

                        Branch.getInstance(this).userCompletedAction(parentTitle + " - Opened")

                            val intentId= SessionManagerHelper.getInstance().shareIntentsMap["List"]

                            startActivity(
                                Intent(
                                    this, PlayListOverviewActivity::class.java
                                ).apply {
                                    when {
                                        intentId.isNullOrEmpty().not() -> {
                                            when {
                                                // The list is reused only when the stored id equals
                                                // this list id, case ignored.
                                                listId.equals(intentId, ignoreCase = true) -> {
                                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                                }
                                                else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                }
                                            }
                                        }
                                        else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                    }
                                    // The toLong call here cannot fail, because the toLongOrNull
                                    // check above returned early otherwise.
                                    putExtra("list_id", listId.toLong())
                                    putExtra("List name", parentTitle)
                                    putExtra("title", GAConstants.Property.FROM_SHARE_SOURCE)
                                }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

                        }

                        finish()
                        return
                    }
                    "Card" -> {

                        // Card links need both a numeric card id and a numeric book id, for
                        // example "7" and "12". $share_book_obj_id is not checked and may be "".
                        val cardId = hash_Map["\$share_req_value"] ?: ""
                        val bookId = hash_Map["\$share_book_id"] ?: ""
                        val bookObjId = hash_Map["\$share_book_obj_id"] ?: ""
                        if (cardId.toLongOrNull() == null || bookId.toLongOrNull() == null) {
                            launchDiscoverActivity()
                            return
                        }

                            startActivity( Intent( this, BookCardsViewActivity::class.java).apply {
                                    val intentId= SessionManagerHelper.getInstance().shareIntentsMap["Card"]
                                    when {
                                        intentId.isNullOrEmpty().not() -> {
                                            when {
                                                // The reuse check here compares the stored id with
                                                // the book object id, not the card id.
                                                intentId.equals(bookObjId,ignoreCase = true) -> {
                                                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                                }
                                                else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                            }
                                        }
                                        else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                    }
                                    putExtra("last_viewed_card_id", cardId.toLong())
                                    // Passed as -1, where the real count would go.
                                    putExtra("cards_count", -1)
                                    putExtra("object_id", bookObjId)
                                    putExtra("selected_book_id", bookId.toLong())
                                    putExtra("extra_source", AppConstants.FROM_BOOK_OVERVIEW)
                                    putExtra("title", GAConstants.Property.FROM_SHARE_SOURCE)
                                }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            finish()
                        return
                    }
                    else -> {
                        launchDiscoverActivity()
                        return
                    }
                }

            } else {
                // A link with an identifier but no share type counts as a book whose id is the
                // canonical identifier, unless it carries $section_property, which sends it to the
                // fallback route.
                if (!hash_Map.containsKey("\$section_property")) {
                    var bookImageUrl: String = hash_Map["\$og_image_url"] ?: ""
                    var bookTitle: String = hash_Map["\$og_title"] ?: ""

                    Branch.getInstance(this).userCompletedAction(bookTitle + " - Opened")

                    var bookItems : BooksItem? = BooksItem(
                        null,
                        "",
                        "",
                        0,
                        "",
                        "",
                        "",
                        "",
                        emptyList(),
                        emptyList(),
                        false,
                        0L,
                        "",
                        "",
                        bookTitle,
                        0,
                        0,
                        null,
                        0L,
                        emptyList(),
                        emptyList(),
                        null,
                        0L,
                        false,
                        null,
                        bookImageUrl,
                        0,
                        0,
                        0L,
                        branch_identifier,
                        emptyList(),
                        0,
                        "",
                        0,
                        0.0,
                        0,
                        "",
                        0L,
                        "",
                        "",
                        "" ,
                        "",
                        "",
                        "",
                        0,
                        0,
                        "",
                        emptyList(),
                        "",
                        "",
                        "" ,
                        0,
                        "",
                        false,
                        "",
                        emptyList(),
                        0L,
                        0,
                        0,
                        null
                    )

                    val intentId= SessionManagerHelper.getInstance().shareIntentsMap["Book"]
                    startActivity(
                        Intent(
                            this, BookOverViewActivity::class.java
                        ).apply {
                            when {
                                intentId.isNullOrEmpty().not() -> {
                                    when {
                                        // The stored Book id is matched against the canonical
                                        // identifier here.
                                        intentId.equals(branch_identifier, ignoreCase = true) -> {
                                            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                        }
                                        else -> { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                    }
                                }
                                else -> {  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)  }
                            }
                            SessionManagerHelper.getInstance().intentExtraBookObj = bookItems
                            putExtra("title", GAConstants.Property.FROM_SHARE_SOURCE)
                        }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                } else {
                    launchDiscoverActivity()
                    return
                }

            }
        } else {
            // An empty identifier, whether Branch sent none or the branch_data extra held none,
            // lands on the normal loader route.
            launchLoaderExperimentActivity()
        }
    }


    /**
     * Runs on every start, so returning to this screen starts a new Branch session from the
     * current intent data.
     */
    override fun onStart() {
        super.onStart()
        Timber.e("Deeplink screen......" + intent?.data + "......" + getIntent().getExtras())

        // The callback fires later, so navigation happens after onStart returns, from
        // branchListener.
        Branch.sessionBuilder(this).withCallback(branchListener).withData(intent?.data).init()
        (applicationContext as OblatiaApp).filterStatus = false
    }


    /**
     * Only a false value navigates; true is just stored, leaving the route to the Branch callback.
     */
    private val networkObserver: Observer<Boolean> = Observer {
        isConnected = it
        if(!it){ launchDiscoverActivity() }
    }


    /**
     * A Success with any other HTTP code opens nothing from this observer.
     */
    private val experimentObserver: Observer<IRNetworkResult> = Observer {
        when (it) {
            is IRNetworkResult.Success -> {
                // Only HTTP 200 moves on here; a Failure moves on with the current values.
                if (it.response.code() == 200) {
                    launchLoaderExperimentActivity()

                }
            }
            is IRNetworkResult.Failure -> {
                launchLoaderExperimentActivity()
            }
            else -> {}
        }
    }

    /**
     * Stores the suggested books response in the temp folder, then replaces the stored copy and
     * reparses it only when the text differs.
     */
    private val suggestionBookObserver: Observer<ResponseBody> = Observer {
        val resultedTempFilePath: String = writeResponseBodyInToTempFile(it, tempPath, "suggested_books.json")
        // An empty path means there was no body or the write failed, so the stored file is left as
        // it is.
        if (resultedTempFilePath.length > 0) {
            val res1 =
                FileUtils.getStringFromFile(resultedTempFilePath)  //Read temp file from folder and convert entire file into to String
            val res2 =
                FileUtils.getStringFromFile(
                    filesDir.absolutePath + File.separator + "app_strings" + File.separator + "suggested_books.json"
                )
            // Text is compared, so a download identical to the stored file causes no copy and no
            // reparse.
            if (res1 != res2) {
                val resultCopyFile =
                    FileUtils.copyFileFromTempToActualPath(tempPath, dirPath)  //It will replace existing file to new version file
                // Books are reparsed only after a successful copy, so a failed copy keeps the old
                // parse.
                if (resultCopyFile) SessionManagerHelper.getInstance().parseBooksJson(this)
            }

        }
    }

    /**
     * Writes the body to directoryPath/fileName and returns the file's absolute path. It returns
     * "" when the body is null or a FileNotFoundException or IOException is caught.
     */
    private fun writeResponseBodyInToTempFile(
        body: ResponseBody?,
        directoryPath: String,
        fileName: String
    ): String {
        var result = StringBuilder()
        // The builder is never appended to, so a null body yields "".
        if (body == null) return result.toString()
        val folder= File(directoryPath)
        try {
            if (!folder.exists()) {
                folder.mkdirs()
            }
            val file =
                File(folder, fileName)
            // Any old file is deleted first, so createNewFile starts an empty file rather than
            // appending to a stale one.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            val fos= FileOutputStream(file)
            // ResponseBody.bytes() reads the whole body into memory and consumes it, so the body
            // cannot be read a second time.
            fos.write(body.bytes())
            fos.close()
            return file.absolutePath
        } catch (e: FileNotFoundException) {
            Timber.e("FileNotFoundException: failed while writing content into file:$fileName")
        } catch (e: IOException) {
            Timber.e("IOException: failed while writing content into file:$fileName")
        }
        return ""
    }
}
