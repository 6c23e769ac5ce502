package com.garderel.android.ui.screens

import android.content.Context
import com.garderel.android.ui.files.FileOpener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Opens a file by its url: a video link goes to the link opener, anything else is downloaded
 * with progress (0..1, then null) and opened in the viewer or another app. No url does nothing.
 */
internal fun openFile(
    context: Context,
    scope: CoroutineScope,
    url: String?,
    kind: String,
    title: String,
    onProgress: (Float?) -> Unit,
) {
    if (url == null) return
    if (kind == "video_link") return FileOpener.openLink(context, url)
    scope.launch {
        onProgress(0f)
        // FileOpener shows its own error toast; only cancellation leaves openRemote.
        try {
            FileOpener.openRemote(context, url, title, "application/octet-stream") { onProgress(it) }
        } finally {
            onProgress(null)
        }
    }
}
