/*
 * Closed set of speech-model states: unknown, ready, missing (with version, byte size and whether
 * it is an update), downloading with progress, or failed.
 */
package com.garderel.data.speech

sealed interface SpeechModelsState {
    data object Unknown : SpeechModelsState

    data object Ready : SpeechModelsState

    data class Missing(
        val version: String,
        val bytes: Long,
        val isUpdate: Boolean = false,
    ) : SpeechModelsState

    data class Downloading(
        val progress: Float,
    ) : SpeechModelsState

    data object Failed : SpeechModelsState
}
