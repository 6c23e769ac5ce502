package com.garderel.shared.analytics

/**
 * The platform logging transport (Firebase on Android). Kept behind an interface
 * so that filtering and consent policy ([Analytics]) lives in shared code and
 * is unit-testable without Firebase.
 */
interface AnalyticsSink {
    /** Logs an already-filtered event. [params] values are `String`/`Int`/`Long`/`Double`/`Boolean`. */
    fun logEvent(name: String, params: Map<String, Any>)

    /** Sets a string user property, or clears it when [value] is null. */
    fun setUserProperty(name: String, value: String?)

    /** Enables or disables collection (analytics + crash reporting). */
    fun setCollectionEnabled(enabled: Boolean)

    /** Records a [code]-bucketed non-fatal error for Crashlytics triage. */
    fun recordNonFatal(domain: String, code: String?, message: String?)
}
