/*
 * Hosts the user creation navigation layout and overrides back. On AddingNamesFragment, back
 * finishes with RESULT_OK; anywhere else, or if the nav host lookup throws, the default back
 * behaviour runs.
 */
package co.oblatia.android.activity

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import co.oblatia.android.R
import co.oblatia.android.fragment.AddingNamesFragment

class UserCreationDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_creation_details)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {
        try {
            // The cast throws when the primary navigation fragment is missing or is not a
            // NavHostFragment, and the catch below then falls back to default back handling.
            val navHostFragment: NavHostFragment = supportFragmentManager.primaryNavigationFragment as NavHostFragment
            val classObj = navHostFragment.childFragmentManager.primaryNavigationFragment

            if (classObj is AddingNamesFragment) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                super.onBackPressed()
            }

        } catch (ex: Exception) {
            super.onBackPressed()
        }

    }

}
