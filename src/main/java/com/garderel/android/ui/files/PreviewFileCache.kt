/*
 * Caches downloaded preview files under the app's cache directory, one random-named directory per
 * download, with a JSON index per ticket identity recording the file, MIME type, size and ETag.
 * open hashes the identity, serializes on one of 32 mutex stripes, and reuses the cached copy only
 * if the index, size and ETag check out; otherwise it runs fetch into a new directory, checks its
 * length, publishes the index and trims. The shared active set holds pinned paths that trim never
 * deletes, so work under other stripes cannot remove a directory in use.
 */
package com.garderel.android.ui.files

import android.content.Context
import android.system.Os
import com.garderel.shared.files.FilePreviewTicket
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object PreviewFileCache {
    /**
     * Total size budget for trim: 256 MiB across all entry directories.
     */
    private const val LimitBytes = 256L * 1024L * 1024L
    /**
     * Identities with the same stripe index serialize; different identities may share a stripe.
     */
    private val locks = Array(32) { Mutex() }
    private val active = ConcurrentHashMap.newKeySet<String>()

    fun pin(file: File) {
        active += file.absolutePath
    }

    fun unpin(file: File) {
        active -= file.absolutePath
    }

    internal suspend fun open(
        context: Context,
        ticket: FilePreviewTicket,
        fetch: suspend (File) -> FileOpener.Downloaded,
    ): FileOpener.Downloaded = withContext(Dispatchers.IO) {
        val identity = MessageDigest.getInstance("SHA-256").digest(ticket.identity.toByteArray()).joinToString("") { "%02x".format(it) }
        // hashCode can be negative, so the sign bit is masked off before the modulo to keep the
        // index in 0..31.
        val lock = locks[(identity.hashCode() and 0x7fffffff) % locks.size]
        lock.withLock {
            val root = File(context.cacheDir, "files").apply { mkdirs() }
            val indexDir = File(root, ".index").apply { mkdirs() }
            val indexFile = File(indexDir, "$identity.json")
            val index = runCatching { JSONObject(indexFile.readText()) }.getOrNull()
            if (index != null) {
                // A missing "file" key yields an empty path, so cached is root itself; the
                // canonical-path prefix check below rejects it.
                val cached = File(root, index.optString("file"))
                // Pinned while checked and touched, so a trim running under a different stripe
                // lock skips its directory.
                pin(cached)
                try {
                    val size = index.optLong("size", -1L)
                    val etag = index.optString("etag").ifBlank { null }
                    // Without an ETag on the ticket, the cached copy is revalidated against the server.
                    val complete = cached.canonicalPath.startsWith(root.canonicalPath + File.separator) &&
                        cached.isFile && cached.length() == size && size > 0 &&
                        (ticket.etag?.let { it == etag && size == ticket.sizeBytes } ?: etag?.let { remoteMetadataMatches(ticket, it, size) } == true)
                    // When neither the ticket nor the index has an ETag, the elvis result is null,
                    // null == true is false, and the file is downloaded again.
                    if (complete) {
                        // Bumping the directory's mtime makes trim, which sorts oldest first,
                        // treat this entry as most recently used.
                        cached.parentFile?.setLastModified(System.currentTimeMillis())
                        trim(root, indexDir, cached.parentFile!!)
                        return@withContext FileOpener.Downloaded(cached, index.getString("mime"), etag, true)
                    }
                } finally {
                    unpin(cached)
                }
            }
            // A fresh directory means a failed or concurrent download never overwrites an existing
            // entry.
            val entry = File(root, UUID.randomUUID().toString()).apply { mkdirs() }
            pin(entry)
            try {
                val downloaded = fetch(entry)
                // A negative ticket size skips the length check.
                if (ticket.sizeBytes >= 0 && downloaded.file.length() != ticket.sizeBytes) {
                    downloaded.file.parentFile?.deleteRecursively()
                    error("Incomplete preview file")
                }
                val newIndex = JSONObject()
                    .put("file", downloaded.file.relativeTo(root).path)
                    .put("mime", downloaded.mime)
                    .put("size", downloaded.file.length())
                    .put("etag", ticket.etag ?: downloaded.etag.orEmpty())
                // Writing to a temporary file and renaming it means readers see either the old
                // index or the complete new one, never a half-written file.
                val tmp = File(indexDir, "$identity.partial")
                tmp.writeText(newIndex.toString())
                Os.rename(tmp.absolutePath, indexFile.absolutePath)
                trim(root, indexDir, downloaded.file.parentFile!!)
                downloaded
            } finally {
                unpin(entry)
            }
        }
    }

    /**
     * Sends a HEAD request; the result is true only for status 200 with an identical ETag header
     * and content length. Network exceptions propagate out of open.
     */
    private fun remoteMetadataMatches(ticket: FilePreviewTicket, etag: String, size: Long): Boolean {
        val connection = URL(ticket.url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "HEAD"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.useCaches = false
            connection.responseCode == 200 &&
                connection.getHeaderField("ETag") == etag &&
                connection.contentLengthLong == size
        } finally {
            connection.disconnect()
        }
    }

    private fun trim(root: File, indexDir: File, keep: File) {
        val entries = root.listFiles().orEmpty()
            .filter { it.isDirectory && it != indexDir }
            .map { it to it.walkTopDown().filter(File::isFile).sumOf(File::length) }
            .sortedBy { it.first.lastModified() }
        var total = entries.sumOf { it.second }
        for ((entry, size) in entries) {
            // The entry just opened and any directory holding a pinned path are never deleted.
            if (entry == keep || active.any { it == entry.absolutePath || it.startsWith(entry.absolutePath + File.separator) }) continue
            // Directories touched within the last minute are skipped, which covers downloads that
            // are still in progress.
            if (entry.lastModified() > System.currentTimeMillis() - 60_000L) continue
            // Deletes oldest first while over budget, or anything older than seven days. Example:
            // three 100 MiB entries total 300 MiB, so the oldest is deleted, the total drops to
            // 200 MiB, and the rest stay.
            if (total > LimitBytes || entry.lastModified() < System.currentTimeMillis() - 7L * 24 * 60 * 60_000L) {
                if (entry.deleteRecursively()) total -= size
            }
        }
        // Drops index files whose recorded file no longer exists; .partial files are left alone.
        indexDir.listFiles().orEmpty().filter { it.extension == "json" }.forEach { index ->
            val file = runCatching { File(root, JSONObject(index.readText()).getString("file")) }.getOrNull()
            if (file == null || !file.isFile) index.delete()
        }
    }
}
