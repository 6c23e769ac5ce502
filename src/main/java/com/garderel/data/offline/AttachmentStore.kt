package com.garderel.data.offline

import android.content.Context

/**
 * Приватное хранилище бинарных вложений офлайн-очереди.
 * Байты лежат в `filesDir/garderel_outbox`.
 */
class AttachmentStore(private val context: Context) {
    /**
     * Created on first use. A failed mkdirs is not checked, so it shows up later as put returning
     * null.
     */
    private val dir by lazy { java.io.File(context.filesDir, ATTACHMENTS_DIR).apply { mkdirs() } }

    /** Сохраняет байты под ключом `<opId>-<fileName>` и возвращает абсолютный путь (или `null` при ошибке). */
    fun put(opId: String, fileName: String, bytes: ByteArray): String? = runCatching {
        // Writing the same opId and fileName again overwrites the earlier bytes.
        val file = java.io.File(dir, "$opId-$fileName")
        file.writeBytes(bytes)
        file.absolutePath
    }.getOrNull()

    fun read(path: String): ByteArray? = runCatching { java.io.File(path).readBytes() }.getOrNull()

    /**
     * Exceptions are swallowed and the delete result is dropped.
     */
    fun delete(path: String) { runCatching { java.io.File(path).delete() } }
}

/**
 * Subfolder of filesDir. Renaming it orphans attachments that were already saved.
 */
const val ATTACHMENTS_DIR = "garderel_outbox"
