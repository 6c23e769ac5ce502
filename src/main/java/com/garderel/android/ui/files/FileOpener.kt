/*
 * Downloads a remote file into a per-ticket cache directory and hands it to the in-app PDF viewer
 * or to another app. openRemote gets a preview ticket through cachedFile, which passes fetch to
 * PreviewFileCache.open as the loader for a given directory. fetch streams the body to a temporary
 * file, reports progress on the main thread, settles the MIME type and renames the file into
 * place. The session is rechecked with FilePreviewAccess.isCurrent after the download and again on
 * the main thread, and a stale one ends as a cancellation. Other failures show a toast, and
 * access-denied responses get their own message.
 */
package com.garderel.android.ui.files

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import com.garderel.shared.R
import com.garderel.shared.files.FilePreviewAccess
import com.garderel.shared.files.FilePreviewProblem
import com.garderel.shared.files.FilePreviewTicket
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads a remote file into the preview cache and opens it either in the
 * in-app PDF viewer or in another app through a FileProvider URI.
 */
object FileOpener {
    /** Returns true once the file has been handed to an activity, false after showing an error toast. */
    suspend fun openRemote(
        context: Context,
        url: String,
        fileName: String,
        mime: String?,
        onProgress: (Float) -> Unit = {},
    ): Boolean = try {
        val preview = cachedFile(context, url, fileName, mime, onProgress)
        val selected = preview.ticket
        val downloaded = preview.downloaded
        withContext(Dispatchers.Main) {
            // Throwing CancellationException sends this case to the catch below, where it is
            // rethrown instead of shown as an error toast.
            if (!FilePreviewAccess.isCurrent(selected)) throw CancellationException("Account changed")
            onProgress(1f)
            if (downloaded.mime == "application/pdf") {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                context.startActivity(Intent(context, PdfPreviewActivity::class.java).apply {
                    putExtra("file_path", downloaded.file.absolutePath)
                    putExtra("title", fileName)
                    putExtra("file_session_id", selected.sessionId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } else {
                context.startActivity(viewIntent(context, downloaded.file, downloaded.mime))
            }
            true
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so coroutine cancellation keeps propagating and no toast
        // appears.
        if (error is CancellationException) throw error
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                if (error is ExpiredFileLink) R.string.file_link_expired else R.string.file_open_error,
                Toast.LENGTH_LONG,
            ).show()
        }
        false
    }

/**
 * Carries the ticket with the file so openRemote can recheck the session and pass its sessionId to
 * the viewer.
 */
internal data class CachedPreview(val downloaded: Downloaded, val ticket: FilePreviewTicket)

    internal suspend fun cachedFile(
        context: Context,
        url: String,
        fileName: String,
        mime: String?,
        onProgress: (Float) -> Unit = {},
    ): CachedPreview {
        val requested = FilePreviewAccess.prepare(url, fileName)
        // A missing ticket becomes ExpiredFileLink only for AccessDenied, which shows the
        // expired-link toast, and a plain IOException for any other problem.
        val ticket = requested.ticket ?: throw if (
            requested.problem == FilePreviewProblem.AccessDenied
        ) ExpiredFileLink() else IOException("Preview unavailable")
        val downloaded = PreviewFileCache.open(context, ticket) { dir ->
            fetch(context, ticket.url, ticket.fileName, ticket.mime ?: mime, onProgress, dir)
        }
        if (!FilePreviewAccess.isCurrent(ticket)) throw CancellationException("Account changed")
        return CachedPreview(downloaded, ticket)
    }

    internal data class Downloaded(
        val file: File,
        val mime: String,
        val etag: String? = null,
        val fromCache: Boolean = false,
    )

    private suspend fun fetch(
        context: Context,
        url: String,
        fileName: String,
        requestedMime: String?,
        onProgress: (Float) -> Unit,
        dir: File,
    ): Downloaded = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        // Once the final file is in place the cache directory is kept even if a later step fails.
        var completed = false
        try {
            // Reading responseCode performs the request, so timeouts and network errors surface
            // here and reach the catch below.
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw ExpiredFileLink()
            }
            if (code !in 200..299) throw IOException("HTTP $code")

            val headerMime = connection.contentType
                ?.substringBefore(';')
                ?.trim()
                ?.lowercase(Locale.ROOT)
            val preferredMime = requestedMime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
            // Order of choice is the header type unless it is a generic octet-stream, then the
            // requested type, then the extension. For example, header "application/octet-stream;
            // x" with no requested type and name "Report.DOCX" is looked up as "docx".
            val mime = when {
                headerMime != null && headerMime != "application/octet-stream" &&
                    headerMime != "binary/octet-stream" -> headerMime
                preferredMime != null -> preferredMime
                else -> {
                    val extension = fileName.substringAfterLast('.', "")
                        .lowercase(Locale.ROOT)
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                        ?: "application/octet-stream"
                }
            }

            // Any character other than a letter, digit, dot, underscore or hyphen becomes an
            // underscore, and edge dots are trimmed. For example, "../my file.pdf" becomes
            // ".._my_file.pdf" and then "_my_file.pdf".
            val safeName = fileName
                .replace(Regex("""[^\p{L}\p{N}._-]"""), "_")
                .take(72)
                .trim('.')
                .ifBlank { "file" }
            check(dir.isDirectory || dir.mkdirs())
            // The body goes to a fixed temporary name and only gets its real name after every
            // check passes.
            val temporary = File(dir, ".download")
            val expectedBytes = connection.contentLengthLong
            var copiedBytes = 0L
            var lastPercent = -1
            connection.inputStream.use { source ->
                FileOutputStream(temporary).use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Lets cancellation stop the copy between reads, and the catch then
                        // deletes the directory.
                        ensureActive()
                        val read = source.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        copiedBytes += read
                        // Progress is known only when the length is. For example, 4096 of 8192
                        // bytes gives 50, while an unknown length of -1 stays at 0. A main-thread
                        // hop happens only when the percentage changes.
                        val percent = if (expectedBytes > 0) {
                            ((copiedBytes * 100) / expectedBytes).toInt().coerceIn(0, 100)
                        } else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            withContext(Dispatchers.Main) { onProgress(percent / 100f) }
                        }
                    }
                }
            }
            // An empty body always fails, and a known length must match the copied count exactly.
            if (copiedBytes == 0L || (expectedBytes >= 0 && copiedBytes != expectedBytes)) {
                throw IOException("Incomplete file")
            }
            // Only the first read of up to 1024 bytes is checked for the PDF marker.
            val signature = FileInputStream(temporary).use { input ->
                val bytes = ByteArray(1024)
                val read = input.read(bytes)
                if (read > 0) bytes.decodeToString(0, read) else ""
            }
            val pdfByContent = signature.contains("%PDF-")
            val pdfByRequest = listOf(mime, preferredMime).any { value ->
                value == "application/pdf" || value == "application/x-pdf"
            } || fileName.trim().endsWith(".pdf", ignoreCase = true)
            // A file expected to be a PDF from either MIME type or from its name is rejected
            // unless its content carries the marker.
            if (!pdfByContent && pdfByRequest) {
                throw IOException("Response is not a PDF")
            }
            // The content marker overrides any declared type.
            val actualMime = if (pdfByContent) "application/pdf" else mime
            val extension = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(actualMime)
            // The extension is appended unless it is already there. For example, "report" with
            // application/pdf becomes "report.pdf", while "report.PDF" is kept as is.
            val finalName = when {
                extension == null -> safeName
                safeName.endsWith(".$extension", ignoreCase = true) -> safeName
                else -> "$safeName.$extension"
            }
            val finalFile = File(dir, finalName)
            // A failed rename throws from check while completed is still false, so the directory
            // is removed.
            check(temporary.renameTo(finalFile))
            withContext(Dispatchers.Main) { onProgress(1f) }
            completed = true
            Downloaded(finalFile, actualMime, connection.getHeaderField("ETag"))
        } catch (error: Throwable) {
            connection.disconnect()
            if (!completed) dir.deleteRecursively()
            throw error
        }.also { connection.disconnect() }
    }

    internal fun viewIntent(context: Context, file: File, mime: String): Intent {
        // The authority must match a FileProvider declared with this name, and the file must lie
        // under its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // Copy the URI grant into the ClipData so it survives the chooser hop.
            clipData = ClipData.newRawUri(file.name, uri)
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
        }
    }

    /**
     * The chooser gets the inner intent's ClipData and grant flags so the chosen app can read the
     * URI. Any failure, including from getUriForFile, ends in a toast.
     */
    fun openInAnotherApp(context: Context, file: File, mime: String) {
        runCatching {
            val intent = viewIntent(context, file, mime)
            val chooser = Intent.createChooser(intent, context.getString(R.string.file_open_external))
            chooser.clipData = intent.clipData
            chooser.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            context.startActivity(chooser)
        }.onFailure {
            Toast.makeText(context, R.string.file_open_error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Failures such as no app handling the link end in a toast instead of an exception.
     */
    fun openLink(context: Context, url: String) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure { Toast.makeText(context, R.string.file_open_error, Toast.LENGTH_LONG).show() }
    }

    /**
     * Marks 401, 403 and access-denied cases so openRemote shows the expired-link message.
     */
    private class ExpiredFileLink : IOException()
}
