package com.garderel.data.speech

/**
 * No-op [ModelDownloader] that stores nothing: downloads fail and no model is
 * ever reported as present, so the meeting pipeline treats it as "model not
 * provisioned".
 */
object NoOpModelDownloader : ModelDownloader {
    override fun modelsDir(): String = ""

    /**
     * Empty string means no version is recorded, as the interface defines.
     */
    override fun installedVersion(): String = ""

    override fun setInstalledVersion(version: String): Boolean = false

    override suspend fun download(
        version: String,
        url: String,
        name: String,
        expectedSize: Long,
        downloadSize: Long,
        sha256: String,
        onBytes: (Long) -> Unit,
    ): Boolean = false

    /**
     * Always false, so every model file counts as missing.
     */
    override fun isDownloaded(
        version: String,
        name: String,
        expectedSize: Long,
        sha256: String,
    ): Boolean = false

    override fun hasAnyModels(): Boolean = false

    override fun removeUnknown(keep: Set<String>) = Unit

    override fun pruneUnused(
        version: String,
        keep: Set<String>,
    ): Boolean = false

    /**
     * Nothing is stored, so removing everything succeeds; pruneUnused still reports failure.
     */
    override fun removeAll(): Boolean = true

    override fun storedBytes(): Long = 0L
}
