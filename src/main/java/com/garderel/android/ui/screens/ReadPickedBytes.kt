package com.garderel.android.ui.screens

import android.content.ContentResolver
import android.net.Uri
import java.io.InputStream

/** Lee los bytes del adjunto a subir (I/O). Devuelve el contenido de [ContentResolver.openInputStream] o null si no hay flujo. */
internal class ReadPickedBytes(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    /**
     * Reads the whole stream into memory; use closes it even when reading throws.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend operator fun invoke(): ByteArray? = resolver.openInputStream(uri)?.use(InputStream::readBytes)
}
