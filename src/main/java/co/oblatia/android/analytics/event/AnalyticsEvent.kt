/*
 * Holds one analytics event: its type, name, action, label, value, screen and optional property
 * map. Each field is exposed to Gson, and the timestamp is taken when the object is built.
 */
package co.oblatia.android.analytics.event

import com.google.gson.annotations.Expose
import java.io.Serializable

class AnalyticsEvent {
    @Expose
    var eventProperties: HashMap<String, Serializable>? = null
    @Expose
    var shouldTrackMixpanel = false
    @Expose
    var eventType = EventType.DEFAULT
    @Expose
    var eventName = ""
    @Expose
    var action = ""
    @Expose
    var label = ""
    @Expose
    var value = -1L
    @Expose
    var screenName = ""
    @Expose
    var time = System.currentTimeMillis()

    /**
     * Creates the property map on first use, so eventProperties stays null for events without
     * properties; a repeated key overwrites the earlier value.
     */
    fun addEventProperty(key: String, value: Serializable) {
        if (eventProperties == null) {
            eventProperties = HashMap()
        }
        eventProperties!![key] = value
    }

    enum class EventType {
        SCREEN,
        DEFAULT
    }

    enum class Dispatchers {
        FIREBASE
    }

    companion object {
        const val LANDSCAPE = "landscape"
        const val PORTRAIT = "portrait"
    }
}
