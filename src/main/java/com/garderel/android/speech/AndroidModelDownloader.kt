/*
 * Stores speech model packs on disk and fetches them over HTTP. Each version gets its own folder
 * under packs, except that one version may still live directly in the root. The active version is
 * recorded in a version file written through AtomicFile. Downloads append gzip bytes to a
 * resumable part file, inflate into a temporary file, check size and SHA-256, rename the result
 * into place, and then write a marker holding the hash. The download check and the pruning methods
 * both rely on these markers and on the version file.
 */
package com.garderel.android.speech

import android.content.Context
import android.system.Os
import android.util.AtomicFile
import com.garderel.data.Logger
import com.garderel.data.speech.ModelDownloader
import com.garderel.data.speech.SpeechModelProfiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.ZipException

/**
 * [ModelDownloader] для Android: модели хранятся в `filesDir` приложения, а скачиваются через
 * HttpURLConnection.
 *
 * Возобновляемая загрузка: gzip-архив качаем во временный `.gz.part` (поддерживаем `Range`);
 * распаковка идёт во временный `.unpacking`, а rename в итоговый путь — атомарный. SHA-256
 * проверяется по распакованным байтам, которые дальше использует движок.
 */
class AndroidModelDownloader(
    private val context: Context,
    private val logger: Logger,
    private val rootOverride: File? = null,
) : ModelDownloader {

    companion object {
        private const val TAG = "AndroidModelDownloader"
        private const val VERSION_FILE = "installed-version.txt"
    }

    /**
     * Created on first access. It points to rootOverride when one is given, so the filesDir
     * location is replaced entirely.
     */
    private val root: File by lazy {
        (rootOverride ?: File(context.filesDir, "stt-models")).also { it.mkdirs() }
    }

    private val versionFile: File get() = File(root, VERSION_FILE)

    /**
     * Throws IllegalArgumentException for an invalid version. The packs subfolder is created as a
     * side effect, even by read-only callers.
     */
    private fun directory(version: String): File {
        require(SpeechModelProfiles.validVersion(version))
        // Старая установка этой версии лежит прямо в корне.
        if (version == "v3-rnnt-int8" && SpeechModelProfiles.legacy.requiredFiles.all { File(root, it).length() > 0 }) {
            return root
        }
        return File(root, "packs/$version").also { it.mkdirs() }
    }

    /**
     * Falls back to root when the version file is missing, empty or holds an invalid version.
     */
    private fun activeDirectory(): File = installedVersion().takeIf(SpeechModelProfiles::validVersion)?.let(::directory) ?: root

    /**
     * Counts every file under root, including part files, unpacking leftovers and the version
     * file.
     */
    override fun storedBytes(): Long = root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    /**
     * A null listing maps to true through the != false check. Otherwise the result is true only if
     * every top-level delete succeeded.
     */
    override fun removeAll(): Boolean = root.listFiles()?.map { it.deleteRecursively() }?.all { it } != false

    override fun modelsDir(): String = activeDirectory().absolutePath

    /**
     * Every required file must be non-empty. Each check resolves the active directory again.
     */
    override fun hasAnyModels(): Boolean = SpeechModelProfiles.forVersion(installedVersion()).requiredFiles.all {
        File(activeDirectory(), it).length() > 0
    }

    @Synchronized
    override fun installedVersion(): String {
        // AtomicFile при чтении умеет откатиться на `.bak`, поэтому прерванная смена версии
        // не оставит приложение без активной модели.
        return runCatching { AtomicFile(versionFile).readFully().toString(Charsets.UTF_8).trim() }.getOrDefault("")
    }

    @Synchronized
    override fun setInstalledVersion(version: String): Boolean {
        if (!SpeechModelProfiles.validVersion(version)) return false
        // Activation is refused until every required file of the target version exists with
        // non-zero length.
        val ready = SpeechModelProfiles.forVersion(version).requiredFiles.all { File(directory(version), it).length() > 0 }
        if (!ready) return false
        val file = AtomicFile(versionFile)
        var output: FileOutputStream? = null
        return try {
            output = file.startWrite()
            output.write(version.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
            true
        } catch (error: Exception) {
            file.failWrite(output)
            logger.w(TAG, error) { "Не удалось активировать пакет моделей" }
            false
        }
    }

    /**
     * The .ok suffix is stripped before the keep check, so a marker survives exactly when its
     * model does. For example, with keep={"a.bin"}, both a.bin and a.bin.ok stay, but
     * a.bin.gz.part is deleted.
     */
    override fun removeUnknown(keep: Set<String>) {
        activeDirectory().listFiles().orEmpty().filter { it.isFile && it.name != VERSION_FILE }.forEach { file ->
            val fileName = file.name.removeSuffix(".ok")
            if (fileName !in keep) runCatching { file.delete() }
        }
    }

    override fun pruneUnused(version: String, keep: Set<String>): Boolean {
        // Pruning runs only for the version that is currently active and complete. All of that
        // version's required files must also be in keep.
        if (installedVersion() != version || !hasAnyModels()) return false
        val requiredFiles = SpeechModelProfiles.forVersion(version).requiredFiles
        if (!requiredFiles.all { it in keep }) return false
        val activeDirectory = activeDirectory()
        removeUnknown(keep)
        var success = true
        // Every pack folder other than the active one is deleted.
        File(root, "packs").listFiles().orEmpty().filterNot { it == activeDirectory }.forEach {
            if (!it.deleteRecursively()) success = false
        }
        // Root-level legacy files are cleared only once the active pack lives under packs. The
        // AtomicFile companion files are spared so the version file stays readable.
        if (activeDirectory != root) {
            val managedNames = setOf("packs", VERSION_FILE, "installed-version.txt.bak", "installed-version.txt.new")
            root.listFiles().orEmpty().filterNot { it.name in managedNames }.forEach {
                if (!it.deleteRecursively()) success = false
            }
        }
        return success
    }

    override fun isDownloaded(version: String, name: String, expectedSize: Long, sha256: String): Boolean {
        if (!SpeechModelProfiles.validVersion(version) || !SpeechModelProfiles.validFileName(name)) return false
        val directory = directory(version)
        val file = File(directory, name)
        if (!file.isFile || file.length() != expectedSize || expectedSize <= 0) return false
        val marker = File(directory, "$name.ok")
        // A marker equal to the expected hash skips rehashing. The size check above still applies.
        if (runCatching { marker.readText().trim() }.getOrNull() == sha256) return true
        val actualSha = runCatching { sha256Of(file) }.getOrNull()
        // After a successful full hash the marker is written for later calls. A failure to write
        // it is ignored.
        return if (actualSha == sha256) { runCatching { marker.writeText(sha256) }; true } else false
    }

    override suspend fun download(
        version: String,
        url: String,
        name: String,
        expectedSize: Long,
        downloadSize: Long,
        sha256: String,
        onBytes: (Long) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!SpeechModelProfiles.validVersion(version) || !SpeechModelProfiles.validFileName(name) ||
            expectedSize <= 0 || downloadSize <= 0
        ) {
            return@withContext false
        }
        val directory = directory(version)
        val out = File(directory, name)
        val part = File(directory, "$name.gz.part")
        // A part file longer than the declared archive cannot be valid, so it is restarted from
        // zero.
        if (part.length() > downloadSize) part.delete()
        var downloaded = part.length()
        // A part file already at full size skips the network and goes straight to unpacking.
        if (downloaded < downloadSize) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            // Asks for the raw gzip bytes, so counts match downloadSize and the stream is not
            // inflated in transit.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // For example, 1000 bytes already on disk sends "bytes=1000-".
            if (downloaded > 0) connection.setRequestProperty("Range", "bytes=$downloaded-")
            try {
                connection.connect()
                val code = connection.responseCode
                if (code != 200 && code != 206) error("HTTP $code")
                // A 200 reply means the server ignored Range and sends the whole file, so writing
                // restarts at offset zero.
                if (code == 200) { part.delete(); downloaded = 0 }
                // A 206 reply must start at the requested offset, for example "bytes 1000-".
                // Otherwise appended bytes would be misplaced.
                if (code == 206 && !connection.getHeaderField("Content-Range").orEmpty().startsWith("bytes $downloaded-")) {
                    error("Unexpected Content-Range")
                }
                RandomAccessFile(part, "rw").use { writer ->
                    // Дописываем сразу после уже скачанной части `.part`.
                    writer.seek(downloaded)
                    connection.inputStream.use { input ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Объявленный размер загрузки — верхняя граница: зеркало не может
                            // заполнить filesDir сверх него.
                            if (downloaded > downloadSize) error("Model exceeds declared download size")
                            writer.write(buffer, 0, read)
                            // Reports the cumulative total, including bytes resumed from an
                            // earlier attempt.
                            onBytes(downloaded)
                        }
                    }
                }
            } catch (error: Throwable) {
                logger.w(TAG, error) { "Обрыв загрузки модели $name" }
                return@withContext false
            } finally {
                connection.disconnect()
            }
        }
        // A stream that ends early returns false but keeps the part file, so the next call resumes
        // from there.
        if (downloaded != downloadSize) return@withContext false

        val unpacking = File(directory, "$name.unpacking")
        // Whatever the outcome, the unpacking file is deleted after the result is computed.
        return@withContext runCatching {
            // Буфер 256 КиБ вместо стандартных 512 байт у GZIPInputStream.
            val raw = part.inputStream().buffered()
            // Reading the gzip header can throw. The raw stream is closed here because use{} has
            // not taken ownership yet.
            val input = try { GZIPInputStream(raw, 256 * 1024) } catch (error: Throwable) { raw.close(); throw error }
            var total = 0L
            input.use { unpacked ->
                unpacking.outputStream().use { output ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = unpacked.read(buffer)
                        if (read < 0) break
                        total += read
                        // Распаковка не может превысить объявленный размер модели.
                        if (total > expectedSize) throw ZipException("Model exceeds declared unpacked size")
                        output.write(buffer, 0, read)
                    }
                }
            }
            // The size must match exactly. A shorter archive passes the loop above and is rejected
            // here.
            if (total != expectedSize || sha256Of(unpacking) != sha256) throw ZipException("Model checksum mismatch")
            // rename(2) атомарно заменяет существующий файл; маркер пишется только после
            // успешного переименования.
            Os.rename(unpacking.absolutePath, out.absolutePath)
            // Writing the marker can still throw after the rename. That reports failure, although
            // the model file is already in place.
            File(directory, "$name.ok").writeText(sha256)
            part.delete()
        }.onFailure {
            // Only format errors discard the archive: bad gzip data, size or hash mismatch, or a
            // truncated stream. Other I/O errors keep it for a retry.
            if (it is ZipException || it is EOFException) part.delete()
            logger.w(TAG, it) { "Не удалось распаковать модель $name" }
        }.isSuccess.also { unpacking.delete() }
    }

    /**
     * Produces lowercase hex from 1 MiB reads. Callers compare it case-sensitively with the
     * expected hash.
     */
    private fun sha256Of(file: File): String = MessageDigest.getInstance("SHA-256")
        .also { digest -> file.inputStream().use { input -> val b = ByteArray(1024 * 1024); while (true) { val n = input.read(b); if (n < 0) break; digest.update(b, 0, n) } } }
        .digest().joinToString("") { "%02x".format(it) }
}
