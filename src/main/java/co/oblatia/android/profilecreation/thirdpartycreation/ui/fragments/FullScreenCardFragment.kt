package co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import co.oblatia.android.R
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.profilecreation.adapters.ThirdPartyCreatedCardsAdapter

/**
 * Shows the cards handed over in SessionManagerHelper.createdLikedCardsItems one at a time, paged
 * sideways, starting at the "position" argument under the "CardHeader" title.
 */
class FullScreenCardFragment : Fragment(), ThirdPartyCreatedCardsAdapter.setCardClickListener {

    companion object {
        @JvmStatic
        fun newInstance(): FullScreenCardFragment {
            val fragment = FullScreenCardFragment()
            // The callers set "position", "CardHeader" and "ProfileData" as the arguments.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.fragment_full_screen_card, container, false)
        fragmentView.findViewById<AppCompatTextView>(R.id.fullScreenCardHeader).text =
            arguments?.getString("CardHeader") ?: ""
        val cardsAdapter = ThirdPartyCreatedCardsAdapter(arrayListOf(), this,
            object : ThirdPartyCreatedCardsAdapter.deleteCardsSelectionListener {
                override fun deleteCardsClicked(itemsCount: Int) {}
            })
        val cardsRecycler = fragmentView.findViewById<RecyclerView>(R.id.fullScreenCardsList)
        cardsRecycler.layoutManager = LinearLayoutManager(inflater.context, RecyclerView.HORIZONTAL, false)
        cardsRecycler.adapter = cardsAdapter
        PagerSnapHelper().attachToRecyclerView(cardsRecycler)
        cardsAdapter.updateCards(SessionManagerHelper.getInstance().createdLikedCardsItems, 1.0f)
        cardsRecycler.scrollToPosition(arguments?.getInt("position", 0) ?: 0)
        fragmentView.findViewById<AppCompatImageView>(R.id.fullScreenCardBack).setOnClickListener {
            activity?.onBackPressed()
        }
        return fragmentView
    }
}
