/*
 * Shows a PDF from the app's cache in a full-screen activity, rendering each page to a bitmap on
 * the IO dispatcher. The activity checks the path from its intent, pins the file in
 * PreviewFileCache and unpins it in onDestroy, and passes the file to PdfDocument. PdfDocument
 * opens the file once to count pages; then a lazy list renders each visible page through PdfPage,
 * and each page call opens its own renderer via withRenderer. A failure at either stage shows
 * PdfFailure, which offers to open the file in another app.
 */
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
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * Preview for PDF files. It opens only files inside the app's cache "files"
 * directory and keeps them pinned in [PreviewFileCache] while shown.
 */
class PdfPreviewActivity : ComponentActivity() {
    /**
     * Set only after the path passes the cache-directory check and the file is pinned, so
     * onDestroy unpins only a file that was pinned.
     */
    private var openedFile: File? = null

    /**
     * A missing extra reads as -1 and never closes the screen; only a non-negative id that differs
     * from the current session finishes it. For example, an extra of 7 while the current session
     * is 8 closes the preview.
     */
    override fun onResume() {
        super.onResume()
        // Close when the preview belongs to a session other than the current one.
        if (intent.getLongExtra(SESSION_ID, -1L)
                .let { it >= 0 && NativeNotifications.currentSession() != it }
        ) finish()
    }

    override fun onDestroy() {
        openedFile?.let(PreviewFileCache::unpin)
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val file = intent.getStringExtra(FILE_PATH)?.let(::File)?.let {
            // Both sides are canonical, so ".." and symlinks are resolved before comparing, and
            // the trailing separator stops a sibling such as "files2" from matching the prefix.
            // For example, cache/files/../other.pdf resolves outside the root and gives null.
            val root = File(cacheDir, "files").canonicalPath + File.separator
            if (it.canonicalPath.startsWith(root)) it else null
        }
        // Returning here skips pinning and setContent, so a rejected path shows nothing and leaves
        // nothing to unpin.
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

/**
 * Previews a PDF in-app, rendering it page by page with the platform [PdfRenderer].
 */
@Composable
fun PdfDocument(file: File, modifier: Modifier) {
    val pageCount by produceState<Int?>(null, file) {
        value = withContext(Dispatchers.IO) {
            try {
                withRenderer(file) { it.pageCount }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that leaving composition stops the work instead of
                // turning it into the -1 failure value.
                throw ce
            } catch (_: Exception) {
                -1
            }
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        val count = pageCount
        when {
            count == null -> GarderelLoader()
            count <= 0 -> PdfFailure(file)
            else -> LazyColumn(
                verticalArrangement = Arrangement.spacedBy(spacingS),
                modifier = Modifier.fillMaxSize(),
            ) {
                // Each page index is its own stable key, so a page keeps its rendered state while
                // the list scrolls.
                items((0 until count).toList(), key = { it }) { page -> PdfPage(file, page) }
            }
        }
    }
}

@Composable
private fun PdfPage(file: File, pageIndex: Int) {
    val bitmap by produceState<Result<Bitmap>?>(null, file, pageIndex) {
        value = withContext(Dispatchers.IO) {
            try {
                Result.success(
                    withRenderer(file) { renderer ->
                        renderer.openPage(pageIndex).use { page ->
                            // Scale the longest side to at most 1600px, never above 2x.
                            val scale =
                                minOf(2f, 1600f / maxOf(page.width, page.height))
                            // Worked examples: a 612x792 page gives scale min(2, 1600/792≈2.02) =
                            // 2 and a 1224x1584 bitmap. A 1000x2000 page gives scale 0.8 and an
                            // 800x1600 bitmap. coerceAtLeast(1) keeps a tiny page from asking for
                            // a zero-sized bitmap.
                            val bmp = Bitmap.createBitmap(
                                (page.width * scale).toInt().coerceAtLeast(1),
                                (page.height * scale).toInt().coerceAtLeast(1),
                                Bitmap.Config.ARGB_8888,
                            )
                            // The bitmap is filled white first, so areas the page leaves unpainted
                            // show as white instead of transparent.
                            bmp.eraseColor(Color.WHITE)
                            // With a null clip and a null transform, the page is scaled to fill
                            // the whole bitmap.
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            bmp
                        }
                    }
                )
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }
    bitmap?.getOrNull()?.let { bmp ->
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = stringResource(R.string.pdf_page, (pageIndex + 1).toString()),
            modifier = Modifier.fillMaxWidth(),
        )
    } ?: run {
        // A null value here means rendering is still running; a failed Result shows the fallback
        // for this page only.
        if (bitmap == null) {
            Box(Modifier.fillMaxWidth().padding(spacingM), contentAlignment = Alignment.Center) {
                GarderelLoader()
            }
        } else {
            PdfFailure(file)
        }
    }
}

/**
 * Opens a read-only descriptor, runs block on a fresh renderer and returns its result. use closes
 * the renderer, which also closes the descriptor, even when block throws.
 */
private fun <T> withRenderer(file: File, block: (PdfRenderer) -> T): T {
    val pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // The renderer owns the descriptor once created; close it here only if creation fails.
    val renderer = try {
        PdfRenderer(pfd)
    } catch (t: Throwable) {
        pfd.close()
        throw t
    }
    return renderer.use(block)
}

@Composable
private fun PdfFailure(file: File) {
    // The context is read during composition, so the click handler can use it later.
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingS),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.file_open_error))
        GarderelOutlinedButton(
            text = stringResource(R.string.file_open_external),
            onClick = { FileOpener.openInAnotherApp(context, file, "application/pdf") },
            size = GarderelButtonSize.Small,
        )
    }
}
