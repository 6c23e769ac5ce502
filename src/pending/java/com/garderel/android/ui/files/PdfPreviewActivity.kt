package com.garderel.android.ui.files

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import com.garderel.android.ui.components.GarderelTopBar
import com.garderel.android.ui.theme.GarderelTheme
import com.garderel.shared.notifications.NativeNotifications
import com.garderel.shared.theme.ThemeMode
import java.io.File

/**
 * Preview for PDF files. It opens only files inside the app's cache "files"
 * directory and keeps them pinned in [PreviewFileCache] while shown.
 */
class PdfPreviewActivity : ComponentActivity() {
    private var openedFile: File? = null

    /**
     * Checked on every resume, so a preview left open closes once the current session changes. A
     * missing extra reads as -1 and never closes it.
     */
    override fun onResume() {
        super.onResume()
        // Close when the preview belongs to a session other than the current one.
        if (intent.getLongExtra(SESSION_ID, -1L)
                .let { it >= 0 && NativeNotifications.currentSession() != it }
        ) finish()
    }

    override fun onDestroy() {
        // This is null when onCreate finished early, so a rejected path is never unpinned without
        // having been pinned.
        openedFile?.let(PreviewFileCache::unpin)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = intent.getStringExtra(FILE_PATH)?.let(::File)?.let {
            // Canonical paths resolve ".." and symlinks, and the trailing separator keeps a
            // sibling such as "files2" from matching the "files" prefix.
            val root = File(cacheDir, "files").canonicalPath + File.separator
            if (it.canonicalPath.startsWith(root)) it else null
        }
        // Returns before pinning or setting content.
        if (file == null) return finish()

        openedFile = file
        PreviewFileCache.pin(file)
        val title = intent.getStringExtra(TITLE) ?: file.name
        setContent {
            GarderelTheme(themeMode = ThemeMode.System) {
                Scaffold(
                    topBar = { GarderelTopBar(title, ::finish) },
                    containerColor = MaterialTheme.colorScheme.background,
                ) { PdfDocument(file, Modifier.fillMaxSize().padding(it)) }
            }
        }
    }

    companion object {
        const val FILE_PATH = "file_path"
        const val TITLE = "title"
        const val SESSION_ID = "file_session_id"
    }
}
