/*
 * Adapts the shared sink interface to Firebase Analytics and Crashlytics. Both clients are
 * resolved lazily, only when a default FirebaseApp exists, and a failed lookup yields null, so
 * each method does nothing when its client is null. Events become a Bundle, and non-fatals become
 * exceptions with a joined title.
 */
package com.garderel.shared.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Firebase Analytics + Crashlytics transport. Lazily resolved so that if no
 * `FirebaseApp` exists every call becomes a no-op instead of crashing.
 */
class FirebaseAnalyticsSink(context: Context) : AnalyticsSink {
    /**
     * Checked on first use and then cached for this instance, so a check made before Firebase
     * starts stays false.
     */
    private val available: Boolean by lazy {
        runCatching { FirebaseApp.getInstance() }.isSuccess
    }

    private val analytics: FirebaseAnalytics? by lazy {
        if (!available) null else runCatching { FirebaseAnalytics.getInstance(context) }.getOrNull()
    }

    private val crashlytics: FirebaseCrashlytics? by lazy {
        if (!available) null else runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()
    }

    override fun logEvent(name: String, params: Map<String, Any>) {
        val fa = analytics ?: return
        val bundle = Bundle()
        // Int and Boolean are widened to Long, with true as 1 and false as 0; values of any other
        // type are dropped.
        params.forEach { (key, value) ->
            when (value) {
                is String -> bundle.putString(key, value)
                is Int -> bundle.putLong(key, value.toLong())
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
            }
        }
        fa.logEvent(name, bundle)
    }

    override fun setUserProperty(name: String, value: String?) {
        analytics?.setUserProperty(name, value)
    }

    override fun setCollectionEnabled(enabled: Boolean) {
        analytics?.setAnalyticsCollectionEnabled(enabled)
        crashlytics?.setCrashlyticsCollectionEnabled(enabled)
    }

    override fun recordNonFatal(domain: String, code: String?, message: String?) {
        val crash = crashlytics ?: return
        // Join the non-null parts into the exception message.
        val title = listOfNotNull(domain, code, message).joinToString(" · ")
        // For example, domain app_error, a null code and message login give the title "app_error ·
        // login".
        crash.recordException(NonFatalAppError(title))
    }
}
