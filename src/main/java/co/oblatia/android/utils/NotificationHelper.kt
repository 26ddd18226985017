/*
 * Opens the book overview screen for a book id, such as one delivered with a notification.
 * getBookContentData fetches the book on an IO coroutine through a shared, lazily created
 * BookRepository. It stores the result in SessionManagerHelper's intentExtraBookObj and then
 * starts BookOverViewActivity. Failures and empty bodies are only logged.
 */
package co.oblatia.android.utils

import android.content.Context
import android.content.Intent
import co.oblatia.android.activity.BookOverViewActivity
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.BooksItem
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.repository.BookRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

object NotificationHelper {

    internal val repository: BookRepository by lazy { BookRepository() }

    /**
     * Method to get the book data based on the book id
     */
    fun getBookContentData(
        context: Context, bookId: String
    ) {

        // Each call starts a fresh scope, so the fetch outlives the caller and nothing here
        // cancels it.
        CoroutineScope(Dispatchers.IO).launch {
            // Get book data based on book id
            val result = repository.getBookData(context, bookId)
            when (result) {
                is IRNetworkResult.Requesting -> {}
                is IRNetworkResult.Success -> {
                    // Calling BookOverview Activity if the book data found
                    val booksObject = result.response.body() as? BooksItem
                    if (booksObject != null) {

                        // Must be set before startActivity, because the intent carries no extras
                        // and the book reaches the screen only through this holder.
                        SessionManagerHelper.getInstance()
                            .intentExtraBookObj = booksObject
                        val intent = Intent(context, BookOverViewActivity::class.java)
                        // Needed because the given context may not be an Activity, for example an
                        // application context.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent, null)

                    } else Timber.e("Error while requesting book from notification data")

                }
                is IRNetworkResult.Failure -> {
                    Timber.e(
                        "Error while requesting book from notification data " + result.errorMessage
                    )
                }
            }
        }
    }
}
