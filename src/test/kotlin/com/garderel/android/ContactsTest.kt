package com.garderel.android

import android.Manifest
import android.app.Activity
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.garderel.shared.resources.AppString
import com.garderel.stubs.server.User
import com.garderel.testing.AppHarness
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.android.R as ZxingR
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Contacts, the contact card and the QR exchange (issue 10), through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val app = AppHarness()

    /** A signed-up company taking part in [exhibitions]; its user. */
    private fun company(vararg exhibitions: String = arrayOf(EXPO)): User =
        app.server.store.userByEmail(app.account())!!.also { it.org.exhibitionIds += exhibitions }

    private fun signIn(user: User) {
        app.launch()
        app.signIn(user.email)
        app.waitForText(app.text(AppString.TabContacts))
    }

    /** The tab bar's centre action (the scan button, which carries no text). */
    private fun tapCentreAction() = app.compose.onNode(
        hasClickAction() and SemanticsMatcher("a button without text") {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null &&
                it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        },
    ).performClick()

    /** [text] read by the camera: the decoder's result message to the scanner view, as zxing's decoder thread sends it. */
    private fun scan(text: String) {
        val view = activity().window.decorView.find<BarcodeView>()!!
        val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(view) as Handler
        handler.obtainMessage(ZxingR.id.zxing_decode_succeeded, BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget()
    }

    private fun activity(): Activity =
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    private inline fun <reified T : View> View.find(): T? = views(this).filterIsInstance<T>().firstOrNull()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun scanningAnotherCompanysCodeMakesTheContactOnBothSides() {
        val a = company()
        val b = company()
        val (token, _) = app.server.contacts.newQrToken(a)
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA)
        signIn(b)
        tapCentreAction()
        app.tap(app.text(AppString.QrSegmentScan))
        app.waitForText(app.text(AppString.QrScanHint))
        scan("${app.server.baseUrl}/q/$token")
        app.waitForText(app.text(AppString.ContactStatusWaiting))
        app.waitForText(a.org.name)
        assertEquals(1, app.server.contacts.of(a).size)
        assertEquals(app.server.contacts.of(a), app.server.contacts.of(b))
    }

    private companion object {
        const val EXPO = "exh-medtech-2026"
    }
}
