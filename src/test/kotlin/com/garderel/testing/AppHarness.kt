package com.garderel.testing

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.garderel.android.GarderelApp
import com.garderel.android.MainActivity
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.stubs.server.StubServer
import java.io.File
import java.net.BindException
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.Shadows.shadowOf

/**
 * The app as a user starts it, against the stub backend, for the tests of every area:
 * `@get:Rule val app = AppHarness()` in a Robolectric test, then [launch], [compose] to look and act,
 * [account] and [signIn] for a signed-in user. Before each test it starts [server] in-process and
 * points GarderelApp at it; after it, it closes the activity and stops Koin and the server.
 *
 * How the app reaches the server: GarderelApp starts Koin through `initKoinAndroid`, whose debuggable
 * fallback is `http://<garderel.devHost>:3000`. Port 3000 of 127.0.0.1 is not reliable in tests
 * (a developer's stub server or another test run on the machine may hold it), so the server takes
 * port 3000 on a loopback address of its own (any 127.x.y.z reaches this machine on Linux), the
 * harness sets `garderel.devHost` to that address and runs `GarderelApp.onCreate` again after
 * `stopKoin()`: Robolectric creates the application, and so starts Koin, before any rule runs. App
 * code stays as it is. [restart] does the same for a second start of the app, the stored session kept.
 */
