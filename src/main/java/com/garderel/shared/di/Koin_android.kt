/*
 * Starts the shared Koin container on Android. It reads the debuggable flag and fills in default
 * server and web-app URLs for debug builds only. It then hands those URLs and the Android module
 * to startSharedKoin. The module registers Context-backed singletons for settings, connectivity,
 * storage, localization, analytics and platform info.
 */
package com.garderel.shared.di

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import com.garderel.data.ConnectivityMonitor
import com.garderel.data.PushPlatform
import com.garderel.data.offline.AttachmentStore
import com.garderel.data.offline.DatabaseFactory
import com.garderel.shared.analytics.AnalyticsSink
import com.garderel.shared.analytics.FirebaseAnalyticsSink
import com.garderel.shared.resources.PlatformLocalizer
import java.util.UUID
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The fallback LAN host, used only off the emulator when no garderel.devHost property is set.
 */
private const val DEV_LAN_HOST = "172.20.20.62"

fun initKoinAndroid(
    context: Context,
    baseUrl: String? = null,
    webappUrl: String? = null,
    appModule: Module? = null,
) {
    // This is true when the app's debuggable flag is set, so release builds get null URLs unless
    // the caller supplies them.
    val isDebug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    // Android emulator can't reach a host's "localhost"; stock AVDs map it to 10.0.2.2.
    // Real devices need the LAN host (the system property garderel.devHost, default DEV_LAN_HOST).
    val isEmulator = Build.FINGERPRINT.contains("generic") ||
        Build.PRODUCT.startsWith("sdk")
    val devHost = if (isEmulator) "10.0.2.2" else System.getProperty("garderel.devHost", DEV_LAN_HOST)
    val resolvedBaseUrl = baseUrl ?: if (isDebug) "http://$devHost:3000" else null
    val resolvedWebappUrl = webappUrl ?: if (isDebug) "http://$devHost:5174" else null
    startSharedKoin(
        platformModule = androidModule(context),
        debug = isDebug,
        baseUrl = resolvedBaseUrl,
        webappUrl = resolvedWebappUrl,
        appModule = appModule,
    )
}

/**
 * Each single is built once per container and keeps the passed Context.
 */
private fun androidModule(context: Context): Module = module {
    single<Settings> {
        SharedPreferencesSettings(
            context.getSharedPreferences("garderel.settings", Context.MODE_PRIVATE),
        )
    }
    single { ConnectivityMonitor(context) }
    single { DatabaseFactory(context) }
    single { AttachmentStore(context) }
    single { PlatformLocalizer(context) }
    single<AnalyticsSink> { FirebaseAnalyticsSink(context) }
    single {
        // If the package lookup fails, appVersion is null instead of PlatformInfo creation
        // failing.
        val appVersion = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        PlatformInfo(
            platform = PushPlatform.ANDROID,
            appVersion = appVersion,
            newUuid = { UUID.randomUUID().toString() },
        )
    }
}
