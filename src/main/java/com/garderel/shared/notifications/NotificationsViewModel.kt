package com.garderel.shared.notifications

import com.rickclephas.kmp.observableviewmodel.MutableStateFlow
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.NotificationsRepository
import com.garderel.data.RealtimeClient
import com.garderel.data.RealtimeEvent
import com.garderel.data.dto.NotificationDto
import com.garderel.shared.chat.ChatFormat
import com.garderel.shared.core.Content
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * In-app лента уведомлений.
 *
 * - Источник истины — REST; realtime ([RealtimeEvent.NotificationNew]/`Read`/`ReadAll`/
 *   `Removed`, `ThreadRead`, `Connected`) запускает тихую перезагрузку. `ThreadRead`
 *   дополнительно локально убирает карточки сообщений прочитанного треда.
 * - Тап помечает уведомление прочитанным оптимистично.
 * - Pull-to-refresh, «Прочитать все», пагинация [PAGE_SIZE] c нарастанием лимита
 *   («Показать ещё» наращивает limit).
 */
class NotificationsViewModel(
    private val notifications: NotificationsRepository,
    private val realtime: RealtimeClient,
) : LocalizedViewModel() {
    /**
     * Both dependencies come from the global Koin container.
     */
    constructor() : this(KoinPlatform.getKoin().get(), KoinPlatform.getKoin().get())

    /**
     * Declared before _viewState because Kotlin runs property initializers in order, and
     * buildLabels() below reads resources.
     */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    /** Текущий лимит пагинации (растёт на «Показать ещё»). */
    private var limit = PAGE_SIZE

    private val _viewState = MutableStateFlow(viewModelScope, NotificationsUiState(labels = buildLabels()))

    /** Снимок UI ленты уведомлений. */
    val viewState: StateFlow<NotificationsUiState> = _viewState.asStateFlow()

    /** Поколение загрузки: по нему отбрасывается устаревший ответ. */
    private var loadVersion = 0

    /** Текущая загрузка — отменяется при запуске новой. */
    private var loadJob: Job? = null

    /** Ошибка операции (пометка прочитанным) остаётся на экране, пока её не сбросят. */
    private var keepOperationError = false

    init {
        this.trackScreen()
        this.onLanguageChange {
            _viewState.value = _viewState.value.copy(labels = buildLabels())
            // The reload maps items again so their timestamps use the new language.
            load(showLoading = false)
        }
        observe(realtime.events) { event ->
            when (event) {
                is RealtimeEvent.NotificationNew -> {
                    prepend(event.notification)
                    // Local changes show at once, and the REST reload then replaces them with
                    // server state.
                    load(showLoading = false)
                }

                is RealtimeEvent.NotificationRead -> {
                    markLocal(event.notificationId)
                    load(showLoading = false)
                }

                RealtimeEvent.NotificationsReadAll -> {
                    markAllLocal()
                    load(showLoading = false)
                }

                is RealtimeEvent.NotificationsRemoved -> {
                    val current = _viewState.value
                    val items = current.items.filter { it.id !in event.ids }
                    _viewState.value = current.copy(content = Content.Ready(items))
                    load(showLoading = false)
                }

                is RealtimeEvent.ThreadRead -> {
                    val unread = event.unreadCount
                    // Cards are removed only when the count is known and zero. A null count leaves
                    // them until the reload below.
                    if (unread != null && unread == 0) {
                        val current = _viewState.value
                        val items = current.items.filterNot {
                            it.kind == NotificationKind.Message &&
                                it.deeplink == "garderel://chats/${event.threadId}"
                        }
                        _viewState.value = current.copy(content = Content.Ready(items))
                    }
                    load(showLoading = false)
                }

                // After a reconnect, the reload picks up any events sent while disconnected.
                RealtimeEvent.Connected -> load(showLoading = false)

                else -> Unit
            }
        }
        load(showLoading = true)
    }

    // --- Actions ---

    /** Pull-to-refresh: перечитывает ленту без заглушки загрузки. */
    fun refresh() {
        load(showLoading = false)
    }

    /** Принудительный ретрай с полной заглушкой загрузки. */
    fun retry() {
        // Unlike refresh, this replaces the shown list with the loading placeholder.
        load(showLoading = true)
    }

    /**
     * «Показать ещё»: наращивает [limit] на [PAGE_SIZE].
     * Игнорируем, пока идёт подгрузка или данных больше нет.
     */
    fun loadMore() {
        val current = _viewState.value
        // This guard stops a second tap from raising limit again while the first page request is
        // still running.
        if (current.loadingMore || !current.hasMore) return
        // The raised limit stays for every later reload, including refresh and realtime reloads.
        // Starting from 30, two taps make list(90).
        limit += PAGE_SIZE
        _viewState.value = current.copy(loadingMore = true, operationError = null)
        load(showLoading = false)
    }

    /**
     * Тап по карточке: оптимистично помечает прочитанным и отправляет на сервер;
     * при ошибке показывает её и перечитывает ленту.
     */
    fun markRead(id: String) {
        val item = _viewState.value.items.firstOrNull { it.id == id } ?: return
        // An already read card sends no request and leaves the badge unchanged.
        if (item.isRead) return
        // The update is optimistic. On failure, the reload below restores what the server holds.
        markLocal(id)
        viewModelScope.coroutineScope.launch {
            runCatching { notifications.markRead(id) }.onFailure { e ->
                keepOperationError = true
                _viewState.value = _viewState.value.copy(operationError = errorFrom(e))
                load(showLoading = false)
            }
        }
    }

    /** «Прочитать все»: локально гасит бейджи и шлёт сервер. */
    fun markAllRead() {
        // This uses the server badge, not the shown cards, so a zero badge sends nothing.
        if (_viewState.value.unreadCount == 0) return
        markAllLocal()
        viewModelScope.coroutineScope.launch {
            runCatching { notifications.markAllRead() }.onFailure { e ->
                keepOperationError = true
                _viewState.value = _viewState.value.copy(operationError = errorFrom(e))
                load(showLoading = false)
            }
        }
    }

    /** Сбрасывает ошибку операции. */
    fun clearOperationError() {
        keepOperationError = false
        _viewState.value = _viewState.value.copy(operationError = null)
    }

    // --- Loading ---

    private fun load(showLoading: Boolean) {
        if (showLoading) {
            _viewState.value = _viewState.value.copy(content = Content.Loading)
        }
        // The version is bumped before the old job is cancelled. Cancellation is cooperative, so a
        // superseded job can still finish. Only the load holding the latest version may write
        // state.
        val version = ++loadVersion
        loadJob?.cancel()
        loadJob = viewModelScope.coroutineScope.launch {
            // runCatching also catches CancellationException, so a cancelled load ends in
            // onFailure. The version check drops it there. If either call fails, the whole load
            // fails, and items and badge are never updated separately.
            val result = runCatching {
                // limit is read when the coroutine runs, so a newer load that supersedes this one
                // still uses the current value.
                val page = notifications.list(limit)
                val unread = notifications.unreadCount()
                page to unread
            }
            result
                .onSuccess { (page, unread) ->
                    // Отбрасываем ответ устаревшей загрузки.
                    if (version != loadVersion) return@onSuccess
                    val current = _viewState.value
                    _viewState.value = current.copy(
                        content = Content.Ready(page.items.map { it.toItem() }),
                        unreadCount = unread,
                        hasMore = page.hasMore,
                        loadingMore = false,
                        operationError = if (keepOperationError) current.operationError else null,
                    )
                }
                .onFailure { e ->
                    // Ошибка отменённой или устаревшей загрузки не должна попадать в UI.
                    if (version != loadVersion) return@onFailure
                    val current = _viewState.value
                    keepOperationError = false
                    // Only a screen that is not Ready, meaning Loading or Failed, is replaced by
                    // the failure placeholder.
                    _viewState.value = if (current.content is Content.Ready) {
                        // Обновление не удалось, но уведомления уже на экране — показываем баннер.
                        current.copy(loadingMore = false, operationError = errorFrom(e))
                    } else {
                        current.copy(content = Content.Failed(errorFrom(e)), loadingMore = false)
                    }
                }
        }
    }

    // --- State mutations ---

    /** Кладёт новое уведомление наверх ленты (realtime [RealtimeEvent.NotificationNew]). */
    private fun prepend(dto: NotificationDto) {
        val item = dto.toItem()
        val current = _viewState.value
        // Dropping an existing card with the same id stops a repeated event from showing it twice.
        val items = current.items.filter { it.id != item.id }
        _viewState.value = current.copy(content = Content.Ready(listOf(item) + items))
    }

    /**
     * Локально помечает одно уведомление прочитанным (карточку сообщения убирает)
     * и уменьшает бейдж.
     */
    private fun markLocal(id: String) {
        val current = _viewState.value
        val items = current.items
            .filterNot { it.id == id && it.kind == NotificationKind.Message }
            .map { if (it.id == id) it.copy(isRead = true) else it }
        // Уменьшаем бейдж только если уведомление действительно было непрочитанным.
        val wasUnread = current.items.any { it.id == id && !it.isRead }
        _viewState.value = current.copy(
            content = Content.Ready(items),
            unreadCount = (current.unreadCount - if (wasUnread) 1 else 0).coerceAtLeast(0),
        )
    }

    /** Локально помечает всю ленту прочитанной (карточки сообщений убирает) и обнуляет бейдж. */
    private fun markAllLocal() {
        val current = _viewState.value
        val items = current.items
            .filter { it.kind != NotificationKind.Message }
            .map { it.copy(isRead = true) }
        _viewState.value = current.copy(content = Content.Ready(items), unreadCount = 0)
    }

    // --- Mapping ---

    /** Маппит сетевое уведомление в строку ленты: вид → иконка, таймштамп по языку интерфейса. */
    private fun NotificationDto.toItem(): NotificationItem {
        // Unknown server types fall back to System, so they still show with the generic icon.
        val kind = when (type) {
            "contact_pending" -> NotificationKind.ContactPending
            "contact_confirmed" -> NotificationKind.ContactConfirmed
            "message" -> NotificationKind.Message
            "meeting_ready" -> NotificationKind.MeetingReady
            "meeting_failed" -> NotificationKind.MeetingFailed
            "access_granted" -> NotificationKind.AccessGranted
            "access_rejected" -> NotificationKind.AccessRejected
            else -> NotificationKind.System
        }
        // This when covers every kind, so a new kind won't compile without an icon.
        val icon = when (kind) {
            NotificationKind.ContactPending, NotificationKind.ContactConfirmed -> GarderelIcon.Exchange
            NotificationKind.Message -> GarderelIcon.Chat
            NotificationKind.MeetingReady, NotificationKind.MeetingFailed -> GarderelIcon.Meetings
            NotificationKind.AccessGranted -> GarderelIcon.CheckCircle
            NotificationKind.AccessRejected -> GarderelIcon.Lock
            NotificationKind.System -> GarderelIcon.Notification
        }
        return NotificationItem(
            id = id,
            kind = kind,
            icon = icon,
            title = title,
            body = body,
            deeplink = deeplink,
            isRead = readAt != null,
            timeLabel = ChatFormat.threadTimestamp(
                createdAt,
                resources.language.value.code,
            ),
        )
    }

    private fun buildLabels(): NotificationsLabels = NotificationsLabels(
        title = resources.string(AppString.NavNotifications),
        subtitle = resources.string(AppString.NotificationsSubtitle),
        empty = resources.string(AppString.NotificationsEmpty),
        emptyHint = resources.string(AppString.NotificationsEmptyHint),
        markAllRead = resources.string(AppString.NotificationsMarkAllRead),
        unread = resources.string(AppString.NotificationsUnread),
        loadMore = resources.string(AppString.NotificationsLoadMore),
        retry = resources.string(AppString.Retry),
    )

    private companion object {
        // Шаг пагинации: «Показать ещё» наращивает limit на это значение.
        const val PAGE_SIZE = 30
    }
}
