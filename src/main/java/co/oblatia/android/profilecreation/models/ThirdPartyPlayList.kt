/*
 * Pairs a login id with a list of playlist info items.
 */
package co.oblatia.android.profilecreation.models

import co.oblatia.android.model.PlayListInfoItem

data class ThirdPartyPlayList(
    val list_info: List<PlayListInfoItem>,
    val login_id: Int
)
