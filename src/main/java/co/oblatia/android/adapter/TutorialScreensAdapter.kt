/*
 * Shows the tutorial pages from a list of TutorialScreen. Each page gets its background, logo, and
 * title and description text in the colour given by the screen. Only the last page shows the done
 * button. That button's listener is attached once, when the view is created, and does not depend
 * on the position.
 */
package co.oblatia.android.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import co.oblatia.android.R
import co.oblatia.android.helper.setSingleOnClickListener
import co.oblatia.android.model.TutorialScreen
import co.oblatia.android.utils.FileUtils
import co.oblatia.android.view.IRAppImageView

class TutorialScreensAdapter(private val tutorialScreens: List<TutorialScreen>, private val tutorialDoneClickListener: TutorialDoneClickListener) : RecyclerView.Adapter<TutorialViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.tutorial_screen, parent, false)
        // The handler is set at creation because it does not depend on the bound position; it is
        // only reachable on the last page, where the button is visible.
        view.findViewById<AppCompatButton>(R.id.tutorialDoneBtn).setSingleOnClickListener {
            tutorialDoneClickListener.onDoneClicked()
        }
        return TutorialViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tutorialScreens.size
    }

    override fun onBindViewHolder(holder: TutorialViewHolder, position: Int) {
        // The position is zero-based, so the first page is described with 0.
        holder.itemView.contentDescription = String.format(holder.itemView.context.getString(R.string.tutorial_content_description), position)
        val screen = tutorialScreens[position]
        // The same drawable is set as the view background and also loaded with center crop.
        holder.itemView.findViewById<IRAppImageView>(R.id.bgImageView).setBackgroundResource(
                FileUtils.getDrawableImageResourceId(holder.itemView.context, screen.bgImageResource))
        holder.itemView.findViewById<IRAppImageView>(R.id.bgImageView).loadImageWithCenterCrop(
                FileUtils.getDrawableImageResourceId(holder.itemView.context, screen.bgImageResource))
        holder.itemView.findViewById<AppCompatTextView>(R.id.titleView).text = screen.title
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // an empty one; a value like "#FFFFFF" is accepted.
        holder.itemView.findViewById<AppCompatTextView>(R.id.titleView).setTextColor(Color.parseColor(screen.textColor))
        holder.itemView.findViewById<AppCompatTextView>(R.id.descriptionView).text = screen.description
        holder.itemView.findViewById<AppCompatTextView>(R.id.descriptionView).setTextColor(Color.parseColor(screen.textColor))
        holder.itemView.findViewById<IRAppImageView>(R.id.logoImageView).setBackgroundResource(
            FileUtils.getDrawableImageResourceId(holder.itemView.context, screen.logoResource)
        )
        // With four screens, only position 3 shows the button; the other positions set GONE
        // explicitly because holders are recycled.
        holder.itemView.findViewById<AppCompatButton>(R.id.tutorialDoneBtn).visibility = if (position == tutorialScreens.size - 1) View.VISIBLE else View.GONE
    }

}
