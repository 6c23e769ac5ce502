package com.garderel.shared.contacts

import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.ContactsRepository
import com.garderel.data.NetworkQuality
import com.garderel.data.NetworkState
import com.garderel.data.dto.ScanResultDto
import com.garderel.data.isNetworkFailure
import com.garderel.shared.core.LocalizedViewModel
import com.garderel.shared.core.UiError
import com.garderel.shared.di.PlatformInfo
import com.garderel.shared.resources.AppError
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import org.koin.mp.KoinPlatform

/**
 * ViewModel экрана QR (общая часть iOS/Android). Два режима: «Мой код» (короткая ссылка,
 * периодически обновляется) и «Сканировать» (передаёт токен на сервер и маршрутизирует по `outcome`).
 *
 * Репозиторий, состояние сети и генератор UUID приходят из Koin.
 */
class QrViewModel(
    private val contacts: ContactsRepository,
    private val network: NetworkState,
    private val newUuid: () -> String,
) : LocalizedViewModel() {

    /** Secondary-constructor для DI — параметры приходят из Koin. */
    constructor() : this(
        contacts = KoinPlatform.getKoin().get(),
        network = KoinPlatform.getKoin().get(),
        newUuid = KoinPlatform.getKoin().get<PlatformInfo>().newUuid,
    )

    /** Идентификатор экрана для аналитики. */
    override val screenName: String = "qr"

    /** Доступ к строкам бандла. */
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    /**
     * Built during construction, so `resources` must stay declared above this property; placed
     * below it, buildLabels would read it before it is set.
     */
    private val _viewState = MutableStateFlow(QrUiState(labels = buildLabels()))
    val viewState: StateFlow<QrUiState> = _viewState.asStateFlow()
    private var refreshing = false

    /** Однократный отсчёт аналитики экрана + пере-локализация _viewState при смене языка. */
    init {
        trackScreen()
        onLanguageChange { _viewState.value = _viewState.value.copy(labels = buildLabels()) }
    }

    /** Запускает экран в режиме «Сканировать» или «Мой код» и цикл обновления собственного QR. */
    fun start(preferScan: Boolean) {
        _viewState.value = _viewState.value.copy(mode = if (preferScan) QrMode.SCAN else QrMode.MY_CODE)
        startTokenLoop()
    }

    /** Переключает сегмент «Мой код» ↔ «Сканировать» (сбрасывает состояние сканирования). */
    fun setMode(mode: QrMode) {
        // Tapping the active segment or switching while busy does nothing and records no tap.
        if (_viewState.value.mode == mode || _viewState.value.isBusy) return
        trackTap(if (mode == QrMode.SCAN) "qr_scan" else "qr_my_code")
        _viewState.value = _viewState.value.copy(mode = mode, scan = ScanState.Idle)
    }

    /** Отмечает, запрещён ли доступ к камере. */
    fun onCameraDenied(denied: Boolean) {
        _viewState.value = _viewState.value.copy(cameraDenied = denied)
    }

    /** Распознан QR (только в режиме «Сканировать»): локально проверяем ссылку и отправляем токен. */
    fun onScanned(raw: String) {
        // While a send is in progress, repeated detections of the same code are dropped.
        if (_viewState.value.isBusy || _viewState.value.mode != QrMode.SCAN) return
        // The code is accepted if either check recognizes it; anything else is ignored silently,
        // with no error shown.
        if (!QrCodec.looksLikeGarderel(raw) && !contacts.isQrLink(raw)) return
        // Each fresh scan gets a new clientRef, and chooseExhibition resends with the same one.
        send(token = raw.trim(), exhibitionId = null, scannedAt = nowIso(), clientRef = newUuid())
    }

    /** Открывает ссылку: тот же путь, что и у отсканированного кода. */
    fun openLink(raw: String) {
        // This does nothing if the screen is busy or already in SCAN; the link is still checked
        // below.
        setMode(QrMode.SCAN)
        if (!contacts.isQrLink(raw)) {
            // Unlike a camera scan, an invalid link produces a visible error.
            _viewState.value = _viewState.value.copy(scan = ScanState.Failed(UiError(resources.errorString(AppError.QrInvalid.code))))
            return
        }
        onScanned(raw)
    }

    /** Отправляет повторный запрос после выбора выставки. */
    fun chooseExhibition(exhibitionId: String) {
        val choose = _viewState.value.scan as? ScanState.ChooseExhibition ?: return
        trackTap("qr_choose_exhibition")
        send(choose.token, exhibitionId, choose.scannedAt, choose.clientRef)
    }

    /** Сбрасывает результат сканирования. */
    fun resetScan() {
        _viewState.value = _viewState.value.copy(scan = ScanState.Idle)
    }

    /** Повторяет получение собственного QR-токена. */
    fun retryToken() {
        // A single extra refresh that does not reset the loop's timer; the returned pause is
        // ignored.
        viewModelScope.coroutineScope.launch { refreshTokenOnce() }
    }

    // MARK: - Скан

    private fun send(token: String, exhibitionId: String?, scannedAt: String, clientRef: String) {
        _viewState.value = _viewState.value.copy(scan = ScanState.Sending)
        viewModelScope.coroutineScope.launch {
            runCatching { contacts.scan(token, exhibitionId, clientRef) }
                .onSuccess { result ->
                    _viewState.value = _viewState.value.copy(scan = result.toScanState(token, scannedAt, clientRef))
                }
                .onFailure { error ->
                    val state = if (error.isNetworkFailure()) ScanState.AskStandToScan
                    else ScanState.Failed(errorFrom(error))
                    _viewState.value = _viewState.value.copy(scan = state)
                }
        }
    }

    /** Маршрутизация по `outcome` ответа. */
    private fun ScanResultDto.toScanState(token: String, scannedAt: String, clientRef: String): ScanState =
        when (ScanOutcome.from(outcome)) {
            // A CONTACT outcome without a contact body is treated as no access.
            ScanOutcome.CONTACT -> contact?.let { ScanState.ContactReady(it.id, false) }
                ?: ScanState.Blocked(companyId, ScanBlockReason.NO_ACCESS)
            ScanOutcome.CHOOSE_EXHIBITION -> ScanState.ChooseExhibition(
                token, scannedAt, clientRef,
                candidates.map { ContactExhibition(it.id, it.name, it.city, it.startDate, it.endDate, it.coverUrl) },
            )
            ScanOutcome.OWN_COMPANY -> ScanState.OwnCompany(companyId)
            ScanOutcome.COMPANY_CARD -> ScanState.Blocked(companyId, ScanBlockReason.from(reason))
        }

    // MARK: - Собственный QR

    /** Бесконечно обновляет токен; паузу между обновлениями задаёт ответ сервера. */
    private fun startTokenLoop() {
        // start() may be called more than once; without this flag every call would launch another
        // endless loop. The flag is never cleared, so the loop runs until viewModelScope ends.
        if (refreshing) return
        refreshing = true
        viewModelScope.coroutineScope.launch {
            while (true) {
                val seconds = refreshTokenOnce()
                // The server sets the pause in seconds; for example, 45 becomes a 45 000 ms wait.
                delay(seconds * 1_000L)
            }
        }
    }

    /** Запрашивает токен и возвращает паузу до следующего обновления в секундах. */
    private suspend fun refreshTokenOnce(): Long {
        // When offline, no request is sent. The QR is hidden and the next attempt comes after
        // REFRESH_SECONDS.
        if (network.quality.value == NetworkQuality.OFFLINE) {
            showUnavailable()
            return REFRESH_SECONDS
        }
        // Any failure of the request becomes null and is handled the same way as offline.
        val dto = runCatching { contacts.qrToken() }.getOrNull()
        if (dto == null) {
            showUnavailable()
            return REFRESH_SECONDS
        }
        // The link is preferred over the bare token. A successful refresh also clears an earlier
        // error.
        _viewState.value = _viewState.value.copy(qrContent = dto.url ?: dto.token, error = null)
        return dto.refreshAfterSeconds.toLong()
    }

    private fun showUnavailable() {
        _viewState.value = _viewState.value.copy(
            qrContent = null,
            error = UiError(resources.string(AppString.NetworkErrorTitle)),
        )
    }

    private fun nowIso(): String = Clock.System.now().toString()

    private companion object {
        // Fallback pause used when offline or when the token request fails.
        const val REFRESH_SECONDS = 45L
    }

    /** Собирает текстовую витрину экрана «QR» по текущей локали. */
    private fun buildLabels(): QrLabels = QrLabels(
        segmentMy = s(AppString.QrSegmentMy),
        segmentScan = s(AppString.QrSegmentScan),
        myHint = s(AppString.QrMyHint),
        scanHint = s(AppString.QrScanHint),
        scanning = s(AppString.QrScanning),
        cameraDenied = s(AppString.QrCameraDenied),
        cameraDeniedHint = s(AppString.QrCameraDeniedHint),
        openSettings = s(AppString.QrOpenSettings),
        chooseExhibitionTitle = s(AppString.QrChooseExhibitionTitle),
        chooseExhibitionHint = s(AppString.QrChooseExhibitionHint),
        noAccessTitle = s(AppString.QrNoAccessTitle),
        noAccessHint = s(AppString.QrNoAccessHint),
        noExhibitionTitle = s(AppString.QrNoExhibitionTitle),
        noExhibitionHint = s(AppString.QrNoExhibitionHint),
        ownCompanyTitle = s(AppString.QrOwnCompanyTitle),
        standUnavailableTitle = s(AppString.QrStandUnavailableTitle),
        standUnavailableHint = s(AppString.QrStandUnavailableHint),
        openCompany = s(AppString.QrOpenCompany),
        scanAgain = s(AppString.QrScanAgain),
        retry = s(AppString.Retry),
        cancel = s(AppString.ActionCancel),
    )

    /** Чтение строки бандла по ключу. */
    private fun s(key: AppString): String = resources.string(key)
}
