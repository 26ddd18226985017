package co.oblatia.android.notifications

/**
 * Private to this file, so code in other files cannot refer to this channel id.
 */
private const val CHANNEL_ID = "Oblatia"
