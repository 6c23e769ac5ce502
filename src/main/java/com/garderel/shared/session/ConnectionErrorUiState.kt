/*
 * View state of the connection error screen; currently holds only its labels.
 */
package com.garderel.shared.session

data class ConnectionErrorUiState(
    val labels: ConnectionErrorLabels,
)
