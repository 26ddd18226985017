/*
 * Hosts card creation by putting an AddCardContentFragment into the activity's container, passing
 * on the launch flags and optional highlighted text from the starting intent. initGUI builds the
 * fragment's arguments, clears the shared createdCardInserted flag and then commits the fragment.
 * The container's bottom margin follows the global audio player state, and pausing records that
 * the card tutorial has been seen.
 */
package co.oblatia.android.CardCreation.Ui

import android.os.Bundle
import co.oblatia.android.R
import co.oblatia.android.activity.BaseActivityWithAudioPlayer
import co.oblatia.android.fragment.AddCardContentFragment
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.utils.AppConstants
import co.oblatia.android.utils.AppUtils
import kotlinx.android.synthetic.main.activity_card_creation_main.*

class CardCreationMainActivity : BaseActivityWithAudioPlayer() {
    lateinit var addCardContentFragment: AddCardContentFragment
    override fun initGUI() {

        val fragment = AddCardContentFragment.newInstance()
        fragment?.let {
            addCardContentFragment = it
            val bundle = Bundle()
            bundle.putBoolean(
                "isCardCreationFromBookOverView",
                intent.extras?.getBoolean("isCardCreationFromBookOverView") ?: false
            )
            bundle.putBoolean(
                "isCardCreationFromProfileCreateCard",
                intent.extras?.getBoolean("isCardCreationFromProfileCreateCard") ?: false
            )
            val isFromHighlight = intent.extras?.getBoolean("isFromHighlight") ?: false

            bundle.putBoolean(
               AppConstants.KEY_IS_FROM_HIGHLIGHT,
                isFromHighlight
            )
            // Highlighted text is copied only when the highlight flag is set, and a missing extra
            // becomes an empty string.
            if(isFromHighlight){
                bundle.putString(
                    AppConstants.KEY_HIGHLIGHTED_TEXT,
                    intent.extras?.getString(AppConstants.KEY_HIGHLIGHTED_TEXT) ?: ""
                )
            }

            addCardContentFragment.arguments = bundle
        }
        // This is reset to false so that observers which act on true, such as the root fragment's
        // tag refresh, are not set off by a value left from earlier.
        SessionManagerHelper.getInstance().createdCardInserted.value = false

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.cardCreation_fragment_view, addCardContentFragment)
        transaction.commit()
    }

    override fun getLayoutId(): Int = R.layout.activity_card_creation_main

    override fun onGlobalPlayerState(isPlaying: Boolean) {
        if (isPlaying) {
            // While audio plays, the container keeps a bottom margin equal to the action bar
            // height; otherwise the margin is zero.
            cardCreation_fragment_view.setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            cardCreation_fragment_view.setMargins(0, 0, 0, 0)
        }
    }

    override fun onPause() {
        super.onPause()
        if (!UserAccountPrefsHelper.getInstance(this).cardTutorialPrefFirst) {
            UserAccountPrefsHelper.getInstance(this).updateCardTutorialPref(true)
        }
    }
}
