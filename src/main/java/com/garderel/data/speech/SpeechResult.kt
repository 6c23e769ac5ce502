package com.garderel.data.speech

/** Результат распознавания речи. */
public data class SpeechResult(
    val text: String,
    val completed: Boolean,
    val audioSeconds: Double,
    val errorMessage: String? = null,
)
