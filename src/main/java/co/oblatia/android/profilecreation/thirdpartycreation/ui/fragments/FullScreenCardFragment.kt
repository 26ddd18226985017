package co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import co.oblatia.android.R
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.model.CardsItem
import co.oblatia.android.model.profileDataPref
import co.oblatia.android.network.IRNetworkResult
import co.oblatia.android.profilecreation.adapters.CreatedikedCardsAdapter
import co.oblatia.android.utils.CARDSPROFILE
import co.oblatia.android.utils.ShareUtils
import co.oblatia.android.viewmodel.CardsViewModel
import io.branch.referral.Branch
import io.branch.referral.BranchError

/**
 * Shows a profile's created or liked cards whole, one page each, starting at the tapped card.
 * The callers (ProfileCardsActivity, SeeAllCardsFragment, ThirdPartyCardFragment) put the list in
 * SessionManagerHelper.createdLikedCardsItems and pass "position", "CardHeader" and "ProfileData".
 */
class FullScreenCardFragment : Fragment(), CreatedikedCardsAdapter.CardsClickListener {

    lateinit var fragmentView: View
    private lateinit var cardsViewModel: CardsViewModel
    private lateinit var cardsAdapter: CreatedikedCardsAdapter
    private var likedPosition = -1

    companion object {
        fun newInstance(): FullScreenCardFragment {
            val args = Bundle()
            val fragment = FullScreenCardFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        fragmentView = inflater.inflate(R.layout.fragment_full_screen_card, container, false)
        cardsViewModel = ViewModelProvider(this)[CardsViewModel::class.java]

        val position = arguments?.getInt("position", 0) ?: 0
        val cardHeader = arguments?.getString("CardHeader") ?: ""
        val profileData = arguments?.getSerializable("ProfileData") as? profileDataPref
        // The own-profile screens send the created-cards string, the third-party screen the
        // CARDSPROFILE value.
        val isUserCreatedCards = cardHeader == resources.getString(R.string.created_cards) ||
                cardHeader == CARDSPROFILE.CREATEDCARDS.value

        val cards: List<CardsItem> = ArrayList(SessionManagerHelper.getInstance().createdLikedCardsItems)
        cardsAdapter = CreatedikedCardsAdapter(cards, this, isUserCreatedCards)
        cardsAdapter.updateCards(cards, profileData, isUserCreatedCards)
        val pager = fragmentView.findViewById<ViewPager2>(R.id.fullScreenCardsPager)
        pager.adapter = cardsAdapter
        if (position in cards.indices) pager.setCurrentItem(position, false)

        cardsViewModel.likedCardsResponse.observe(viewLifecycleOwner, likeFailureObserver)
        return fragmentView
    }

    /**
     * The view model publishes only failures of a like or unlike; the heart and count shown
     * before the request are then put back.
     */
    private val likeFailureObserver = Observer<IRNetworkResult> {
        if (it is IRNetworkResult.Failure && likedPosition in cardsAdapter.cardsList.indices) {
            toggleLike(likedPosition)
        }
    }

    private fun toggleLike(position: Int) {
        val item = cardsAdapter.cardsList[position]
        val likeStatus = !item.likeStatus
        cardsAdapter.updateHeartIcon(likeStatus, position)
        cardsAdapter.updateLikesUnlikesCount(item.likesCount + if (likeStatus) 1 else -1, position)
    }

    override fun onLikeClicked(cardsItem: CardsItem, adapterPosition: Int) {
        likedPosition = adapterPosition
        cardsViewModel.requestForLikeOrUnlikeCard(cardsItem.cardId, !cardsItem.likeStatus)
        toggleLike(adapterPosition)
    }

    override fun onShareClicked(cardsItem: CardsItem) {
        activity?.let { activity ->
            val shareCard = ShareUtils.shareCard(
                activity,
                cardsItem.bookId,
                cardsItem.bookObjectId,
                cardsItem.title,
                cardsItem.content,
                cardsItem.bookCardId
            )
            shareCard.buo.showShareSheet(
                activity,
                shareCard.linkProperties,
                ShareUtils.getShareSheetForBranch(activity, cardsItem.content),
                object : Branch.BranchLinkShareListener {
                    override fun onShareLinkDialogLaunched() {}
                    override fun onShareLinkDialogDismissed() {}
                    override fun onLinkShareResponse(
                        sharedLink: String?, sharedChannel: String?, error: BranchError?
                    ) {
                    }

                    // The share is counted when the user picks a channel.
                    override fun onChannelSelected(channelName: String) {
                        Branch.getInstance(activity).userCompletedAction("Share Completed")
                        cardsViewModel.updateCardShareToServer(cardsItem.bookId)
                    }
                })
        }
    }
}
