package com.garderel.android

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.messaging.FirebaseMessaging
import com.garderel.android.push.AndroidNotificationPresenter
import com.garderel.android.push.AppForegroundTracker
import com.garderel.android.push.GarderelMessagingService
import com.garderel.android.ui.AppDeeplinks
import com.garderel.android.ui.AppNavHost
import com.garderel.android.ui.theme.GarderelTheme
import com.garderel.shared.analytics.GarderelPush
import com.garderel.shared.notifications.NativeNotifications
import com.garderel.shared.speech.SpeechBridge
import com.garderel.shared.theme.ThemeViewModel

/** Android-host: lifecycle, POST_NOTIFICATIONS и мост Activity↔push. */
class MainActivity : ComponentActivity() {

    // Android 13+ требует runtime-grant на постинг уведомлений.
    private val notificationsPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> GarderelPush.onNotificationsPermission(granted) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash ставится до super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Платформенный presenter нативных уведомлений.
        NativeNotifications.install(AndroidNotificationPresenter(applicationContext))

        enableEdgeToEdge()

        fetchPushToken()
        if (savedInstanceState == null) handleDeeplink(intent)
        // permission — через onAuthorized из AppNavHost, не на холодном старте.
        setContent { App(onAuthorized = { requestNotificationsPermissionIfNeeded() }) }
    }

    // Приложение уже открыто — пришёл новый intent с deeplink.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is passed directly; the activity's intent property is not updated here.
        handleDeeplink(intent)
    }

    // Трекинг «на переднем плане».
    override fun onResume() { super.onResume(); AppForegroundTracker.setForeground(true) }
    override fun onPause() { super.onPause(); AppForegroundTracker.setForeground(false) }

    /** Запросить POST_NOTIFICATIONS. Вызывается через `onAuthorized` из AppNavHost. */
    fun requestNotificationsPermissionIfNeeded() {
        // Below Android 13 or when already allowed, nothing is requested; the result reaches
        // GarderelPush through the launcher callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !GarderelMessagingService.notificationsAllowed(this)
        ) notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun fetchPushToken() {
        // Ошибки Firebase игнорируются.
        runCatching {
            // runCatching covers only synchronous throws; a failed token task has no listener, so
            // nothing is reported.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                if (token != null) GarderelPush.onTokenReceived(token)
            }
        }
    }

    /**
     * Сборка deeplink из intent:
     *  • `open_recording` — контакт текущей записи → `garderel://contacts/{contactId}` отдаётся сразу;
     *  • `getStringExtra("garderel.deeplink")`;
     *  • фоллбэк — Intent.data: схема `garderel` или https-ссылка `/q/…`.
     */
    private fun handleDeeplink(intent: Intent?) {
        // The recording contact is offered without being reported, and the intent is still read
        // for a deeplink afterwards, so both may be offered.
        if (intent?.getBooleanExtra("open_recording", false) == true) {
            SpeechBridge.recordingContactId()?.let { AppDeeplinks.offer("garderel://contacts/$it") }
        }
        // An explicit extra wins; Intent.data is read only when the extra is absent.
        var link: String? = intent?.getStringExtra("garderel.deeplink")
        if (link == null) {
            // Any garderel URI passes; https only for that host with a path under /q/, otherwise
            // there is no link.
            link = intent?.data?.takeIf {
                it.scheme == "garderel" ||
                    (it.scheme == "https" && it.host in setOf("go.links.example") && it.path?.startsWith("/q/") == true)
            }?.toString()
        }
        val resolved = link ?: return
        // Имя события — первый сегмент после `garderel://` (для https — первый сегмент пути, `q`).
        GarderelPush.onPushOpened(resolved.substringAfter("garderel://", resolved.substringAfter("://").substringAfter("/")).substringBefore("/"))
        AppDeeplinks.offer(resolved)
    }
}

@Composable
private fun App(onAuthorized: () -> Unit, model: ThemeViewModel = viewModel()) {
    val mode by model.mode.collectAsStateWithLifecycle()
    GarderelTheme(mode) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            AppNavHost(onAuthorized = onAuthorized)
        }
    }
}
