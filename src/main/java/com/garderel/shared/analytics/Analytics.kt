package com.garderel.shared.analytics

/**
 * The single analytics entry point. Everything funnels through here so consent
 * and value filtering are applied in one place.
 *
 * Events are dropped while the user has opted out of analytics collection.
 *
 * The concrete transport is the platform [AnalyticsSink].
 */
class Analytics(
    private val sink: AnalyticsSink,
    private val consent: AnalyticsConsentStore,
) {
    /** A user navigated to [screen]. */
    fun screen(screen: String) {
        send("screen_view", mapOf("screen_name" to screen))
    }

    /**
     * An explicit, non-navigation tap. [target] identifies the tapped element
     * on [screen].
     */
    fun tap(target: String, screen: String, params: Map<String, Any> = emptyMap()) {
        // The right-hand map wins on key clashes, so any "target" or "screen_name" in params is
        // replaced by the arguments.
        send(
            "tap",
            params + mapOf("target" to target, "screen_name" to screen),
        )
    }

    /** A meaningful business event (e.g. [AnalyticsEvent.LOGIN_SUCCESS]). */
    fun action(name: String, params: Map<String, Any> = emptyMap()) {
        send(name, params)
    }

    /**
     * Error signal. [code] is a low-cardinality constant, never a raw
     * server/exception message; [where] tells where it happened.
     */
    fun error(code: String, where: String) {
        send("app_error", mapOf("code" to code, "where" to where))
        // Also reported as a non-fatal under the same code.
        nonFatal(domain = "app_error", code = code, message = where)
    }

    /** Records a non-fatal error for Crashlytics, bucketed by [domain]/[code]. */
    fun nonFatal(domain: String, code: String? = null, message: String? = null) {
        // This path checks consent before reaching the sink.
        if (!consent.enabled) return
        sink.recordNonFatal(domain, code, message)
    }

    /**
     * Sets a bounded, non-PII user property (e.g. org code, role). [value] must be
     * a controlled vocabulary value / code, never a free-form name, email or UUID.
     */
    fun property(name: String, value: String?) {
        if (!consent.enabled) return
        sink.setUserProperty(name, value)
    }

    /** Applies the user's consent choice to the live collection flags. */
    fun applyConsent(enabled: Boolean) {
        // Only the sink flags change here; the stored choice that gates send stays as it was.
        sink.setCollectionEnabled(enabled)
    }

    /** Re-applies the persisted consent so flags match the saved choice. */
    fun applyStoredConsent() {
        sink.setCollectionEnabled(consent.enabled)
    }

    /**
     * Values of any other type are silently removed, e.g. a Float 1.5f or a nested map never reach
     * the sink.
     */
    private fun send(name: String, params: Map<String, Any>) {
        // Opted-out events are dropped before filtering, so the sink never sees them.
        if (!consent.enabled) return
        // Forward only scalar values.
        sink.logEvent(name, params.filterValues { it is String || it is Long || it is Int || it is Double || it is Boolean })
    }
}
