/*
 * Innermost level of the nested suggestion list: shows a chapter's suggestions, filling in the
 * content text only for those whose card_type equals labelValue and collapsing the rest. Tapping a
 * shown text passes that suggestion to the listener that came down from BookSuggestionsAdapter.
 */
package co.oblatia.android.CardCreation.Adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.CardCreation.Model.Suggestions
import co.oblatia.android.R
import kotlinx.android.synthetic.main.card_suggestions.view.*

class ChildContentAdapter(
    var suggestions: List<Suggestions>,
    var suggestionsClicking: BookSuggestionsAdapter.suggestionClickListener,
    var labelValue: String
) : RecyclerView.Adapter<ChildContentAdapter.ViewHolder>() {

    var tempList : ArrayList<Suggestions> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_suggestions, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        tempList.add(suggestions[position])
        // This local shadows the list property, which is why the list is read through this.
        val suggestions: Suggestions = this.suggestions.get(position)
        // With labelValue "quote", a suggestion of type "quote" is shown and one of type "note" is
        // collapsed.
        if (suggestions.card_type.equals(labelValue))
        {
            holder.itemView.tvContent.text=suggestions.content
            holder.itemView.linearChildContent.visibility=View.VISIBLE
        }
        else
        {
            // A collapsed row still counts in getItemCount but takes no space, so hidden
            // suggestions leave no gaps.
            holder.itemView.linearChildContent.visibility=View.GONE
        }
        // The lambda captures the suggestion bound here, so each rebind points the click at the
        // current item.
        holder.itemView.tvContent.setOnClickListener {
            Log.e("suggestions","tempList values and positions "+tempList.get(position))
            suggestionsClicking.suggestionQuotesClickListener(suggestions)
        }

    }
    override fun getItemCount(): Int {
        return suggestions.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }
}
