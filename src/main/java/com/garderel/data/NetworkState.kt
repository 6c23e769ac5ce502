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
        // Расхождение в пределах ±30 с считаем шумом: часы совпадают, поправка сбрасывается в ноль.
        if (rawOffset > MIN_MEANINGFUL_OFFSET || rawOffset < -MIN_MEANINGFUL_OFFSET) {
            _serverTimeOffsetSeconds.value = rawOffset
        } else {
            _serverTimeOffsetSeconds.value = 0L
        }
    }

    private companion object {
        const val FLAKY_THRESHOLD = 3
        const val MIN_MEANINGFUL_OFFSET = 30L
    }
}

private val MONTHS = listOf(
    "Jan", "Feb", "Mar", "Apr", "May", "Jun",
    "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
)

fun parseHttpDateSeconds(header: String): Long? {
    // RFC 7231: "Sun, 06 Nov 1994 08:49:37 GMT".
    val parts = header.trim().split(' ')
    if (parts.size < 6) return null
    val day = parts[1].toIntOrNull() ?: return null
    val month = MONTHS.indexOf(parts[2]).takeIf { it >= 0 }?.plus(1) ?: return null
    val year = parts[3].toIntOrNull() ?: return null
    val hms = parts[4].split(':')
    if (hms.size != 3) return null
    val hh = hms[0].toIntOrNull() ?: return null
    val mm = hms[1].toIntOrNull() ?: return null
    val ss = hms[2].toIntOrNull() ?: return null
    return epochSeconds(year, month, day, hh, mm, ss)
}

/** Секунды от 1970-01-01 по григорианскому календарю (UTC). */
private fun epochSeconds(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int): Long {
    // Год считается с марта, чтобы високосный день оказался в конце года.
    val y = if (month <= 2) year - 1 else year
    val era = (if (y >= 0) y else y - 399) / 400
    val yearOfEra = y - era * 400
    val dayOfYear = ((month + 9) % 12 * 153 + 2) / 5 + day - 1
    val dayOfEra = yearOfEra * 365 + yearOfEra / 4 - yearOfEra / 100 + dayOfYear
    return (era * 146_097L + dayOfEra - 719_468L) * 86_400L + hour * 3_600L + minute * 60L + second
}
