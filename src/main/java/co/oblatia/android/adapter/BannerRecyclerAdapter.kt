/*
 * Feeds a list of BooksItem into BannerItemViewHolder rows, passing each holder the shared
 * OnBookClickListener, and updateData swaps the list and redraws every row.
 */
package co.oblatia.android.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.model.BooksItem
import co.oblatia.android.viewholder.BannerItemViewHolder

class BannerRecyclerAdapter(private var books: List<BooksItem>, var onBookClickListener: OnBookClickListener) :
    RecyclerView.Adapter<BannerItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerItemViewHolder {
        return BannerItemViewHolder(parent, onBookClickListener)
    }

    override fun getItemCount(): Int {
        return books.size
    }

    override fun onBindViewHolder(holder: BannerItemViewHolder, position: Int) {
        holder.bindData(books[position])
    }

    /**
     * Replaces the list reference instead of copying it, then notifies a full data change because
     * no diff is computed.
     */
    fun updateData(books: List<BooksItem>) {
        this.books = books
        notifyDataSetChanged()
    }
}