class AppHarness : TestRule {
    /** Compose test API over whatever activity is shown. */
    val compose = createEmptyComposeRule()
    lateinit var server: StubServer
        private set
    val app: GarderelApp get() = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            server = startOnOwnLoopback()
            val devHost = System.getProperty(DEV_HOST)
            System.setProperty(DEV_HOST, server.baseUrl.substringAfter("//").substringBefore(':'))
            try {
                startApp()
                base.evaluate()
            } finally {
                scenario?.close()
                stopKoin()
                server.stop()
                if (devHost == null) System.clearProperty(DEV_HOST) else System.setProperty(DEV_HOST, devHost)
            }
        }
    }, description)

    /** Launches MainActivity as the launcher does, or as a click on [deeplink] does. */
    fun launch(deeplink: String? = null) {
        scenario = ActivityScenario.launch(launchIntent(app, deeplink))
    }

    /** A second start of the app: the activity closes, Koin starts anew, stored settings are kept. */
    fun restart(deeplink: String? = null) {
        scenario?.close()
        startApp()
        launch(deeplink)
    }

    /** The text of [id] in the app's current language. */
    fun text(id: AppString, vararg args: Any): String = KoinPlatform.getKoin().get<ResourceProvider>().string(id, *args)

    /**
     * Waits until a node shows [text] (a part of it when [substring]). Robolectric's main looper keeps
     * its own clock, so each check moves it on by 100 ms: the app's timers (polling, countdowns) run.
     */
    fun waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 15_000) = runCatching {
        waitFor(timeoutMillis) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }.getOrElse { throw AssertionError("\"$text\" not shown; the screen shows ${screenTexts()}", it) }

    /** Waits until [condition] holds, letting the main looper run (and its clock move) in between. */
    fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) = compose.waitUntil(timeoutMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    /** Whether [condition] comes to hold within [timeoutMillis], as [waitFor] waits; any other error still fails the test. */
    fun happensWithin(timeoutMillis: Long, condition: () -> Boolean): Boolean = try {
        waitFor(timeoutMillis, condition)
        true
    } catch (_: ComposeTimeoutException) {
        false
    }

    /** A confirmed (or, with [confirmed] false, a pending) account made on the server; its e-mail. */
    fun account(email: String = newEmail(), password: String = PASSWORD, confirmed: Boolean = true): String {
        val user = server.store.register(email, password, "Org ${email.substringBefore('@')}", newInn())
        if (confirmed) server.store.confirm(server.store.newConfirmToken(user))
        return user.email
    }

    /** Types [email] and [password] into the sign-in screen and taps Sign in. */
    fun signIn(email: String, password: String = PASSWORD) {
        waitForText(text(AppString.SignInTitle))
        type(text(AppString.EmailHint), email)
        type(text(AppString.PasswordHint), password)
        tap(text(AppString.SignIn))
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) = inView(hasSetTextAction() and hasText(label)).performTextInput(value)

    /** Taps what shows [text] (a part of it when [substring]) and can be tapped, once it shows. */
    fun tap(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val matcher = hasClickAction() and hasText(text, substring)
        runCatching {
            compose.waitUntil(15_000) {
                compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() ||
                    run { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); false }
            }
        }
        // Its click action, not a touch: a touch misses when sections that load above it move it meanwhile.
        return inView(matcher).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The node [matcher] finds, scrolled into view where it lies in a scrolling container. */
    fun inView(matcher: SemanticsMatcher) = compose.onNode(matcher).apply { runCatching { performScrollTo() } }

    /** Every text the screen shows, top to bottom. */
    fun screenTexts(): List<String> = texts(compose)

    private fun startApp() {
        stopKoin()
        app.onCreate()
    }

    companion object {
        const val PASSWORD = "correct-horse-1"
        private const val DEV_HOST = "garderel.devHost"
        private val counter = AtomicInteger()

        /** Every text the screen of [compose] shows (typed values included), top to bottom; blank ones left out. */
        fun texts(compose: ComposeTestRule): List<String> = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())

        private fun texts(node: SemanticsNode): List<String> =
            (listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }).filter { it.isNotBlank() } +
                node.children.flatMap(::texts)

        fun newEmail() = "user${counter.incrementAndGet()}.${System.nanoTime()}@example.com"

        private fun newInn() = (1_000_000_000L + Random.nextLong(8_999_999_999L)).toString()

        /** The intent the system would send: the launcher's, or a VIEW of [deeplink], resolved through the manifest. */
        fun launchIntent(context: Context, deeplink: String?): Intent {
            val intent = if (deeplink == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).addCategory(Intent.CATEGORY_BROWSABLE)
            val target = checkNotNull(context.packageManager.resolveActivity(intent.setPackage(context.packageName), 0)) {
                "no activity of the manifest takes $intent"
            }.activityInfo
            return intent.setComponent(ComponentName(target.packageName, target.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        private fun startOnOwnLoopback(): StubServer {
            repeat(20) {
                val host = "127.${Random.nextInt(1, 255)}.${Random.nextInt(0, 256)}.${Random.nextInt(1, 255)}"
                try {
                    return StubServer.start(port = 3000, seed = File("stubs/server/seed.json"), host = host)
                } catch (_: BindException) {
                }
            }
            error("no free loopback address for the stub server")
        }
    }

    /** Presses the system Back button in the shown activity. */
    fun back() = checkNotNull(scenario).onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Scrolls the lazy list that holds [text] until that node is composed (a lazy list composes only what it shows). */
    fun scrollToText(text: String, substring: Boolean = false) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        val found = (0 until lists.fetchSemanticsNodes().size).any { i ->
            runCatching { lists[i].performScrollToNode(hasText(text, substring)) }.isSuccess
        }
        check(found) { "no list holds \"$text\"; the screen shows ${screenTexts()}" }
    }

    /** Runs [block] on the shown MainActivity (e.g. to answer a picker it started, through its shadow). */
    fun <T> activity(block: (MainActivity) -> T): T {
        var result: Result<T>? = null
        checkNotNull(scenario).onActivity { result = runCatching { block(it) } }
        return result!!.getOrThrow()
    }

    /** Starts MainActivity by [intent] (e.g. a tray notification's), in place of the shown one. */
    fun launch(intent: Intent) {
        scenario?.close()
        scenario = ActivityScenario.launch(intent)
    }

    /** Recreates the shown MainActivity, as a rotation does: same intent, its state saved and restored. */
    fun recreate() {
        scenario!!.recreate()
    }

    /** Moves the shown MainActivity to [state] (CREATED: the app in the background). */
    fun moveTo(state: androidx.lifecycle.Lifecycle.State) {
        scenario!!.moveToState(state)
    }
}
