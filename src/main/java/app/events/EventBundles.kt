/*
 * Builds the Bundle handed to on-device event processing: the event type and app id, plus, for
 * custom app events, a JSON array of the events that pass filtering. createBundle calls
 * buildCustomEventsArray, which calls isAppSettingEnabled once before filtering. Each method first
 * asks CrashShieldHandler whether this object is marked as crashing. On any thrown error it
 * reports to the handler and falls back to null or false.
 */
package app.events

import analytics.filter.DeprecatedParamFilter
import android.os.Bundle
import com.facebook.appevents.AppEvent
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility
import org.json.JSONArray
import com.facebook.internal.instrument.crashshield.CrashShieldHandler

object EventBundles {
    /**
     * Log lines are tagged with RemoteServiceWrapper's class name, not this object's.
     */
    private val TAG = RemoteServiceWrapper::class.java.simpleName

    @JvmStatic
    fun createBundle(eventType: RemoteServiceWrapper.EventType, applicationId: String, appEvents: List<AppEvent>): Bundle? {
        // While CrashShieldHandler marks this class as crashing, no bundle is built.
        if (CrashShieldHandler.isObjectCrashing(EventBundles::class.java)) {
            return null
        }
        try {
            val bundle = Bundle()
            bundle.putString("event", eventType.toString())
            bundle.putString("app_id", applicationId)
            if (RemoteServiceWrapper.EventType.CUSTOM_APP_EVENTS == eventType) {
                val eventsJson = buildCustomEventsArray(appEvents, applicationId)
                // An array left empty after filtering means no bundle at all, so callers receive
                // null instead of a bundle with nothing to send.
                if (eventsJson!!.length() == 0) {
                    return null
                }
                bundle.putString("custom_events", eventsJson.toString())
            }
            return bundle
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, EventBundles::class.java)
            return null
        }
    }

    private fun buildCustomEventsArray(appEvents: List<AppEvent>, applicationId: String): JSONArray? {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return null
        }
        try {
            val result = JSONArray()
            // Filtering runs on a copy, so the caller's list is not modified.
            val modifiedAppEvents: MutableList<AppEvent> = ArrayList(appEvents)
            DeprecatedParamFilter.filterEvents(modifiedAppEvents)
            // Queried once before the loop, so every event is judged against the same setting.
            val shouldLogImplicitEvents = isAppSettingEnabled(applicationId)
            for (event in modifiedAppEvents) {
                // Events failing the checksum check are logged and left out of the array.
                if (!event.isChecksumValid) {
                    Utility.logd(TAG, "Event with invalid checksum: $event")
                } else if (event.isImplicit && (!event.isImplicit || !shouldLogImplicitEvents)) {
                    // implicit events are only sent when the app's settings allow them
                    continue
                } else {
                    // Reached by non-implicit events and by implicit ones when the setting allows
                    // them.
                    result.put(event.jsonObject)
                }
            }
            return result
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            return null
        }
    }

    private fun isAppSettingEnabled(applicationId: String): Boolean {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return false
        }
        try {
            val settings = FetchedAppSettingsManager.queryAppSettings(applicationId, false)
            // Missing settings count as disabled.
            return settings?.supportsImplicitLogging() ?: false
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(e, this)
            return false
        }
    }
}
