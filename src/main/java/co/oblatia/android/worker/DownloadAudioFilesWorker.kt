/*
 * Downloads every audio track of one book in a background WorkManager job, stores each track in
 * app-private storage and, only when all tracks are saved, marks the book as downloaded. doWork
 * takes the book from a shared helper map using the id in its input data. For each track it signs
 * the URL with getFormattedAudioUrl, fetches it, saves it with writeResponseBodyInToTempFile and
 * reports progress. If every track is saved, it updates download lists, the shared maps and live
 * data; otherwise updateFailureCase clears the book's entries.
 */
package co.oblatia.android.worker

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.BookMoreOptionsHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.decode
import co.oblatia.android.model.AudioItem
import co.oblatia.android.model.BooksItem
import co.oblatia.android.model.PolicyModel
import co.oblatia.android.network.DownloadBookResult
import co.oblatia.android.network.DownloadList
import co.oblatia.android.utils.JsonUtils
import com.google.gson.reflect.TypeToken
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.closeQuietly
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

class DownloadAudioFilesWorker(
    var context: Context,
    workerParams: WorkerParameters
) :
    CoroutineWorker(context, workerParams) {
    companion object {
        /**
         * Key under which percentage progress is published through setProgress.
         */
        const val Progress = "Progress"
    }
    override suspend fun doWork(): Result {
        val bookObjId = inputData.getString("selected_book_id") ?: ""
        val listId = inputData.getLong("list_id", 0)
        // The book comes from the shared helper map, not from input data, so the caller must
        // register it under this id before the work runs.
        val downloadBookResult =
            BookMoreOptionsHelper.getInstance(context).downloadingAudioFilesMap[bookObjId]
        val actualBooksItem: BooksItem? = downloadBookResult?.booksItem
        val outputData =
            Data.Builder()
                .put(Progress, 0)
                .build()
        val downloadAudioItemList = arrayListOf<AudioItem>()
        actualBooksItem?.audio?.let { audioList ->
            if (audioList.isNotEmpty()) {
                val size: Int = audioList.size
                // Each saved track adds this many percent, using integer division. For 3 tracks,
                // 100 / 3 = 33, so progress reaches 99 rather than 100. For more than 100 tracks
                // the factor is 0.
                val factor = (100 / size).toDouble().roundToInt()
                // Counts saved tracks starting at 1, so the first saved track reports one factor's
                // worth.
                var progress = 1
                // Publishes 0 before any track is fetched.
                setProgress(outputData)
                // All tracks of a book share one folder under filesDir, named by its objectId.
                val fileParentFolderPos = context.filesDir.absolutePath + File.separator + actualBooksItem?.objectId
                audioList.forEach { audioItem ->
                    if (!isStopped) {
                        var responseBody: ResponseBody? = null
                        var response: Response? = null
                        try {
                            val client = OkHttpClient()
                            // When no valid policy exists, the URL is empty. OkHttp rejects it
                            // here and the catch below handles it.
                            val builder: Request.Builder = Request.Builder().url(getFormattedAudioUrl(audioItem.url).toString())
                            response = client.newCall(builder.build()).execute()
                            // A non-success status leaves the body null, so the track is skipped
                            // without an exception and is not counted.
                            if (response.isSuccessful) {
                                responseBody = response.body
                            }
                            if (responseBody != null) {
                                // Files are named objectId_displayOrder, e.g. "abc_2" for the
                                // track with displayOrder 2.
                                val fileName = actualBooksItem?.objectId + "_" + audioItem.displayOrder
                                val fileLocalUrl = writeResponseBodyInToTempFile(responseBody, fileParentFolderPos, fileName)
                                // An empty path means the write failed, so the track is neither
                                // counted nor reported.
                                if (fileLocalUrl.isNotEmpty()) {
                                    audioItem.localFileUrl = fileLocalUrl
                                    val data = Data.Builder()
                                        .put(Progress, progress * factor)
                                        .build()
                                    setProgress(data)
                                    Timber.d("file download was success for file..%s & progress...%s", audioItem.url, progress * factor)
                                    //Add to a list
                                    downloadAudioItemList.add(audioItem)
                                    progress++
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e, "failed while downloading the file from url: message :" + e.message)
                            //failure
                            updateFailureCase(actualBooksItem)
                            onStopped()
                        } finally {
                            // Both body and response are closed whatever happened, so the
                            // connection is released.
                            responseBody?.closeQuietly()
                            response?.closeQuietly()
                        }
                    }
                }
            }
        }
        // Success needs every track saved. With 4 tracks and 3 saved this fails. A null audio list
        // never equals a size, so it fails too. An empty list gives 0 == 0 and succeeds.
        return if (actualBooksItem != null && actualBooksItem.audio?.size == downloadAudioItemList.size) {
            // Replaces the book's tracks with the saved ones, which carry localFileUrl, in
            // download order.
            actualBooksItem.audio = downloadAudioItemList
            val result =
                BookMoreOptionsHelper.getInstance(context).downloadingAudioFilesMap[bookObjId]
            // This is the same shared result object looked up at the start, now marked complete.
            result?.progress = 100
            //Add Book To Downloads
            UserAccountPrefsHelper.getInstance(context).addBookToDownloads(actualBooksItem)
            //Add book to list
            BookMoreOptionsHelper.getInstance(context).apply {
                // Any requested download list that includes this book gets the finished book.
                for (key in downloadListMap.keys) {
                    val value = downloadListMap[key]
                    //update every requesting list that contains this book
                    if (value is DownloadList.Requesting && value.bookObjIds.contains(actualBooksItem.objectId)) {
                        //update downloaded information
                        updateIfAnyListDownload(key, actualBooksItem)
                    }
                }
            }

            //update list and post success to ViewModel
            BookMoreOptionsHelper.getInstance(context).apply {
                // In-progress entries are removed before the success result is published.
                downloadingBooksMap.remove(actualBooksItem.objectId)
                downloadingAudioFilesMap.remove(bookObjId)
                downloadResponseMap[bookObjId] = DownloadBookResult.Success(result)
                // postValue is used because this runs on a worker thread, not the main thread.
                downloadMutableLiveData.postValue(downloadResponseMap)

                //Add To LibraryBooks List
                if (!UserAccountPrefsHelper.getInstance(context).checkCurrentBookIsInLibrary(actualBooksItem.bookId)) {
                    AnalyticsUtils.logBookDownloadToDeviceEvent(context, actualBooksItem)
                    addBookToLibraryBooks(actualBooksItem)
                }
            }
            Result.success()
        } else {
            updateFailureCase(actualBooksItem)
            Result.failure()
        }
    }

    /**
     * Clears the book from the in-progress maps and drops any earlier result, keyed by objectId.
     */
    private fun updateFailureCase(item: BooksItem?) {
        BookMoreOptionsHelper.getInstance(context).apply {
            //check & remove that item from downloadingAudioFilesMap
            downloadingBooksMap.remove(item?.objectId)
            downloadingAudioFilesMap.remove(item?.objectId)
            downloadResponseMap.remove(item?.objectId)
        }
    }

    /**
     * Returns the saved file's absolute path, or an empty string if the body is null or writing
     * fails.
     */
    private fun writeResponseBodyInToTempFile(body: ResponseBody?, filePath: String, fileName: String): String {
        if (body == null) return ""
        try {
            val rootDir = File(filePath)
            if (!rootDir.exists()) rootDir.mkdirs()
            val file = File(rootDir, fileName)
            // Any earlier file of the same name is replaced.
            if (file.exists()) file.delete()
            file.createNewFile()

            val outputStream = FileOutputStream(file)
            // Reads the whole track into memory before writing it.
            val responseBytes = body.bytes()
            outputStream.write(responseBytes)
            outputStream.close()
            return file.absolutePath
        } catch (e: FileNotFoundException) {
            Timber.e("FileNotFoundException: failed while writing content into file:$fileName")
            return ""
        } catch (e: IOException) {
            Timber.e("IOException: failed while writing content into file:$fileName")
            return ""
        }
    }

    /**
     * Builds a signed track URL from the stored policy, signature and user, or returns an empty
     * Uri when there is no account, URL or policy, or when the policy has expired.
     */
    private fun getFormattedAudioUrl(audioUrl: String): Uri {
        val userAccount = UserAccountPrefsHelper.getInstance(context).getUserAccount()
        return if (
            userAccount != null &&
            audioUrl.isNotEmpty() &&
            userAccount.policy.isNotEmpty()
        ) {
            val policyModel: PolicyModel = JsonUtils.getDefaultGson().fromJson(
                userAccount.policy.decode(),
                object :
                    TypeToken<PolicyModel>() {}.type
            )
            // Seconds since epoch, the unit the policy's expiry is compared in.
            val currentEpoch = System.currentTimeMillis() / 1000
            // A missing expiry becomes 0, which the current time never falls below, so the URL is
            // left unsigned and empty.
            val userPolicyEpoch = policyModel.statement?.get(0)?.condition?.dateLessThan?.aWSEpochTime ?: 0L
            if (currentEpoch < userPolicyEpoch) {
                val userAudioUrl = Uri.parse(audioUrl).buildUpon()
                // The stored policy is appended as kept, not in its decoded form.
                userAudioUrl.appendQueryParameter("Policy", userAccount.policy)
                userAudioUrl.appendQueryParameter("Signature", userAccount.signature)
                userAudioUrl.appendQueryParameter("Key-Pair-Id", userAccount.user)
                userAudioUrl.build()
            } else {
                Uri.parse("")
            }
        } else {
            Uri.parse("")
        }
    }
}
