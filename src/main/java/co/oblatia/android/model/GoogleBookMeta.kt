/*
 * Holds one serializable volume URL string, empty by default.
 */
package co.oblatia.android.model

import java.io.Serializable

data class GoogleBookMeta(val volume_url:String=""):Serializable
