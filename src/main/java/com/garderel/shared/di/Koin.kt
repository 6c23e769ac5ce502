package com.garderel.shared.di

import com.garderel.data.AuthRepository
import com.garderel.data.CompaniesRepository
import com.garderel.data.ContactsRepository
import com.garderel.data.ExhibitionsRepository
import com.garderel.data.Logger
import com.garderel.data.MaterialsRepository
import com.garderel.data.MeetingsRepository
import com.garderel.data.MessagesRepository
import com.garderel.data.NetworkState
import com.garderel.data.NoOpLogger
import com.garderel.data.NotificationsRepository
import com.garderel.data.OfflineCache
import com.garderel.data.OrgRepository
import com.garderel.data.PushRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.SessionEvents
import com.garderel.data.GarderelApi
import com.garderel.data.StandsRepository
import com.garderel.data.TokenStorage
import com.garderel.data.offline.OfflineQueue
import com.garderel.data.offline.OfflineSync
import com.garderel.data.speech.AudioPlayer
import com.garderel.data.speech.MeetingPipeline
import com.garderel.data.speech.ModelDownloader
import com.garderel.data.speech.NoOpAudioPlayer
import com.garderel.data.speech.NoOpModelDownloader
import com.garderel.data.speech.NoOpSpeechRecognizer
import com.garderel.data.speech.NoOpVoiceRecorder
import com.garderel.data.speech.SpeechModelStore
import com.garderel.data.speech.SpeechModelUsage
import com.garderel.data.speech.SpeechRecognizer
import com.garderel.data.speech.VoiceRecorder
import com.garderel.shared.analytics.Analytics
import com.garderel.shared.analytics.AnalyticsConsentStore
import com.garderel.shared.analytics.AnalyticsSink
import com.garderel.shared.analytics.NoOpAnalyticsSink
import com.garderel.shared.home.CompanySetupHintStore
import com.garderel.shared.localization.LanguageStore
import com.garderel.shared.logging.PlatformLogger
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.session.SessionController
import com.garderel.shared.theme.ThemeStore
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * App-scope Koin module. The shared module wires the app's default pure-Kotlin holders; the
 * platform module supplies the platform actuals (Settings, PlatformInfo, storage, connectivity,
 * localizer).
 */
public fun sharedModule(
    debug: Boolean,
    baseUrl: String?,
    webappUrl: String?,
): Module = module {
    // Optional hooks with no-op defaults; platform modules may override.
    single<Logger> { if (debug) PlatformLogger() else NoOpLogger }
    // No-op analytics sink by default; a platform module may override it.
    single<AnalyticsSink> { NoOpAnalyticsSink }
    single { SessionEvents() }
    single { NetworkState() }
    // Last-known-good cache shared by the repositories.
    single { OfflineCache(get()) }
    // Offline write queue used by the meeting pipeline.
    single { OfflineQueue(get(), get(), get(), get<PlatformInfo>().newUuid, get()) }
    // Uses the same fallback URL as GarderelApi below; keep the two in step.
    single { TokenStorage(get(), baseUrl ?: "https://api.fairhall.example") }
    // The language is read from the LanguageStore on every call, so a locale switch applies
    // without rebuilding the API.
    single {
        // Resolved once, outside the lambda; the captured store is read on each call, so only the
        // instance is fixed.
        val lang = get<LanguageStore>()
        GarderelApi(
            tokenStorage = get(), sessionEvents = get(), log = get(), networkState = get(),
            baseUrl = baseUrl ?: "https://api.fairhall.example",
            webappUrl = webappUrl ?: "https://app.fairhall.example",
            langProvider = { lang.current.code },
        )
    }
    single { AuthRepository(get(), get()) }
    single {
        // Resolved once here so platform, appVersion and newUuid all come from the same
        // PlatformInfo instance.
        val info = get<PlatformInfo>()
        PushRepository(
            api = get(), settings = get(), platform = info.platform, appVersion = info.appVersion,
            logger = get(), newUuid = info.newUuid, tokens = get(),
        )
    }
    single { AnalyticsConsentStore(get()) }
    single { Analytics(get(), get()) }
    single { OrgRepository(get(), get()) }
    single { CompaniesRepository(get()) }
    single { ContactsRepository(get(), get(), offline = get()) }
    // Replays the contact actions queued offline once the network is back.
    single { OfflineSync(get(), get(), get(), get(), get()) }
    single { MaterialsRepository(get(), get()) }
    single { MeetingsRepository(get()) }
    // Speech and audio hooks: no-op defaults keep the shared layer headless-safe; platform
    // modules override them with real implementations.
    single<SpeechRecognizer> { NoOpSpeechRecognizer }
    single<VoiceRecorder> { NoOpVoiceRecorder }
    single<AudioPlayer> { NoOpAudioPlayer }
    single<ModelDownloader> { NoOpModelDownloader }
    single { SpeechModelUsage() }
    single { SpeechModelStore(get(), get(), get(), modelUsage = get(), recognizer = get()) }
    // The meetings repository serves as the pipeline's meeting sender.
    single {
        // Arguments are positional, so their order must match the constructor. MeetingsRepository
        // is named explicitly because Koin resolves by the declared type and would not find it
        // under the sender type.
        MeetingPipeline(
            get(), get(), get(), get<MeetingsRepository>(), get(), get(), get<PlatformInfo>().newUuid, get(),
            get(), get(),
        )
    }
    single { ExhibitionsRepository(get()) }
    single { StandsRepository(get()) }
    single { RealtimeClient(get(), get()) }
    single { MessagesRepository(get(), get()) }
    single { NotificationsRepository(get(), get()) }
    single { CompanySetupHintStore(get()) }
    single {
        SessionController(
            repository = get(), tokenStorage = get(), events = get(),
            connectivity = get(), network = get(), realtime = get(), push = get(), analytics = get(),
            companySetupHint = get(),
        )
    }
    // App language store, persisted through Settings.
    single { LanguageStore(get()) }
    // App theme store, persisted through Settings.
    single { ThemeStore(get()) }
    // `tr` reads the language store; the platform localizer does the per-language string lookup.
    single { ResourceProvider(get(), get()) }
}

/**
 * Start the shared Koin graph for a platform. Logging is enabled only when [debug] is set.
 * Overrides are allowed, so the platform and app modules can replace shared definitions.
 */
public fun startSharedKoin(
    platformModule: Module,
    debug: Boolean,
    baseUrl: String? = null,
    webappUrl: String? = null,
    appModule: Module? = null,
    /** Extra configuration applied to the Koin application before the modules are loaded. */
    declaration: KoinApplication.() -> Unit = {},
) {
    startKoin {
        // Runs before allowOverride and the module list, so a declaration cannot switch overrides
        // off, and its setup is in place before any module loads.
        declaration()
        allowOverride(true)
        // Modules load in list order, so with overrides allowed the platform module replaces
        // shared definitions and the app module replaces both. A null appModule is dropped rather
        // than loaded.
        modules(listOfNotNull(sharedModule(debug, baseUrl, webappUrl), platformModule, appModule))
    }
}
