package co.oblatia.android.worker

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.network.service.IRServiceProvider
import co.oblatia.android.repository.BaseRepository
import co.oblatia.android.utils.FileUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.ResponseBody

import timber.log.Timber

/*
 * It's Android Job/worker class
 * Basic works are done from here which is Not UI related
 */
class AppServiceWorker(var context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    /**
     * Returns success only when both the copy strings and support emails fetches succeed. A plain
     * failure is not retried by WorkManager.
     */
    override suspend fun doWork(): Result {

        // Copy Strings file path
        val stringsFilePath = context.filesDir.absolutePath + File.separator + "app_strings"

        // App Strings temporary file path
        val tempStringsFilePath = context.filesDir.absolutePath + File.separator + "temp"

        // provides BaseRepository class to call APIs
        val repository by lazy { BaseRepository() }

        var stringsFileSuccess = false
        var supportEmailsSuccess = false

        /**********************
         *      Copy Strings
         *********************/
        val responseBody = repository.apiCallForResponse { IRServiceProvider.appService.getCopyStrings(100, 100) }
        // A null response leaves stringsFileSuccess false.
        responseBody?.let { response ->
            val responseData = response.body()
            if (response.isSuccessful && responseData != null) {

                // Write content into temporary App Strings file
                val tempFilePath = writeResponseBodyInToTempFile(responseData, tempStringsFilePath, "app_strings.json")

                // An empty path means the temp write failed, so the main file is left as it was.
                if(tempFilePath.isNotEmpty()) {
                    // if temp file is different from main file then copy temp file into main file
                    if(!FileUtils.getStringFromFile(tempFilePath).equals(FileUtils.getStringFromFile(stringsFilePath + File.separator + "app_strings.json"))) {
                        // The strings are reparsed only when the copy reports success.
                        if(FileUtils.copyFileFromTempToActualPath(tempStringsFilePath, stringsFilePath)) {
                            // Parse main App strings file data
                            SessionManagerHelper.getInstance().parseCopyStringsJson(context)
                        }
                    }
                }
                // This is set whenever the HTTP response succeeded with a body, even if the temp
                // write failed or nothing changed.
                stringsFileSuccess = true
            }
        }

        /**************************
         *     Support Emails
         *************************/
        val supportEmailsResponse = repository.apiCallForResponse { IRServiceProvider.appService.getSupportEmailsList() }
        val emails = supportEmailsResponse?.body()
        // Emails are loaded only with a successful response and a non-null body.
        if (supportEmailsResponse != null && supportEmailsResponse.isSuccessful && emails != null) {
            SessionManagerHelper.getInstance().loadSupportEmails(emails)
            supportEmailsSuccess = true
        }

        // Indicate whether the task finished successfully with the Result
        return if(stringsFileSuccess && supportEmailsSuccess) Result.success() else Result.failure()
    }

    /**
     * Write response body to temporary file
     */
    private fun writeResponseBodyInToTempFile(body: ResponseBody?, tempFilePath: String, tempFileName: String): String {
        // A null body skips writing and returns the empty-string failure marker.
        if (body != null) {
            val tempFileDir = File(tempFilePath)

            try {
                // Create temporary directory if not exists
                if (!tempFileDir.exists()) {
                    tempFileDir.mkdirs()
                }

                // Json file inside temporary directory
                val jsonFile = File(tempFileDir, tempFileName)

                // Delete existing json file if exists
                if(jsonFile.exists()) {
                    // The file is deleted first so that createNewFile starts an empty file and
                    // stale bytes never remain.
                    jsonFile.delete()
                }

                // Create fresh new temporary json file inside temporary directory
                jsonFile.createNewFile()

                // Write content into new temporary json file
                val outputStream = FileOutputStream(jsonFile)
                // The whole body is read into memory before writing.
                outputStream.write(body.bytes())
                outputStream.close()

                return jsonFile.absolutePath
            } catch (fNFE: FileNotFoundException) {
                Timber.e("FileNotFoundException: failed while writing content into file:$tempFileName")
            } catch (ie: IOException) {
                Timber.e("IOException: failed while writing content into file:$tempFileName")
            }
        }

        // Callers treat the empty string as "no file written".
        return ""
    }
}
