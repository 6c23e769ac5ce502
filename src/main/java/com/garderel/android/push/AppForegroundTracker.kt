package com.garderel.android.push

/**
 * 앱 전체 프로세스 단위 foreground/background 상태.
 *
 * - [GarderelMessagingService.onMessageReceived]: 값이 true면 로컬 알림을 만들지 않고,
 *   false일 때만 직접 로컬 알림을 띄운다.
 */
object AppForegroundTracker {
    /**
     * Volatile, so the messaging service thread sees the latest value.
     */
    @Volatile
    var isForeground: Boolean = false
        private set

    fun setForeground(value: Boolean) {
        isForeground = value
    }
}
