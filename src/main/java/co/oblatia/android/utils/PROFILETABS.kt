package co.oblatia.android.utils

/**
 * Ordinals are the profile pager positions (CommonProfileFragment's tab order).
 */
enum class PROFILETABS {
    USERSUBSCRIBE,
    NOTIFICATIONS,
    CARDS,
    COMMENTS,
}
