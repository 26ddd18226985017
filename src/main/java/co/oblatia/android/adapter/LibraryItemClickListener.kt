/*
 * Callbacks a library list calls for add, remove, finished-state, download and share actions on a
 * book.
 */
package co.oblatia.android.adapter

import co.oblatia.android.model.BooksItem

/**
 * Callbacks for actions on library list items
 */
interface LibraryItemClickListener {

    fun onBookAddedToLib(position: Int, libraryItem: BooksItem, itemClicks: Int)

    fun onBookRemoveFromLib(position: Int, libraryItem: BooksItem, itemClicks: Int)

    fun updateMarkAsFinishedState(position: Int, libraryItem: BooksItem)

    /**
     * view is typed Any, so implementers must cast it themselves.
     */
    fun addOrRemoveFromDownloads(view: Any, position: Int, libraryItem: BooksItem,remainingCount:Int)

    fun shareBook(libraryItem: BooksItem)

}
