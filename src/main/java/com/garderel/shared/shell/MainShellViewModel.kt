/*
 * Holds the signed-in shell's state: localized labels, network quality, the chats and
 * notifications unread counts, and a contact id that the realtime channel asks to open. Realtime
 * events decide which count to reload. Read events first clear the matching chat or notification
 * through NativeNotifications, new or changed ones only recount, and a connection recounts both,
 * as foreground() does. Each reload runs in the view model's scope. On success it writes its count
 * into the state and resets the app badge to the sum of both counts.
 */
package com.garderel.shared.shell

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.MessagesRepository
import com.garderel.data.NetworkState
import com.garderel.data.NotificationsRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.notifications.NativeNotifications
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * The signed-in shell: tab labels, the unread badges of chats and notifications, the network notice, and a
 * contact the realtime channel asks to open (`contact.open`).
 */
class MainShellViewModel(
    private val messages: MessagesRepository,
    private val notifications: NotificationsRepository,
    network: NetworkState,
    realtime: RealtimeClient,
) : LocalizedViewModel() {

    /**
     * Resolves all four dependencies from the global Koin container, so the view model can be
     * created with no arguments.
     */
    constructor() : this(
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
        KoinPlatform.getKoin().get(),
    )

    /**
     * Must be declared above _viewState: its initial value calls buildLabels, which reads
     * resources, and Kotlin runs property initializers in declaration order.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    private val _viewState = MutableStateFlow(ShellUiState(labels = buildLabels()))
    val viewState: StateFlow<ShellUiState> = _viewState.asStateFlow()

    /**
     * Keeps the id until the UI calls openContactHandled. A second ContactOpen replaces it, and
     * the same id arriving again while still set emits nothing new, because StateFlow skips equal
     * values.
     */
    private val _openContact = MutableStateFlow<String?>(null)
    /** A contact to open over the tabs; cleared by [openContactHandled]. */
    val openContact: StateFlow<String?> = _openContact.asStateFlow()

    init {
        // Rebuilds every label when the language changes, so tabLabel and the notices read the new
        // language.
        onLanguageChange { _viewState.update { it.copy(labels = buildLabels()) } }
        observe(network.quality) { quality -> _viewState.update { it.copy(network = quality) } }
        // Events not listed in the when below are ignored.
        observe(realtime.events) { event ->
            when (event) {
                is RealtimeEvent.ContactOpen -> _openContact.value = event.contactId
                is RealtimeEvent.ThreadRead -> { NativeNotifications.clearChat(event.threadId); loadChatsUnread() }
                is RealtimeEvent.NotificationRead -> { NativeNotifications.clearNotification(event.notificationId); loadNotificationsUnread() }
                is RealtimeEvent.MessageNew, is RealtimeEvent.ThreadUpdated,
                is RealtimeEvent.ThreadAccessRevoked -> loadChatsUnread()
                is RealtimeEvent.NotificationNew,
                RealtimeEvent.NotificationsReadAll, is RealtimeEvent.NotificationsRemoved -> loadNotificationsUnread()
                // A realtime connection is handled like a return to the foreground, so both counts
                // reload.
                RealtimeEvent.Connected -> foreground()
                else -> Unit
            }
        }
    }

    /** The app came to the foreground: recount both badges. */
    fun foreground() {
        loadChatsUnread()
        loadNotificationsUnread()
    }

    fun openContactHandled() {
        _openContact.value = null
    }

    /**
     * The when covers each MainTab and is the function's result, so a new tab does not compile
     * until it gets a label here.
     */
    fun tabLabel(tab: MainTab): String = with(_viewState.value.labels) {
        when (tab) {
            MainTab.Home -> tabHome
            MainTab.Exhibitions -> tabExhibitions
            MainTab.Contacts -> tabContacts
            MainTab.Chats -> tabChats
        }
    }

    // A failed count keeps the badge as it was.
    private fun loadChatsUnread() = viewModelScope.coroutineScope.launch {
        // The badge is updated only after the new count is in the state, so the sum includes it.
        runCatching { messages.unreadCount() }.onSuccess { n -> _viewState.update { it.copy(chatsUnread = n) }; badge() }
    }

    private fun loadNotificationsUnread() = viewModelScope.coroutineScope.launch {
        runCatching { notifications.unreadCount() }.onSuccess { n -> _viewState.update { it.copy(notificationsUnread = n) }; badge() }
    }

    // The app badge counts both; at zero the tray is cleared.
    private fun badge() = with(_viewState.value) {
        // Reads the state after the update. For example, if notifications stand at 4 and a chats
        // reload returns 0, the badge becomes 4.
        NativeNotifications.setBadge(chatsUnread + notificationsUnread, NativeNotifications.currentSession())
    }

    /**
     * Resolves each label through ResourceProvider in the current language. It runs at
     * construction and on each language change.
     */
    private fun buildLabels() = ShellLabels(
        networkOffline = resources.string(AppString.NetworkOffline),
        networkFlaky = resources.string(AppString.NetworkFlaky),
        offlineSection = resources.string(AppString.OfflineSectionHint),
        tabHome = resources.string(AppString.TabHome),
        tabExhibitions = resources.string(AppString.TabExhibitions),
        tabContacts = resources.string(AppString.TabContacts),
        tabChats = resources.string(AppString.TabChats),
        tabQr = resources.string(AppString.TabQr),
    )
}
