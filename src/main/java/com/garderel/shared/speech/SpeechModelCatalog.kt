/*
 * Exposes profile lookup plus version and file-name checks, each passed unchanged to
 * SpeechModelProfiles.
 */
package com.garderel.shared.speech

import com.garderel.data.speech.SpeechModelProfile
import com.garderel.data.speech.SpeechModelProfiles

/**
 * The speech-model catalog, forwarded from [SpeechModelProfiles].
 */
object SpeechModelCatalog {
    /**
     * This method does no checking of its own; validVersion is a separate call.
     */
    fun profile(version: String): SpeechModelProfile = SpeechModelProfiles.forVersion(version)

    fun validVersion(version: String): Boolean = SpeechModelProfiles.validVersion(version)

    fun validFileName(name: String): Boolean = SpeechModelProfiles.validFileName(name)
}
