/*
 * Pairs a login id with a mutable ArrayList of book items as its library.
 */
package co.oblatia.android.profilecreation.models

import co.oblatia.android.model.BooksItem
import java.io.Serializable
import java.util.ArrayList

data class ThirdPartyBookItemsList(
    val library: ArrayList<BooksItem>,
    val login_id: Int
): Serializable
