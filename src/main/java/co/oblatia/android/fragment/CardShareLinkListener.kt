package co.oblatia.android.fragment

import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.model.CardsItem
import io.branch.referral.Branch
import io.branch.referral.BranchError
import timber.log.Timber

/**
 * Handles share dialog callbacks for one card. It reads its context from the fragment's root view,
 * so that view must be set.
 */
class CardShareLinkListener(
    private val fragment: CardsFragment,
    private val cardItem: CardsItem) : Branch.BranchLinkShareListener  {

    /*
    * Called with the result of sharing the link
    *
    * @param sharedLink  The URl that has been created
    * @param sharedChannel channel selected for sharing
    * @param error This will hold the basic idea of error
    *
    * */
    override fun onLinkShareResponse(sharedLink: String?, sharedChannel: String?, error: BranchError?) {
        // Only logs the outcome; a failed share does not undo what onChannelSelected already
        // recorded.
        if (error == null) {
            Timber.e("Error is null..." + error)
        } else {
            Timber.e("Error in onLinkShareResponse..." + error.message)
        }
    }

    /*
    * when a channel is selected out of the dialog box
    *
    * @param channelName name of channel using which content is shared
    *
    * */
    override fun onChannelSelected(channelName: String) {
        Timber.e("onChannelSelected()......" + channelName);
        // The share counts as completed as soon as a channel is picked, before the share result
        // arrives.
        Branch.getInstance(fragment.fragmentRootView.context).userCompletedAction("Share Completed")
        val context = fragment.fragmentRootView.context
        AnalyticsUtils.logCardShareEvent(context, true, cardItem, channelName, fragment.cardsCount )
        // Reports the share to the server by the card's bookCardId.
        fragment.cardsViewModel.updateCardShareToServer(cardItem.bookCardId)
    }

    /*
    * When the share dialog box is presented
    *
    * */
    override fun onShareLinkDialogLaunched() {

    }

    /*
    * When the share dialog is closed
    *
    * */
    override fun onShareLinkDialogDismissed() {
    }

}
