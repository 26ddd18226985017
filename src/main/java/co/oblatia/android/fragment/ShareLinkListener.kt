/*
 * Handles Branch share-dialog callbacks for one card shown by a CardsFragmentSwipe. Choosing a
 * channel records a completed action with Branch and logs analytics. It then reports the share to
 * the server, adds one to the share count of the card now on top, and calls
 * checkCardLikeShareCount for that position. The other callbacks only log or do nothing.
 */
package co.oblatia.android.fragment

import android.util.Log
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.CardsItem
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber

class ShareLinkListener(
   private val fragment: CardsFragmentSwipe, private val cardItem: CardsItem
) : Branch.BranchLinkShareListener {
    override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {
        // Both branches log at error level. When error is null, the message just ends in the text
        // null.
        if (error == null) Timber.e("Error is null..." + error) else Timber.e("Error in onLinkShareResponse..." + error.message)
    }

    override fun onChannelSelected(channelName: String) {
        Timber.e("onChannelSelected()......$channelName")
        val buo = Branch.getInstance()
        buo.userCompletedAction("Share Completed")
        AnalyticsUtils.logCardShareEvent(
            fragment.fragmentRootView.context,
            true,
            cardItem,
            channelName,
            fragment.cardsCount
        )
        // The server update uses cardItem's id, but the local count goes up on whatever card is on
        // top now. The two agree only while cardItem is the top card.
        fragment.cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
        (fragment.cardsList[fragment.manager.topPosition] as CardsItem).sharesCount =
            (fragment.cardsList[fragment.manager.topPosition] as CardsItem).sharesCount + 1
        // This runs after the increment, so the check sees the new share count.
        fragment.checkCardLikeShareCount(fragment.manager.topPosition)
        Log.v(CardsFragmentSwipe.Companion.javaClass.name, " SELECTED " + cardItem.bookCardId)
    }

    override fun onShareLinkDialogLaunched() {
        /**Called when the share dialog has been launched.*/
    }

    override fun onShareLinkDialogDismissed() {
        /**Called when the share dialog has been dismissed.*/
    }
}
