/*
 * Supplies a navigation action with no arguments that goes from the login screen to the common
 * profile screen.
 */
package co.oblatia.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import co.oblatia.android.R

class LoginFragmentDirections private constructor() {
    companion object {
        fun actionLoginFragmentToCommonProfileFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_loginFragment_to_commonProfileFragment)
        }
    }
}
