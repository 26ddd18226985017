/*
 * Pages through a fixed list of tutorial screens, each shown as the background of one image view.
 * The list holds drawable resource IDs, one per page, and its size sets the page count, so an
 * empty list shows nothing.
 */
package co.oblatia.android.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.view.IRAppImageView

class CardTutorialScreenAdapter(private val tutorialScreens: ArrayList<Int>) :
    RecyclerView.Adapter<CardTutorialScreenAdapter.CardTutorialViewHolder>() {

    class CardTutorialViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardTutorialViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.card_tutorial_screen, parent, false)
        return CardTutorialViewHolder(view)
    }


    override fun onBindViewHolder(holder: CardTutorialViewHolder, position: Int) {
        // Each entry must be a drawable resource ID, and position runs from 0 to size minus one.
        val imageToShow = tutorialScreens[position]
        holder.itemView.findViewById<IRAppImageView>(R.id.bgImageView).setBackgroundResource(imageToShow)
    }

    override fun getItemCount(): Int {
        return tutorialScreens.size
    }


}
