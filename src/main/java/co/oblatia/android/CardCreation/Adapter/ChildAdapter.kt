/*
 * Middle level of the nested suggestion list: one row per chapter, each holding a vertical list of
 * that chapter's suggestions built by ChildContentAdapter. The header mode, click listener and
 * label filter come from BookSuggestionsAdapter, and the listener and filter are passed on
 * unchanged to the inner adapter.
 */
package co.oblatia.android.CardCreation.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.CardCreation.Model.Chapter
import co.oblatia.android.R
import kotlinx.android.synthetic.main.card_content_itemview.view.*

class ChildAdapter(
    var chapters: List<Chapter>,
    var cardLabelView: Int,
    var suggestionClick: BookSuggestionsAdapter.suggestionClickListener,
    var labelValue: String
) : RecyclerView.Adapter<ChildAdapter.ViewHolder>() {
    // Shared only by the chapters of one book, since BookSuggestionsAdapter creates a new
    // ChildAdapter each time it binds a book row.
    private val viewPool = RecyclerView.RecycledViewPool()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.card_content_itemview, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val mLauncherItem: Chapter = chapters.get(position)

        // Together with the book level: 0 shows book titles but hides chapter names, 1 hides book
        // titles but shows chapter names, and any other value shows both.
        if (cardLabelView==0)
            holder.itemView.contentHeader.visibility = View.GONE
        else
            holder.itemView.contentHeader.visibility = View.VISIBLE
        holder.itemView.contentHeader.text = mLauncherItem.chapter_name
        val layoutManager =
            LinearLayoutManager(holder.itemView.childRecyclerView.getContext(), RecyclerView.VERTICAL, false)
        holder.itemView.childRecyclerView.setLayoutManager(layoutManager)
        // Rebuilt on every bind so a recycled row lists the suggestions of the chapter now at this
        // position.
        val adapter =
            ChildContentAdapter(mLauncherItem.suggestions,suggestionClick,labelValue)
        holder.itemView.childRecyclerView.setAdapter(adapter)
        holder.itemView.childRecyclerView.setRecycledViewPool(viewPool)
    }

    override fun getItemCount(): Int {
        return chapters.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {}
}
