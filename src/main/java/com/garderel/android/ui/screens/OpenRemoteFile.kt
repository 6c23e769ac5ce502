package com.garderel.android.ui.screens

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garderel.android.ui.files.FileOpener
import com.garderel.shared.chat.PendingFileOpen

// Tracks download progress per URL; the entry is removed whether opening succeeds or fails.
internal suspend fun openRemoteFile(
    downloads: SnapshotStateMap<String, Float>,
    open: PendingFileOpen,
    context: Context,
) {
    // Seeding 0f marks the URL as downloading before the first progress callback arrives.
    downloads[open.url] = 0f
    try {
        FileOpener.openRemote(context, open.url, open.fileName, open.mime) { p ->
            downloads[open.url] = p
        }
    } finally {
        downloads.remove(open.url)
    }
}
