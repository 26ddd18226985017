package co.oblatia.android.utils

/**
 * Intent action that starts the sync of the lists the user follows.
 */
const val INTENT_ACTION_SYNC_FOLLOWING_PLAYLISTS = "co.oblatia.android.action.SYNC_FOLLOWING_PLAYLISTS"
