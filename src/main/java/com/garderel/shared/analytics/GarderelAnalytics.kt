package com.garderel.shared.analytics

import org.koin.mp.KoinPlatform

/**
 * Global static entry point for first-party analytics. Thin wrapper around the Koin-scoped
 * [Analytics] so screens/ViewModels can emit events without injecting it directly.
 */
public object GarderelAnalytics {
    public fun screen(name: String): Unit = analytics.screen(name)
    public fun tap(target: String, screen: String): Unit = analytics.tap(target, screen)
    public fun action(name: String): Unit = analytics.action(name)
    public fun error(code: String, where: String): Unit = analytics.error(code, where)

    /**
     * Persists the user's collection consent and applies it to the analytics pipeline.
     * Read back to reflect the current choice in the UI.
     */
    public var collectionEnabled: Boolean
        get() = consent.enabled
        set(value) { consent.enabled = value; analytics.applyConsent(value) }

    /**
     * Looked up in Koin on every access rather than held, so calls fail until Koin is started; the
     * setter saves consent before applying it.
     */
    private val analytics: Analytics get() = KoinPlatform.getKoin().get()
    private val consent: AnalyticsConsentStore get() = KoinPlatform.getKoin().get()
}
