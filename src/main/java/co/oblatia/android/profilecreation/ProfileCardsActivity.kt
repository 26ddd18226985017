/*
 * Shows a profile's cards by placing one of two fragments in the cards_fragment_view container,
 * chosen by the "isCardClicked" intent extra. When that extra is false, a SeeAllCardsFragment gets
 * the category and the profile data from the intent, and it is always marked as being opened from
 * the user's own profile. When it is true, a FullScreenCardFragment gets the card position and
 * header from the intent, and the profile data from the stored preferences. Separately, the root
 * layout's bottom margin follows the global audio player state.
 */
package co.oblatia.android.profilecreation

import android.os.Bundle
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import co.oblatia.android.R
import co.oblatia.android.activity.BaseActivityWithAudioPlayer
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.helper.setMargins
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.FullScreenCardFragment
import co.oblatia.android.profilecreation.thirdpartycreation.ui.fragments.SeeAllCardsFragment
import co.oblatia.android.utils.AppUtils

class ProfileCardsActivity : BaseActivityWithAudioPlayer() {

    /**
     * Only the fragment for the branch taken is assigned, so reading the other field throws
     * UninitializedPropertyAccessException.
     */
    lateinit var seeAllCardsFragment: SeeAllCardsFragment
    lateinit var fullScreenCardFragment: FullScreenCardFragment
    override fun getLayoutId(): Int {
        return R.layout.activity_profile_cards
    }

    override fun initGUI() {
        // With no extras at all, no fragment is added and the container stays empty.
        if (intent.extras != null) {
            val fragmentManager: FragmentManager = supportFragmentManager
            val bundle= Bundle()
            // A missing "isCardClicked" extra reads as false, so the list-of-cards path is the
            // default.
            if (!intent.getBooleanExtra("isCardClicked",false)){
                bundle.putString("selected_category",intent.getStringExtra("selected_category"))

                bundle.putSerializable(
                    "ProfileData",
                    intent.getSerializableExtra("ProfileData")
                )
                bundle.putBoolean("isFromOwnProfile", true)
                seeAllCardsFragment = SeeAllCardsFragment.newInstance()
                seeAllCardsFragment.arguments = bundle
                val fragmentTransaction: FragmentTransaction =
                    fragmentManager.beginTransaction()
                fragmentTransaction.replace(
                    R.id.cards_fragment_view,
                    seeAllCardsFragment
                )
                fragmentTransaction.commit()
            }else{
                // A missing "position" extra opens the first card, index 0.
                bundle.putInt("position",intent.getIntExtra("position",0))
                bundle.putString("CardHeader",intent.getStringExtra("CardHeader"))
                // Here the profile comes from the saved preferences, not from the intent as in the
                // list path.
                bundle.putSerializable(
                    "ProfileData",
                    UserAccountPrefsHelper.getInstance(this)
                        .profileDataInPref
                )

                fullScreenCardFragment=FullScreenCardFragment.newInstance()
                fullScreenCardFragment.arguments=bundle
                val fragmentTransaction: FragmentTransaction =
                    fragmentManager.beginTransaction()
                fragmentTransaction.replace(
                    R.id.cards_fragment_view,
                    fullScreenCardFragment,
                    null
                )
                fragmentTransaction.commit()
            }


        }
    }

    /**
     * While the player is playing, a bottom margin equal to the action bar height leaves space
     * below the content, and a margin of 0 removes it again when playback stops.
     */
    override fun onGlobalPlayerState(playing: Boolean) {
        if (playing) {
            val myLinearLayout = findViewById<LinearLayout>(R.id.profileCardsActivityLayout)
            setMargins(
                myLinearLayout,
                0,
                0,
                0,
                AppUtils.getActionbarHeight(this)
            )

        } else {
            val myLinearLayout = findViewById<LinearLayout>(R.id.profileCardsActivityLayout)
            setMargins(
                myLinearLayout,
                0,
                0,
                0,
                0
            )
        }
    }
}
