package com.garderel.shared.analytics

/**
 * Inert sink for previews, tests, and any platform without a transport.
 */
object NoOpAnalyticsSink : AnalyticsSink {
    /**
     * Every call is dropped; Analytics still runs its consent checks before reaching here.
     */
    override fun logEvent(name: String, params: Map<String, Any>) = Unit

    override fun setUserProperty(name: String, value: String?) = Unit

    override fun setCollectionEnabled(enabled: Boolean) = Unit

    override fun recordNonFatal(domain: String, code: String?, message: String?) = Unit
}
