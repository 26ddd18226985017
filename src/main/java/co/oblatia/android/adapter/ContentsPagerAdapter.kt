/*
 * Pages a book's text items through a RecyclerView, one HTML-rendered page per item, styled with
 * the current theme colors and a shared text size. Text size and theme are stored on the adapter
 * and reach holders only through a rebind, which updadeTextSize and updateCurrentThemeFont trigger
 * for every page. Each holder wires text-selection handling when it is created: touching a page
 * that has selected text shows a highlight control, and tapping that control hands the trimmed
 * selection to the ReadPageListener. The last page also shows a mark-as-finished panel whose label
 * follows the finished flag stored for currentBookObjId.
 */
package co.oblatia.android.adapter

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.activity.AccountActivity
import co.oblatia.android.helper.fixTextSelection
import co.oblatia.android.helper.toast
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.model.TextItem
import co.oblatia.android.model.ThemeModel
import co.oblatia.android.utils.AppUtils
import co.oblatia.android.view.CustomTypefaceSpan

import kotlinx.android.synthetic.main.content_page_item_view.view.*

import net.nightwhistler.htmlspanner.HtmlSpanner

class ContentsPagerAdapter(
    private val currentBookObjId: String,
    private val textItems: List<TextItem>,
    private val readPageListener: ReadPageListener,
    private var currentTheme: ThemeModel?
) : RecyclerView.Adapter<ContentsPagerAdapter.ContentPageViewHolder>() {

    interface ReadPageListener {
        fun onMarkAsFinishClicked()
        fun highLightTapped(text: String)
    }

    /**
     * Set while the adapter is attached to a RecyclerView and cleared on detach. scrollToTopOfView
     * uses it to reach holders that are on screen.
     */
    var currentRecyclerView: RecyclerView? = null

    private var textSize = 0f
    /**
     * Shared by all holders: the first long press anywhere after creation does not show the
     * highlight control, but later ones do.
     */
    var firstLaunch = true

    class ContentPageViewHolder(
        itemView: View,
        var currentBookObjId: String,
        readPageListener: ReadPageListener
    ) : RecyclerView.ViewHolder(itemView) {

        lateinit var textItem: TextItem
        fun bindBookContents(item: TextItem, textSize: Float, model: ThemeModel?, last: Boolean) {
            textItem = item

            val html =
                HtmlSpanner().fromHtml(textItem.html)

            // The Georgia span covers the whole parsed text, from 0 to its length. If the font
            // cannot be loaded, the default typeface is used instead.
            val regularFont = ResourcesCompat.getFont(itemView.context, R.font.georgia)
            val spannable: Spannable = html
            spannable.setSpan(
                CustomTypefaceSpan("georgia", regularFont ?: Typeface.DEFAULT),
                0,
                spannable.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            itemView.contentPageItem.text = spannable
            itemView.contentPageItem.textSize = textSize

            itemView.contentPageItem.setTextColor(Color.parseColor(model?.fontColor))


            // This repeats the click handler's state logic so that a recycled last page shows the
            // right label. A finished book hides the done text and shows the restart label.
            if (last) {
                itemView.lastChapter.visibility = View.VISIBLE
                itemView.lastChapter.doneText.setTextColor(Color.parseColor(model?.fontColor))
                itemView.lastChapter.setBackgroundColor(Color.parseColor(model?.backgroundColor))

                val context = itemView.context
                if (UserAccountPrefsHelper.getInstance(context)
                        .isBookMarkedAsFinished(currentBookObjId)
                ) {
                    itemView.lastChapter.doneText.visibility = View.INVISIBLE
                    itemView.lastChapter.markAsFinishedButton.text =
                        itemView.context.resources.getString(R.string.mark_as_finished_restart_state_text)
                } else {
                    itemView.lastChapter.doneText.visibility = View.VISIBLE
                    itemView.lastChapter.markAsFinishedButton.text =
                        itemView.context.resources.getString(R.string.mark_as_finished_state_text)
                }
            } else {
                itemView.lastChapter.visibility = View.GONE
            }
        }

        init {
            itemView.lastChapter.markAsFinishedButton.setOnClickListener {
                val context = itemView.context
                // A missing email counts as empty, so a signed-out user is sent to
                // AccountActivity. NEW_TASK lets the start succeed even when the item view's
                // context is not an Activity.
                val userEmail =
                    UserAccountPrefsHelper.getInstance(context).emailFromAccount ?: ""
                if (userEmail.isEmpty()) {
                    val intent = Intent(context, AccountActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent, null)
                } else {
                    readPageListener.onMarkAsFinishClicked()

                    // The finished flag is read again after the listener call, so the label shows
                    // whatever state is stored once the listener returns.
                    if (UserAccountPrefsHelper.getInstance(context)
                            .isBookMarkedAsFinished(currentBookObjId)
                    ) {
                        itemView.lastChapter.doneText.visibility = View.INVISIBLE
                        itemView.lastChapter.markAsFinishedButton.text =
                            itemView.context.resources.getString(R.string.mark_as_finished_restart_state_text)
                    } else {
                        itemView.lastChapter.doneText.visibility = View.VISIBLE
                        itemView.lastChapter.markAsFinishedButton.text =
                            itemView.context.resources.getString(R.string.mark_as_finished_state_text)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentPageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.content_page_item_view, parent, false)
        val viewHolder =
            ContentPageViewHolder(
                view,
                currentBookObjId,
                readPageListener
            )
        viewHolder.itemView.contentPageItem.setOnLongClickListener {
            if (!firstLaunch) {
                viewHolder.itemView.selectedRelative.visibility = View.VISIBLE
            }
            firstLaunch = false
            // Returning false leaves the long press unconsumed, so the text view's own selection
            // handling still runs.
            false
        }
        // On a press or release with a non-empty selection, the highlight control is shown. The
        // event is then passed to the view's own onTouchEvent so scrolling and selection keep
        // working, and that result is returned.
        viewHolder.itemView.contentPageItem.setOnTouchListener { view, motionEvent ->
            when (motionEvent?.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    if (AppUtils.getSelectedText(viewHolder.itemView.contentPageItem).length > 0) {
                        viewHolder.itemView.selectedRelative.visibility = View.VISIBLE
                    }
                }
            }
            view?.onTouchEvent(motionEvent) ?: true
        }
        viewHolder.itemView.contentPageItem.setOnClickListener {
            viewHolder.itemView.selectedRelative.visibility = View.GONE
        }
        viewHolder.itemView.selectedRelative.setOnClickListener {
            val getSelectedText = AppUtils.getSelectedText(viewHolder.itemView.contentPageItem)
            // A selection of only whitespace counts as empty and gets a toast instead of a
            // highlight. Otherwise the trimmed text is reported, then the control is hidden and
            // focus is cleared.
            if (getSelectedText.trim().isNotEmpty()) {
                readPageListener.highLightTapped(getSelectedText.trim())
                viewHolder.itemView.selectedRelative.visibility = View.GONE
                viewHolder.itemView.contentPageItem.clearFocus()
            } else {
                toast(parent.context,"Please Select Text")
            }

        }
        return viewHolder
    }

    override fun getItemCount(): Int {
        return textItems.size
    }

    override fun onBindViewHolder(holder: ContentPageViewHolder, position: Int) {
        // A size of zero or below, such as the initial 0f before any update, is replaced by 10f.
        // That value is kept in the field for later binds.
        if (textSize <= 0f) {
            textSize = 10f
        }
        holder.itemView.contentPageItem.fixTextSelection()
        // The last page is the one at itemCount - 1. With 5 items, position 4 gets the finish
        // panel.
        holder.bindBookContents(
            textItems[position],
            textSize,
            currentTheme,
            position == (itemCount - 1)
        )
    }

    fun updadeTextSize(textSize: Float) {
        this.textSize = textSize
        notifyDataSetChanged()
    }

    fun updateCurrentThemeFont(currentTheme: ThemeModel, textSize: Float) {
        this.currentTheme = currentTheme
        this.textSize = textSize
        notifyDataSetChanged()
    }

    /**
     * Only a holder currently laid out at that position is found. Otherwise, or when the adapter
     * is detached, the call does nothing.
     */
    fun scrollToTopOfView(position: Int) {
        (currentRecyclerView?.findViewHolderForAdapterPosition(position) as? ContentPageViewHolder)?.itemView?.contentScrollView?.scrollTo(
            0,
            0
        )
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        currentRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        currentRecyclerView = null
    }

}
