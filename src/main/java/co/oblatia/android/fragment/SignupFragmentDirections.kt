/*
 * Navigation directions from signup: no instances can be made, and the companion returns an
 * argument-free action leading to login.
 */
package co.oblatia.android.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import co.oblatia.android.R

public class SignupFragmentDirections private constructor() {
  public companion object {
    public fun actionSignupFragmentToLoginFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_signupFragment_to_loginFragment)
  }
}
