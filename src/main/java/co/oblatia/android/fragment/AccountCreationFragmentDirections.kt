/*
 * Builds the navigation requests for the three actions that leave the account creation screen.
 * Each factory wraps one navigation-graph action id in an ActionOnlyNavDirections, which carries
 * no arguments, so a caller passes the result straight to a NavController.
 */
package co.oblatia.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import co.oblatia.android.R

class AccountCreationFragmentDirections private constructor() {
  companion object {
    fun actionAccountCreationFragmentToSignupFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_accountCreationFragment_to_signupFragment)

    fun actionAccountCreationFragmentToLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_accountCreationFragment_to_loginFragment)

    fun actionAccountCreationFragmentToCommonProfileFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_accountCreationFragment_to_commonProfileFragment)
  }
}
