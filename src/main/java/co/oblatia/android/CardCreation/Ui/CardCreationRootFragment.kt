/*
 * A tab-level fragment that swaps a fresh AddCardContentFragment into R.id.flCardFragment each
 * time its view is created. For the life of its view, it watches the shared createdCardInserted
 * flag and asks the content fragment to refresh its tags when the flag turns true. When it becomes
 * visible again, it logs a create-card analytics event and requests a user-stats update.
 */
package co.oblatia.android.CardCreation.Ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.fragment.AddCardContentFragment
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.viewmodel.CardsViewModel

class CardCreationRootFragment : Fragment() {
    lateinit var fragmentView: View
    lateinit var addCardContentFragment: AddCardContentFragment
    private lateinit var cardsViewModel: CardsViewModel

    /**
     * Only a true value triggers work; false, such as the reset made when card creation opens, is
     * ignored.
     */
    private val createdCardInserted = Observer<Boolean> { isCardInserted ->
        if (isCardInserted) {
            addCardContentFragment.updateTagsData()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): CardCreationRootFragment {
            var fragment = CardCreationRootFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        fragmentView = inflater.inflate(R.layout.fragment_card_creation_root, container, false)
        cardsViewModel = ViewModelProvider(this).get(CardsViewModel::class.java)

        SessionManagerHelper.getInstance().createdCardInserted.observe(viewLifecycleOwner,createdCardInserted)
        setDestinationFragment()
        return fragmentView
    }

    fun setDestinationFragment() {

        addCardContentFragment = AddCardContentFragment.newInstance()
        var transaction: FragmentTransaction? = null
        // This uses the activity's fragment manager, so when no activity is attached no
        // transaction is made and nothing is shown.
        activity?.let { transaction = it.supportFragmentManager?.beginTransaction() }
        transaction?.replace(R.id.flCardFragment, addCardContentFragment, null)
        transaction?.commit()
    }

    /**
     * This runs when the fragment is shown or hidden through a fragment transaction, not on an
     * ordinary resume.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden) {
           AnalyticsUtils.logCreateCardTapped(requireContext(),"create card tapped",UserAccountPrefsHelper.getInstance(fragmentView.context).loginId,"CreateCardTab")
            SessionManagerHelper.getInstance().updateUserStats.value =true
        }
    }

}
