package com.garderel.android.ui.screens

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

/** Lee el nombre del adjunto a subir (I/O). Devuelve la columna DISPLAY_NAME de la primera fila o null si no la hay. */
internal class ReadPickedName(
    private val resolver: ContentResolver,
    private val uri: Uri,
) {
    @Suppress("BlockingMethodInNonBlockingContext")
    suspend operator fun invoke(): String? {
        // use closes the cursor on every path, including the early return.
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column gives -1, and an empty cursor fails moveToFirst.
            if (index >= 0 && cursor.moveToFirst()) {
                return cursor.getString(index)
            }
        }
        return null
    }
}
