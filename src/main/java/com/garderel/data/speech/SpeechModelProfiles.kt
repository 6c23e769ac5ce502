package com.garderel.data.speech

/** The files a speech-model version needs before it can be used. */
data class SpeechModelProfile(val version: String, val requiredFiles: List<String>) {
    // The engine's settings: a transducer whose encoder, decoder, joiner and tokens are the first
    // four required files, decoded greedily; 0 leaves the chunk length to the engine.
    val modelType: String get() = "transducer"
    val encoder: String get() = requiredFiles[0]
    val decoder: String get() = requiredFiles[1]
    val joiner: String get() = requiredFiles[2]
    val tokens: String get() = requiredFiles[3]
    val maxChunkSeconds: Float get() = 0f
    val decodingMethod: String get() = "greedy_search"
}

/**
 * Speech-model versions and file names the app accepts. Both name directories and files under the
 * app's storage, so only plain names pass: no path separators, no leading dot.
 */
object SpeechModelProfiles {
    private val plainName = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")

    /** The transducer files each version holds, with the voice-activity model beside them. */
    private val transducerFiles = listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt", "silero_vad.onnx")

    /** The version installed before versioned packs: its files lie in the models root. */
    val legacy = SpeechModelProfile("v3-rnnt-int8", transducerFiles)

    fun validVersion(version: String): Boolean = version.length <= 64 && plainName.matches(version)

    fun validFileName(name: String): Boolean = name.length <= 128 && plainName.matches(name)

    /** The profile of [version]; an unknown or blank version is the legacy one. */
    fun forVersion(version: String): SpeechModelProfile =
        if (validVersion(version)) SpeechModelProfile(version, transducerFiles) else legacy
}
