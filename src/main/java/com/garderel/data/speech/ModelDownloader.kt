package com.garderel.data.speech

/**
 * Downloads speech model files into the app's private storage and records the
 * installed model version.
 */
interface ModelDownloader {
    /** The directory model files live in. */
    fun modelsDir(): String

    /** The installed model version, or empty when none is recorded. */
    fun installedVersion(): String

    /**
     * Records [version] as installed. Returns false when it cannot be saved.
     */
    fun setInstalledVersion(version: String): Boolean

    /**
     * Fetches the model file [name] from [url]. [expectedSize] is the size of
     * the stored file, [downloadSize] the size of the transferred body and
     * [sha256] its expected hash. [onBytes] reports the running byte total.
     * Returns false on failure.
     */
    suspend fun download(
        version: String,
        url: String,
        name: String,
        expectedSize: Long,
        downloadSize: Long,
        sha256: String,
        onBytes: (Long) -> Unit,
    ): Boolean

    /**
     * Whether the file [name] for [version] is present with [expectedSize]
     * and [sha256].
     */
    fun isDownloaded(
        version: String,
        name: String,
        expectedSize: Long,
        sha256: String,
    ): Boolean

    /** True when any model file is stored. */
    fun hasAnyModels(): Boolean

    /** Removes model files not listed in [keep]. */
    fun removeUnknown(keep: Set<String>)

    /**
     * Removes model files of [version] not listed in [keep]. Returns whether
     * it succeeded.
     */
    fun pruneUnused(
        version: String,
        keep: Set<String>,
    ): Boolean

    /** Deletes every stored model file. Returns whether it succeeded. */
    fun removeAll(): Boolean

    /** Total bytes currently occupied by downloaded model files. */
    fun storedBytes(): Long
}
