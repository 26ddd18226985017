/*
 * Pairs a MIME type with its data string; with no annotations, Gson uses the field names as JSON
 * keys.
 */
package co.oblatia.android.model

import java.io.Serializable

public data class ProfileImageTypeData constructor(
    var mime_type: String = "",
    var data: String = ""
):Serializable
