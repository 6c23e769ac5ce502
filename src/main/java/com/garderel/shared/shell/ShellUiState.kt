/*
 * Bundles shell labels, unread counts, a scan preference and network quality; both offline status
 * and notice text are derived from the network value.
 */
package com.garderel.shared.shell

import com.garderel.data.NetworkQuality

data class ShellUiState(
    val labels: ShellLabels,
    val chatsUnread: Int = 0,
    val notificationsUnread: Int = 0,
    val preferScan: Boolean = false,
    val network: NetworkQuality = NetworkQuality.ONLINE,
) {
    /**
     * FLAKY does not count as offline here, though it still yields a notice.
     */
    val isOffline: Boolean get() = network == NetworkQuality.OFFLINE

    /**
     * The notice shown whenever connectivity is degraded, or null when online.
     */
    val networkNotice: String?
        get() = when (network) {
            NetworkQuality.OFFLINE -> labels.networkOffline
            NetworkQuality.FLAKY -> labels.networkFlaky
            NetworkQuality.ONLINE -> null
        }
}
