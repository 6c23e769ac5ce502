/*
 * A fake sink records only the name, domain or code of everything it receives. Analytics is built
 * over that sink and a consent store saved in the "analytics" preferences. The first assertion
 * shows consent starts enabled and that error() sends both an event and a non-fatal. After opting
 * out, the error, action and property calls must all send nothing.
 */
package com.garderel.shared.analytics

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.russhwolf.settings.SharedPreferencesSettings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The user's consent gates every way to the analytics sink, the error report included. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsTest {
    private val sent = mutableListOf<String>()

    private val sink = object : AnalyticsSink {
        override fun logEvent(name: String, params: Map<String, Any>) { sent += name }
        override fun setUserProperty(name: String, value: String?) { sent += "property $name" }
        // Records nothing, so the empty list only proves that no events, properties or non-fatals
        // were sent.
        override fun setCollectionEnabled(enabled: Boolean) {}
        override fun recordNonFatal(domain: String, code: String?, message: String?) { sent += "non-fatal $domain $code" }
    }

    @Test fun anOptedOutUserReportsNothingNotEvenAnError() {
        val consent = AnalyticsConsentStore(
            SharedPreferencesSettings(ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("analytics", Context.MODE_PRIVATE)),
        )
        val analytics = Analytics(sink, consent)
        analytics.error("NETWORK", "home")
        // The event comes before the non-fatal, and "home" is not recorded by this sink.
        assertEquals(listOf("app_error", "non-fatal app_error NETWORK"), sent)

        sent.clear()
        consent.enabled = false
        analytics.error("NETWORK", "home")
        analytics.action("message_sent")
        analytics.property("org_role", "owner")
        assertEquals(emptyList<String>(), sent)
    }
}
