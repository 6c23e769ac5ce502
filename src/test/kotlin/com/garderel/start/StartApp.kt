package com.garderel.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garderel.android.MainActivity
import com.garderel.stubs.server.StubServer
import com.garderel.testing.AppHarness
import java.io.File
import java.net.Socket
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the host's part only. Serves the stub backend on 127.0.0.1:3000 unless
 * something listens there, launches MainActivity as the system does (GarderelApp from the manifest,
 * the launcher's intent or a VIEW of -Dgarderel.deeplink), lets it settle and writes what the first
 * screen shows to target/start/screen.txt and screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = if (runCatching { Socket("127.0.0.1", 3000).close() }.isSuccess) null else StubServer.start(port = 3000)
        val intent = AppHarness.launchIntent(ApplicationProvider.getApplicationContext(), System.getProperty("garderel.deeplink"))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // Settled: the loading screen (no text) has given way, and nothing moves any more.
            runCatching { compose.waitUntil(15_000) { AppHarness.texts(compose).isNotEmpty() } }
            compose.waitForIdle()
            val out = File("target/start").apply { mkdirs() }
            File(out, "screen.txt").writeText(AppHarness.texts(compose).joinToString("\n", postfix = "\n"))
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(image))
                File(out, "screen.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("First screen written to ${out.absolutePath}/screen.txt and screen.png:\n" + File(out, "screen.txt").readText())
        }
        stopKoin()
        server?.stop()
    }
}
