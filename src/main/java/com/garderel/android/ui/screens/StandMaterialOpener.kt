package com.garderel.android.ui.screens

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.garderel.android.ui.files.FileOpener
import com.garderel.shared.stand.StandMaterial

/**
 * Opens the material's remote file through [FileOpener], tracking its download progress in
 * [downloads] under the material's id. Failures are swallowed; the progress entry is removed
 * once the attempt finishes either way.
 */
internal suspend fun openStandMaterial(
    downloads: SnapshotStateMap<String, Float>,
    material: StandMaterial,
    context: Context,
    url: String,
) {
    // The entry starts at 0 before any progress arrives, so the download shows as soon as the open
    // begins.
    downloads[material.id] = 0f
    runCatching {
        FileOpener.openRemote(
            context,
            url,
            material.title,
            null,
            { downloads[material.id] = it },
        )
    }
    // This runs after runCatching, so the entry is removed even when the open fails.
    downloads.remove(material.id)
}
