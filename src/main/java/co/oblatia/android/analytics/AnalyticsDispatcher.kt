/*
 * Defines the contract every analytics backend implements, plus shared key strings used for event
 * parameters and user properties.
 */
package co.oblatia.android.analytics

import co.oblatia.android.analytics.event.AnalyticsEvent

interface AnalyticsDispatcher {
    /**
     * The manager calls this once per event with a fixed application id.
     */
    fun dispatchEvent(analyticsEvent: AnalyticsEvent,applicationId:String)
    companion object {
        val SCREEN_NAME = "screen_name"
        val EVENT_NAME = "event_name"
        val ACTION = "action"
        val LABEL = "label"
        val VALUE = "value"
        val CLIENT_ID = "ClientId"
        val DEVICE_MANUFACTURER = "DeviceManufacturer"
        val DEVICE_MODEL = "DeviceModel"
        val SCREEN_VIEW = "screen_view"
        val SCREEN_CLASS = "screen_class"
    }
}
