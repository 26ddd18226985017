/*
 * Swaps tab icons between selected and unselected artwork, with dark-mode variants, as the user
 * moves across the profile pager. On selection it also sets the session-wide notification refresh
 * flag for the notifications tab, skipping the first visit tracked by the fragment's firstVisit
 * field. It logs an analytics event for the comments tab and vibrates for three of the tabs. On
 * unselection it reloads the plain drawable and tints it with a theme colour. Both callbacks read
 * the fragment's fragmentView and call requireContext, which throws if the fragment is not
 * attached.
 */
package co.oblatia.android.fragment

import android.graphics.PorterDuff

import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2

import co.oblatia.android.R
import co.oblatia.android.analytics.AnalyticsUtils
import co.oblatia.android.helper.SessionManagerHelper
import co.oblatia.android.helper.UserAccountPrefsHelper
import co.oblatia.android.utils.HapticFeedbackUtil
import co.oblatia.android.utils.PROFILETABS
import co.oblatia.android.utils.ThemeHelper

import com.google.android.material.tabs.TabLayout

/**
 * Selection branches key off viewPager.currentItem and unselection branches off the tab's position, so tab positions must match
 * PROFILETABS ordinals.
 */
class CommonProfileTabSelectedListener(
    private val viewPager: ViewPager2,
    private val fragment: CommonProfileFragment
) : TabLayout.OnTabSelectedListener {

    /**
     * Runs two independent if-chains, the first for side effects (refresh flag, analytics) and the
     * second for the selected icon and vibration, so the notifications and comments tabs pass
     * through both.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (viewPager.currentItem == PROFILETABS.NOTIFICATIONS.ordinal) {
            // The notification refresh is not triggered when the tab is shown for the first time
            if (!(fragment.firstVisit)) {
                // Sets notificationTriggerResponseOnTabChanged on the SessionManagerHelper
                // singleton to true, so any code watching that value can react to the tab change.
                SessionManagerHelper.getInstance().notificationTriggerResponseOnTabChanged.value = true
            }
            // Cleared after the check on every notifications selection, so only the first
            // selection skips the refresh; for example, visits 1, 2 and 3 set the flag on visits 2
            // and 3 only.
            fragment.firstVisit = false
        } else if (viewPager.currentItem == PROFILETABS.COMMENTS.ordinal) {
            // The event carries the login id stored in UserAccountPrefsHelper for the current
            // account.
            AnalyticsUtils.onCommentsTabSelected(
                fragment.fragmentView.context,
                "Comments Tab Tapped User",
                UserAccountPrefsHelper.getInstance(fragment.fragmentView.context).loginId
            )
        }
        // Each selected icon comes as a light and a dark drawable chosen by
        // ThemeHelper.isDarkMode, and the USERSUBSCRIBE tab is the one selected tab that gets no
        // vibration.
        if (viewPager.currentItem == PROFILETABS.USERSUBSCRIBE.ordinal) {
            if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_oblatia_selected_dark)
            } else {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_oblatia_selected)
            }
        } else if (viewPager.currentItem == PROFILETABS.NOTIFICATIONS.ordinal) {
            if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_notification_selected_dark)
            } else {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_notification_selected)
            }
            // Vibration values differ per tab and are passed as Long: 176 for notifications, 175
            // for cards, 174 for comments.
            HapticFeedbackUtil.vibrate(fragment.requireContext(), 176L)
        } else if (viewPager.currentItem == PROFILETABS.CARDS.ordinal) {
            if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_cards_selected_dark)
            } else {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_cards_selected)
            }
            HapticFeedbackUtil.vibrate(fragment.requireContext(), 175L)
        } else if (viewPager.currentItem == PROFILETABS.COMMENTS.ordinal) {
            if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_comments_selected_dark)
            } else {
                tab?.icon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_comments_selected)
            }
            HapticFeedbackUtil.vibrate(fragment.requireContext(), 174L)
        }
    }

    /**
     * No separate dark drawables are used for unselected icons; the base drawable is loaded fresh
     * and tinted with SRC_IN, which recolours every drawn pixel and keeps its alpha.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        if (tab?.position == PROFILETABS.USERSUBSCRIBE.ordinal) {
            val userSubscribeIcon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_oblatia)
            // If getDrawable returns null, no tint is applied and the tab icon is set to null.
            userSubscribeIcon?.let { drawable ->
                if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                    // Dark mode tints with darktab_bar_bg and light mode with bg_color_black, the
                    // same pair for all four tabs.
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.darktab_bar_bg), PorterDuff.Mode.SRC_IN)
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.bg_color_black), PorterDuff.Mode.SRC_IN)
                }
            }
            tab?.icon = userSubscribeIcon
        } else if (tab?.position == PROFILETABS.NOTIFICATIONS.ordinal) {
            val notificationsIcon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_notification)
            notificationsIcon?.let { drawable ->
                if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.darktab_bar_bg), PorterDuff.Mode.SRC_IN)
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.bg_color_black), PorterDuff.Mode.SRC_IN)
                }
            }
            tab?.icon = notificationsIcon
        } else if (tab?.position == PROFILETABS.CARDS.ordinal) {
            val cardsIcon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_cards)
            cardsIcon?.let { drawable ->
                if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.darktab_bar_bg), PorterDuff.Mode.SRC_IN)
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.bg_color_black), PorterDuff.Mode.SRC_IN)
                }
            }
            tab?.icon = cardsIcon
        } else if (tab?.position == PROFILETABS.COMMENTS.ordinal) {
            val commentsIcon = this@CommonProfileTabSelectedListener.fragment.fragmentView.context.getDrawable(R.drawable.profile_tab_comments)
            commentsIcon?.let { drawable ->
                if (ThemeHelper.isDarkMode(fragment.requireContext())) {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.darktab_bar_bg), PorterDuff.Mode.SRC_IN)
                } else {
                    drawable.setColorFilter(ContextCompat.getColor(this@CommonProfileTabSelectedListener.fragment.fragmentView.context, R.color.bg_color_black), PorterDuff.Mode.SRC_IN)
                }
            }
            tab?.icon = commentsIcon
        }
    }

    /**
     * Reselecting the current tab does nothing, so icons, the refresh flag, analytics and
     * vibration change only when the selection moves to another tab.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }
}
