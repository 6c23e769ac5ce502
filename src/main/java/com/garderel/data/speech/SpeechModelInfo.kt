package com.garderel.data.speech

/**
 * What is known of the speech model: installed and available versions, sizes, and whether a
 * check or removal runs. [offline] is set when the last manifest check could not reach the server.
 */
data class SpeechModelInfo(
    val installedVersion: String = "",
    val availableVersion: String = "",
    val hasModels: Boolean = false,
    val storedBytes: Long = 0L,
    val downloadBytes: Long = 0L,
    val offline: Boolean = false,
    val checking: Boolean = false,
    val removing: Boolean = false,
)
