package com.garderel.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Источник истины для качества связи.
 * FLAKY — эвристика: после N подряд сбоев при доступной сети.
 * Offset серверного времени — для таймеров, идущих от сервера,
 * когда системные часы клиента врут.
 */
class NetworkState {
    private val _quality = MutableStateFlow(NetworkQuality.ONLINE)
    val quality: StateFlow<NetworkQuality> = _quality.asStateFlow()

    private val _serverTimeOffsetSeconds = MutableStateFlow(0L)
    val serverTimeOffsetSeconds: StateFlow<Long> = _serverTimeOffsetSeconds.asStateFlow()

    private var reachable = true
    private var consecutiveFailures = 0

    /** Серверное «сейчас» с поправкой на системные часы этого устройства. */
    fun nowSeconds(): Long = Clock.System.now().epochSeconds + _serverTimeOffsetSeconds.value

    /** Изменение доступности сети. */
    fun onReachabilityChanged(isReachable: Boolean) {
        reachable = isReachable
        if (!isReachable) {
            _quality.value = NetworkQuality.OFFLINE
        } else if (_quality.value == NetworkQuality.OFFLINE) {
            consecutiveFailures = 0
            _quality.value = NetworkQuality.ONLINE
        }
    }

    fun onSuccess(serverDateHeader: String? = null) {
        consecutiveFailures = 0
        _quality.value = NetworkQuality.ONLINE
        if (serverDateHeader != null) rememberServerTime(serverDateHeader)
    }

    fun onNetworkFailure() {
        consecutiveFailures++
        if (!reachable) {
            _quality.value = NetworkQuality.OFFLINE
        } else if (consecutiveFailures >= FLAKY_THRESHOLD) {
            _quality.value = NetworkQuality.FLAKY
        }
    }

    private fun rememberServerTime(header: String) {
        val serverSeconds = parseHttpDateSeconds(header) ?: return
        val deviceSeconds = Clock.System.now().epochSeconds
        val rawOffset = serverSeconds - deviceSeconds
        // Расхождение в пределах ±30 с считаем шумом и не применяем.
        if (rawOffset > MIN_MEANINGFUL_OFFSET || rawOffset < -MIN_MEANINGFUL_OFFSET) {
            _serverTimeOffsetSeconds.value = rawOffset
        }
    }

    private companion object {
        const val FLAKY_THRESHOLD = 3
        const val MIN_MEANINGFUL_OFFSET = 30L
    }
}
