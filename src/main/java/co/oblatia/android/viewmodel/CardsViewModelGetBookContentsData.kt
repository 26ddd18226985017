/*
 * Fetches a book's contents from bookRepository, passing the application context, and publishes
 * the response to selectedBookResponse on the main dispatcher.
 */
package co.oblatia.android.viewmodel

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@DelicateCoroutinesApi
fun CardsViewModel.getBookContentsData(boookId: String) = GlobalScope.launch {
    val response=bookRepository.getBookData(getApplication(), boookId)
    withContext(Dispatchers.Main){
        selectedBookResponse.value=response
    }
    }
