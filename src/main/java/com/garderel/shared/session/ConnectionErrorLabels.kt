/*
 * Localized text of the connection error screen, rebuilt on language change.
 */
package com.garderel.shared.session

data class ConnectionErrorLabels(
    val title: String,
    val body: String,
    val retry: String,
)
