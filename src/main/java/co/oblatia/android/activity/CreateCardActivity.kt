/*
 * Shows the card-creation screen only to a signed-in user. With no stored account email it starts
 * the account screen instead; otherwise it creates a content fragment, keeps it in the public
 * property and adds it to the card container in one transaction.
 */
package co.oblatia.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.oblatia.android.R
import co.oblatia.android.fragment.AddCardContentFragment
import co.oblatia.android.helper.UserAccountPrefsHelper

class CreateCardActivity : AppCompatActivity() {
    private lateinit var userPrefsHelper: UserAccountPrefsHelper
    lateinit var addCardContentFragment: AddCardContentFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_card)
        userPrefsHelper = UserAccountPrefsHelper.getInstance(this)
        // An empty stored email counts as signed out. In that case no fragment is added, and the
        // container in this activity stays empty.
        if (userPrefsHelper.emailFromAccount.isEmpty()) {
            val intent = Intent(this, AccountActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            var addCardContentFragment: AddCardContentFragment? = null
            addCardContentFragment = AddCardContentFragment.newInstance()
            if (addCardContentFragment != null) {
                this.addCardContentFragment = addCardContentFragment
            }
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.card_fragment_view, this.addCardContentFragment)
            fragmentTransaction.commit()
        }
    }
}
