/*
 * Pairs a connection type string with whether it is connected.
 */
package co.oblatia.android.app

data class ConnectionModel(
    var type: String = "",
    var isConnected: Boolean = false
)
