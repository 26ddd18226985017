/*
 * Shows a three-level nested list: each book row holds a vertical list of its chapters
 * (ChildAdapter), and each chapter row holds a list of its suggestions (ChildContentAdapter).
 * updateSuggestions swaps in new data, a header mode and a label filter, then rebinds every row.
 * The label is passed down to the innermost adapter, which shows only suggestions whose card_type
 * equals it. One suggestionClickListener is handed down through all levels, so both title clicks
 * and suggestion clicks reach the same receiver.
 */
package co.oblatia.android.CardCreation.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.CardCreation.Model.Book
import co.oblatia.android.CardCreation.Model.BookSuggestions
import co.oblatia.android.CardCreation.Model.Suggestions
import co.oblatia.android.R
import kotlinx.android.synthetic.main.card_content_itemview.view.*

class BookSuggestionsAdapter(
    var bookSuggestions: BookSuggestions,
    var cardLabelView: Int,
    var suggestionClick: suggestionClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Given to every book row's chapter list, so chapter item views can be reused across book rows
    // instead of each nested list keeping its own pool.
    private val viewPool = RecyclerView.RecycledViewPool()
    // Set only by updateSuggestions and read at bind time, so a new value reaches the child
    // adapters only through the rebind that follows.
    private var labelValue: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.card_content_itemview, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val book: Book = bookSuggestions.books.get(position)
        // A value of 1 hides book titles and any other value shows them; ChildAdapter hides
        // chapter names on 0 instead.
        if (cardLabelView==1)
            holder.itemView.contentHeader.visibility = View.GONE
        else
            holder.itemView.contentHeader.visibility = View.VISIBLE

        holder.itemView.contentHeader.text = book.title
        // A new layout manager and ChildAdapter are built on every bind, because a recycled holder
        // may now show a different book.
        val layoutManager =
            LinearLayoutManager(holder.itemView.childRecyclerView.getContext(), RecyclerView.VERTICAL, false)

        if (book.chapters.size > 0) {
            for (ch in book.chapters) {
                println(ch)
                for (chapterSuggestions in ch.suggestions) {
                    if (chapterSuggestions.card_type.equals(labelValue))
                        chapterSuggestions
                }
            }
        }
        // Rebound on every bind so the click reports the book now shown in this holder, not the
        // one it held before recycling.
        holder.itemView.contentHeader.setOnClickListener {
            suggestionClick.suggestionTitleClickListener(book)
        }
        holder.itemView.childRecyclerView.setLayoutManager(layoutManager)
        val adapter =
            ChildAdapter(book.chapters, cardLabelView, suggestionClick, labelValue)
        holder.itemView.childRecyclerView.setAdapter(adapter)
        holder.itemView.childRecyclerView.setRecycledViewPool(viewPool)
    }

    override fun getItemCount(): Int {
        return bookSuggestions.books.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    fun updateSuggestions(
        bookSuggestions: BookSuggestions,
        cardLabelView: Int,
        labelValue: String
    ) {
        this.bookSuggestions = bookSuggestions
        this.labelValue = labelValue
        this.cardLabelView = cardLabelView
        // A full rebind is needed because labelValue and cardLabelView change how every row looks,
        // not only which books are listed.
        notifyDataSetChanged()
    }

    interface suggestionClickListener {
        fun suggestionQuotesClickListener(suggestions: Suggestions)
        fun suggestionTitleClickListener(book: Book)
    }
}
