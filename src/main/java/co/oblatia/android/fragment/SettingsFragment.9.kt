package co.oblatia.android.fragment

import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import co.oblatia.android.R
import co.oblatia.android.utils.OnDayNightStateChanged
import co.oblatia.android.viewmodel.AccountFragViewModel

/**
 * Settings screen that recolours its own views when the day or night state is pushed to it through
 * OnDayNightStateChanged.
 */
class SettingsFragment : Fragment(), OnDayNightStateChanged {

    /**
     * Must be assigned before onDayNightApplied runs, because both branches query it for the
     * subscription state.
     */
    private lateinit var viewModel: AccountFragViewModel

    /**
     * Every view recoloured by onDayNightApplied is looked up inside this view. It must be
     * assigned, and must contain every id used there, before the first call. A missing id makes
     * findViewById return null and the chained call throw.
     */
    lateinit var fragmentView: View

    /**
     * Read only inside onDayNightApplied, and only when the user is not subscribed. Reading it
     * while uninitialised throws UninitializedPropertyAccessException.
     */
    private lateinit var miniNagVariant1: View


    // Applies the day (state 1) or night colours to the text, icons and mini nag views.
    override fun onDayNightApplied(state: Int) {
        // Logs the incoming state under the tag "KOD" on every call.
        Log.d("KOD","$state in sett")
        // Only the exact value 1 selects the day palette. Every other value, including 0 or a
        // negative number, falls through to the night branch. Both branches must recolour the same
        // set of views, or a view set in only one of them keeps the previous mode's colour after
        // switching back.
        if (state == 1) {
            // requireContext() throws IllegalStateException when the fragment is not attached.
            // This method must therefore only be called while the fragment is attached, and on the
            // main thread since it changes views.
            fragmentView.apply {
                findViewById<AppCompatTextView>(R.id.password).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.nottext1).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.hiUserView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                // The email line takes account_name_color rather than the black used by the other
                // labels. The night branch pairs it with darkaccount_name_color.
                findViewById<AppCompatTextView>(R.id.emailIdView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.account_name_color
                    )
                )
                findViewById<AppCompatTextView>(R.id.not2).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
                findViewById<AppCompatTextView>(R.id.not3).setTextColor(ContextCompat.getColor(requireContext(), R.color.bg_color_black))
                findViewById<AppCompatTextView>(R.id.haptictext).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtDarkModeHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtNotificationHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.apperance_mode).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.linkWithFBAcc).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.shareOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.newslettersubscribe).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )


                findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )


                findViewById<AppCompatTextView>(R.id.followYoutubeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )


                findViewById<AppCompatTextView>(R.id.followInstagramOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.followLinkedinOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.needSupport).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.deleteAccount).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.subscriptionFaqLogin).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<AppCompatTextView>(R.id.logoutBtn).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                // An image has no text colour, so the back icon is tinted through a colour filter
                // instead.
                findViewById<AppCompatImageView>(R.id.setting_back).setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                // The scroll container's background is the inverse of the text colour: white here
                // with black text, and black in the night branch with white text.
                findViewById<NestedScrollView>(R.id.loggedInAccLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )

                // Starting the search from accountLetusKnowLayout limits the lookup to that
                // container. The noSearchResults view inside it is then the one recoloured, even
                // if the same id appears elsewhere in the layout.
                findViewById<NestedScrollView>(R.id.loggedInAccLayout).let {
                    it.findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.account_name_color
                            )
                        )
                }

                // Each call pairs a label with a drawable and the same colour given to that
                // label's text. The night branch repeats the same seven pairs with colorWhite.
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.nottext1),
                    R.drawable.alarm_bell,
                    R.color.bg_color_black
                )

                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.password),
                    R.drawable.iconly_light_lock,
                    R.color.bg_color_black
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.not2),
                    R.drawable.social_notification,
                    R.color.bg_color_black
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.haptictext),
                    R.drawable.haptic_feedback,
                    R.color.bg_color_black
                )

                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.txtDarkModeHeader),
                    R.drawable.ic_apperence,
                    R.color.bg_color_black
                )

                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.newslettersubscribe),
                    R.drawable.email_outline,
                    R.color.bg_color_black
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.logoutBtn),
                    R.drawable.logout_icon,
                    R.color.bg_color_black
                )


                // The mini nag views are recoloured only for users who are not subscribed, so
                // miniNagVariant1 has to be initialised only in that case. For a subscribed user
                // it is never read here. The check runs on every call, so it reflects the
                // subscription state at the moment the mode is applied.
                if (!viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.bg_color_black
                                )
                            )
                        }

                    // The sub header and the two action buttons get secondary colours rather than
                    // black. Each has a night counterpart in the other branch.
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_sub_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.subscription_sub_text
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.bg_color_black
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.restorePurchase)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.body_text_color
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.body_text_color
                                )
                            )
                        }

                }
            }


        } else {
            // This branch sets the same views as the day branch in a different order. The order
            // carries no meaning, because each call sets one view independently of the others.
            fragmentView.apply {
                findViewById<AppCompatTextView>(R.id.nottext1).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.not2).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.not3).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.haptictext).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtDarkModeHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.txtNotificationHeader).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.apperance_mode).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.linkWithFBAcc).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.linkWithFBAccStatus).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.shareOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.fbLikeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.newslettersubscribe).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followTwitterOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followYoutubeOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followInstagramOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.followLinkedinOblatiaApp).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.needSupport).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.deleteAccount).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.subscriptionFaqLogin).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.logoutBtn).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.password).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.hiUserView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<AppCompatTextView>(R.id.emailIdView).setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.darkaccount_name_color
                    )
                )
                findViewById<AppCompatImageView>(R.id.setting_back).setColorFilter(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorWhite
                    )
                )
                findViewById<NestedScrollView>(R.id.loggedInAccLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.bg_color_black
                    )
                )

                findViewById<NestedScrollView>(R.id.loggedInAccLayout).let {
                    it.findViewById<View>(R.id.accountLetusKnowLayout)
                        .findViewById<AppCompatTextView>(R.id.noSearchResults).setTextColor(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.darkaccount_name_color
                            )
                        )
                }
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.nottext1),
                    R.drawable.alarm_bell,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.password),
                    R.drawable.iconly_light_lock,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.not2),
                    R.drawable.social_notification,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.haptictext),
                    R.drawable.haptic_feedback,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.txtDarkModeHeader),
                    R.drawable.ic_apperence,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.newslettersubscribe),
                    R.drawable.email_outline,
                    R.color.colorWhite
                )
                setDrawableTint(
                    findViewById<AppCompatTextView>(R.id.logoutBtn),
                    R.drawable.logout_icon,
                    R.color.colorWhite
                )


                // Same subscription gate as the day branch, so both modes touch the mini nag under
                // identical conditions.
                if (!viewModel.isSubscribedUser()) {
                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.mini_nag_sub_header_1)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.dark_subscription_sub_text
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.subscriptionInfoTextView)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.restorePurchase)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                    miniNagVariant1.findViewById<AppCompatTextView>(R.id.showAllPlansBtn)
                        .apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.colorWhite
                                )
                            )
                        }

                }
            }
        }
    }

}
