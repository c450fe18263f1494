package analytics.filter

import com.facebook.FacebookSdk
import com.facebook.appevents.AppEvent
import com.facebook.internal.instrument.crashshield.CrashShieldHandler
import org.json.JSONObject
import com.facebook.internal.FetchedAppSettings
import com.facebook.internal.FetchedAppSettingsManager
import com.facebook.internal.Utility

object DeprecatedParamFilter {
    private var initialized = false
    private val rules = ArrayList<EventRule>()
    private val deprecatedEvents = HashSet<String>()

    class EventRule(val eventName: String, var deprecatedParams: List<String>)

    /**
     * Initialize the deprecated param filter
     */
    @JvmStatic
    fun initialize() {
        // Once CrashShieldHandler has flagged this class, initialization is skipped.
        if (CrashShieldHandler.isObjectCrashing(DeprecatedParamFilter::class.java)) return

        try {
            // This is set before loading, so the filters run even if loading fails or finds no
            // config. In that case they remove nothing.
            initialized = true
            loadRules()
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(
                e,
                DeprecatedParamFilter::class.java
            )
        }
    }

    /**
     * Loading holds the lock while it rebuilds the rules and deprecatedEvents. The filters read
     * those collections without this lock.
     */
    @Synchronized
    private fun loadRules() {
        if (CrashShieldHandler.isObjectCrashing(this)) {
            return
        }
        try {
            val appId = FacebookSdk.getApplicationId()
            val settings: FetchedAppSettings? = FetchedAppSettingsManager.queryAppSettings(appId, false)

            // With no settings or no event config, rules from an earlier load stay in place.
            settings ?: return

            val eventsString = settings.restrictiveDataSetting ?: return

            if (eventsString.isNotEmpty()) {
                val events = JSONObject(eventsString)
                // Both are rebuilt from this config, so an event no longer marked deprecated is
                // kept again.
                rules.clear()
                deprecatedEvents.clear()
                for (key in events.keys()) {
                    val eventJson = events.getJSONObject(key) ?: continue
                    val isDeprecatedEvent = eventJson.optBoolean("is_deprecated_event")
                    // A deprecated event gets no parameter rule. filterEvents drops the whole
                    // event.
                    if (isDeprecatedEvent) {
                        deprecatedEvents.add(key)
                        continue
                    }
                    val deprecatedParamsJSON = eventJson.optJSONArray("deprecated_param")
                    val deprecatedParams = ArrayList<String>()
                    // An entry without deprecated_param still adds a rule. Its empty list removes
                    // nothing.
                    val rule = EventRule(key, deprecatedParams)

                    if (deprecatedParamsJSON != null) {
                        val res: List<String> = Utility.convertJSONArrayToList(deprecatedParamsJSON)
                        rule.deprecatedParams = res
                    }
                    rules.add(rule)
                }
            }
        } catch (e: Exception) {
            // swallow
        } catch (e: Throwable) {
            // Only non-Exception throwables reach CrashShieldHandler. A JSON error is swallowed above,
            // which can leave rules partly rebuilt.
            CrashShieldHandler.handleThrowable(e, this)
        }
    }

    /**
     * Given an event name and a map of parameters that were logged with that event, remove
     * deprecated parameters with respect to the given event.
     *
     * @param parameters A map of parameters
     * @param eventName  The event name
     */
    @JvmStatic
    fun filterParameters(parameters: MutableMap<String, String>, eventName: String) {
        if (CrashShieldHandler.isObjectCrashing(DeprecatedParamFilter::class.java)) return

        try {
            // Before initialize() runs, the parameters are left untouched.
            if (!initialized) {
                return
            }

            // The keys are copied so that removing entries does not disturb the loop over them.
            val paramKeys: List<String> = ArrayList(parameters.keys)
            // This loop iterates a snapshot, because loadRules may clear and refill rules.
            val ruleListCopy: List<EventRule> = ArrayList(rules)
            for (rule in ruleListCopy) {
                if (rule.eventName == eventName) {
                    for (key in paramKeys) {
                        if (rule.deprecatedParams.contains(key)) {
                            parameters.remove(key)
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(
                e,
                DeprecatedParamFilter::class.java
            )
        }
    }

    /**
     * Remove any events that are deprecated from the given event list.
     *
     * @param events A list of events
     */
    @JvmStatic
    fun filterEvents(events: MutableList<AppEvent>) {
        if (CrashShieldHandler.isObjectCrashing(DeprecatedParamFilter::class.java)) return

        try {
            // Before initialize() runs, no events are removed.
            if (!initialized) {
                return
            }

            // Remove any events that are deprecated from the given event list
            val iterator = events.iterator()
            while (iterator.hasNext()) {
                val event: AppEvent = iterator.next()
                if (deprecatedEvents.contains(event.name)) {
                    iterator.remove()
                }
            }
        } catch (e: Throwable) {
            CrashShieldHandler.handleThrowable(
                e,
                DeprecatedParamFilter::class.java
            )
        }
    }
}
