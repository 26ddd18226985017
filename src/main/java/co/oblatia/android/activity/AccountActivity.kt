/*
 * Hosts a LatestAccountFragment in the account_fragment_view container, flagging it through its
 * arguments as opened from this activity, and changes that container's bottom margin when the
 * global audio player appears or disappears.
 */
package co.oblatia.android.activity

import android.os.Bundle
import androidx.fragment.app.FragmentContainerView
import co.oblatia.android.R
import co.oblatia.android.fragment.LatestAccountFragment
import co.oblatia.android.helper.setMargins
import co.oblatia.android.utils.AppUtils

class AccountActivity : BaseActivityWithAudioPlayer() {

    lateinit var accountFragment: LatestAccountFragment


    override fun initGUI() {
        val fragment = LatestAccountFragment.newInstance()
        if (fragment != null) {
            accountFragment = fragment
        }
        val bundle = Bundle()
        bundle.putBoolean("isLoginFromAccountActivity", true)
        // The arguments are set before the add below, while the fragment is not yet attached.
        accountFragment.arguments = bundle

        val transaction = supportFragmentManager.beginTransaction()
        // Removing whatever fragment already sits in the container keeps repeated initGUI calls
        // from stacking several account fragments there.
        for (old in supportFragmentManager.fragments) if (old.id == R.id.account_fragment_view) transaction.remove(old)
        transaction.add(
            R.id.account_fragment_view, accountFragment
        )
        transaction.commit()
    }

    override fun onGlobalPlayerState(isVisible: Boolean) {
        if (isVisible) {
            val layoutParams = findViewById<FragmentContainerView>(R.id.account_fragment_view)
            // The bottom margin equals the action bar height while the player shows, and is zero
            // otherwise.
            layoutParams.setMargins(0, 0, 0, AppUtils.getActionbarHeight(this))
        } else {
            val layoutParams = findViewById<FragmentContainerView>(R.id.account_fragment_view)
            layoutParams.setMargins(0, 0, 0, 0)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_account
    }
}
