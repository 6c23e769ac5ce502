/*
 * Builds the manager screen for the user's own materials from the view model's state. Depending on
 * that state it shows a loading skeleton, an error, an empty state or one row per item. It also
 * hosts four bottom panels (item actions, rename, add source, add link), each opened and closed by
 * its own remembered local variable. Camera, gallery and file picks all end in the view model's
 * upload call, with gallery and file results read off the main thread by uploadFrom. Opening an
 * item goes through openMaterial, which writes download progress into a map keyed by item id that
 * each row reads to draw its progress.
 */
package com.garderel.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.EmptyState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.PanelDetent
import com.garderel.android.ui.components.PanelTitle
import com.garderel.android.ui.components.GarderelActionRow
import com.garderel.android.ui.components.GarderelBottomPanel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRowSkeleton
import com.garderel.android.ui.components.GarderelSwitchRow
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.components.FileCircle
import com.garderel.android.ui.components.accentForMaterial
import com.garderel.android.ui.components.pair
import com.garderel.android.ui.files.FileOpener
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.materials.MaterialItem
import com.garderel.shared.materials.MaterialVisibility
import com.garderel.shared.materials.MaterialsViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manager view for one's own materials. Add via camera / gallery / file / URL
 * is a BottomPanel; tap a row opens the action sheet (Open / Visibility toggle /
 * Rename / Delete).
 */
@Composable
fun MaterialsManagePane(model: MaterialsViewModel = viewModel()) {
    // Collection follows the lifecycle, so state updates pause while the screen is below STARTED
    // and resume with the latest value.
    val s by model.viewState.collectAsStateWithLifecycle()
    val labels = s.labels
    val c = LocalGarderelColors.current
    val context = LocalContext.current
    // This scope is cancelled when the pane leaves composition, which also cancels any upload read
    // or download started through it.
    val ui = rememberCoroutineScope()
    // Action sheet / rename state; null means closed.
    var actionItem by remember { mutableStateOf<MaterialItem?>(null) }
    // Per-id download progress map (key = item.id).
    val progress = remember { mutableStateMapOf<String, Float>() }
    // Kept separate from actionItem so the rename panel can open on the same tap that closes the
    // action sheet.
    var renameItem by remember { mutableStateOf<MaterialItem?>(null) }
    // Add panel.
    var addLinkOpen by remember { mutableStateOf(false) }
    var addSheetOpen by remember { mutableStateOf(false) }

    // Gallery and file picks go through uploadFrom. A null uri means the picker was cancelled.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { uploadFrom(it, context, scope = ui, vm = model) }
    }
    // TakePicturePreview returns only a small preview bitmap, or null on cancel. It is compressed
    // in memory to JPEG at quality 92 and always uploaded under the fixed name "photo.jpg".
    val pickCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let { b ->
            val baos = ByteArrayOutputStream()
            b.compress(Bitmap.CompressFormat.JPEG, 92, baos)
            model.upload(baos.toByteArray(), "photo.jpg", "image/jpeg")
        }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { uploadFrom(it, context, scope = ui, vm = model) }
    }

    // Items are laid out with forEach in a plain Column rather than a lazy list, so every row is
    // composed at once.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(spacingS)) {
        // Operation error banner.
        s.operationError?.let { err ->
            OperationErrorBar(err, labels.cancel, model::dismissError)
        }
        // Body branches.
        when {
            // Branch order matters: loading hides any error or empty state, and an error wins over
            // emptiness.
            s.isLoading -> Column {
                repeat(4) { GarderelRowSkeleton() }
            }
            // The !! relies on the null check one line up, which reads the same snapshot s.
            s.error != null -> ErrorState(s.error!!, labels.retry, model::retry)
            s.isEmpty -> EmptyState(title = labels.empty, icon = GarderelIcon.Catalog)
            else -> {
                // Only the row whose id equals busyId is marked busy, and downloadProgress is null
                // for rows with no download in flight.
                s.items.forEach { item ->
                    MaterialManageRow(
                        item = item,
                        busy = s.busyId == item.id,
                        downloadProgress = progress[item.id],
                        onOpen = { actionItem = item },
                        onMenu = { actionItem = item },
                    )
                }
            }
        }
        // Add button.
        GarderelOutlinedButton(
            text = if (s.uploading) labels.uploading else labels.add,
            onClick = { addSheetOpen = true },
            modifier = Modifier.align(Alignment.CenterHorizontally),
            enabled = !s.uploading,
            icon = GarderelIcon.Add,
            size = GarderelButtonSize.Small,
        )
    }

    // Action sheet — Open / Visibility / Rename / Delete.
    actionItem?.let { item ->
        GarderelBottomPanel(
            onDismiss = { actionItem = null },
            availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingXs)) {
                PanelTitle(item.title)
                // The sheet closes before the download starts. The progress callback stores each
                // fraction under item.id, and a null from openMaterial removes the entry so the
                // row returns to idle.
                GarderelActionRow(
                    text = labels.open,
                    icon = GarderelIcon.Eye,
                    onClick = {
                        actionItem = null
                        openMaterial(context, ui, item) { p -> if (p == null) progress.remove(item.id) else progress[item.id] = p }
                    },
                )
                // The switch is on only for PUBLIC, so any other visibility reads as off. Turning
                // it on sends PUBLIC and turning it off always sends CONTACTS. For example, a
                // CONTACTS item shows unchecked and becomes PUBLIC when toggled.
                GarderelSwitchRow(
                    title = labels.visibilityPublic,
                    checked = item.visibility == MaterialVisibility.PUBLIC,
                    onCheckedChange = { public ->
                        val v = if (public) MaterialVisibility.PUBLIC
                            else MaterialVisibility.CONTACTS
                        model.setVisibility(item.id, v); actionItem = null
                    },
                    hint = labels.visibilityHint,
                )
                // Setting renameItem before clearing actionItem hands the item straight to the
                // rename panel on the next composition.
                GarderelActionRow(
                    text = labels.rename,
                    icon = GarderelIcon.Edit,
                    onClick = { renameItem = item; actionItem = null },
                )
                // The delete is sent at once, with no confirmation step here.
                GarderelActionRow(
                    text = labels.deleteAction,
                    icon = GarderelIcon.Delete,
                    onClick = { model.remove(item.id); actionItem = null },
                    destructive = true,
                )
            }
        }
    }

    // Rename panel.
    renameItem?.let { item ->
        var draft by remember(item.id) { mutableStateOf(item.title) }
        // The draft is remembered by item.id, so it starts at the current title and resets
        // whenever a different item is renamed.
        GarderelBottomPanel(
            onDismiss = { renameItem = null },
            availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
                PanelTitle(labels.rename)
                GarderelTextField(value = draft, onValueChange = { draft = it }, placeholder = labels.linkTitleHint)
                // Save stays disabled for an empty or whitespace-only draft, and the draft is
                // passed as typed, without trimming.
                GarderelPrimaryButton(
                    text = labels.save,
                    onClick = { model.rename(item.id, draft); renameItem = null },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = draft.isNotBlank(),
                    size = GarderelButtonSize.Small,
                )
            }
        }
    }

    // Add source picker.
    if (addSheetOpen) {
        // Each source row closes this sheet before launching its picker, so the sheet never stays
        // open under the system UI.
        GarderelBottomPanel(
            onDismiss = { addSheetOpen = false },
            availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingXs)) {
                PanelTitle(labels.upload)
                GarderelActionRow(
                    text = labels.takePhoto,
                    icon = GarderelIcon.Photo,
                    onClick = { addSheetOpen = false; pickCamera.launch(null) },
                )
                // The gallery request allows both images and videos, and its result goes through
                // uploadFrom like a file pick.
                GarderelActionRow(
                    text = labels.fromGallery,
                    icon = GarderelIcon.Catalog,
                    onClick = { addSheetOpen = false; pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                )
                GarderelActionRow(
                    text = labels.fromFiles,
                    icon = GarderelIcon.Document,
                    onClick = { addSheetOpen = false; pickFile.launch("*/*") },
                )
                // This row does not pick anything. It swaps this sheet for the link form.
                GarderelActionRow(
                    text = labels.addLink,
                    icon = GarderelIcon.Link,
                    onClick = { addSheetOpen = false; addLinkOpen = true },
                )
            }
        }
    }

    // The title and url drafts are remembered inside this if block, so they are dropped when the
    // panel closes and start empty the next time it opens.
    if (addLinkOpen) {
        // Link title and URL drafts.
        var title by remember { mutableStateOf("") }
        var url by remember { mutableStateOf("") }
        GarderelBottomPanel(
            onDismiss = { addLinkOpen = false },
            availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
                PanelTitle(labels.addLink)
                GarderelTextField(value = title, onValueChange = { title = it }, placeholder = labels.linkTitleHint)
                GarderelTextField(value = url, onValueChange = { url = it }, placeholder = labels.linkUrlHint)
                // Both fields must be non-blank. The values are sent as typed, and the panel
                // closes without waiting for the result.
                GarderelPrimaryButton(
                    text = labels.save,
                    onClick = { model.addLink(title, url); addLinkOpen = false },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = title.isNotBlank() && url.isNotBlank(),
                    size = GarderelButtonSize.Small,
                )
            }
        }
    }
}

/**
 * Draws one material as a card: an icon circle, the title, a caption line and a menu trigger. The
 * card click is disabled while busy, but the menu box has no busy check. In this screen both
 * callbacks open the same action sheet.
 */
@Composable
private fun MaterialManageRow(
    item: MaterialItem,
    busy: Boolean,
    downloadProgress: Float?,
    onOpen: () -> Unit,
    onMenu: () -> Unit,
) {
    val c = LocalGarderelColors.current
    GarderelCard(modifier = Modifier.clickable(enabled = !busy, onClick = onOpen)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(spacingS),
            horizontalArrangement = Arrangement.spacedBy(spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val accent = accentForMaterial(item.kind).pair()
            // While busy the circle gets -1f in place of any download fraction. Otherwise it gets
            // the fraction, or null when nothing is downloading.
            FileCircle(
                icon = materialIconFor(item.kind),
                tint = accent.tint, fg = accent.fg,
                progress = if (busy) -1f else downloadProgress,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, style = GarderelType.bodyStrong, color = c.text_primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The visibility label appears only for CONTACTS items. For example, with a size
                // label of "2 MB" the caption reads "2 MB · " followed by the label, a public item
                // shows only the size, and with both parts null the caption is empty.
                val vis = if (item.visibility == MaterialVisibility.CONTACTS) item.visibilityLabel else null
                Text(
                    listOfNotNull(item.sizeLabel, vis).joinToString(" · "),
                    style = GarderelType.caption, color = c.text_secondary, maxLines = 1,
                )
            }
            // Three-dot trigger — opens the action sheet.
            Box(
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(radiusFull)).clickable { onMenu() },
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so accessibility services get nothing from
                // it.
                Icon(painterResource(GarderelIcon.More.resId()), null, modifier = Modifier.size(18.dp), tint = c.text_secondary)
            }
        }
    }
}

/**
 * Reads a picked file and uploads it: the mime type (a generic binary type when the resolver
 * reports none), the display name ("file" without one), then the whole stream into memory. The
 * upload is skipped, and nothing reported, when the stream cannot be opened.
 */
private fun uploadFrom(uri: Uri, context: Context, scope: CoroutineScope, vm: MaterialsViewModel) {
    scope.launch {
        val cr = context.contentResolver
        // The resolver's type lookup runs on the launching dispatcher. Only the name query and the
        // read are moved to IO.
        val mime = cr.getType(uri) ?: "application/octet-stream"
        val name = withContext(Dispatchers.IO) {
            // A failed query, a null cursor and an empty cursor all yield null, and that falls
            // back to "file".
            runCatching {
                cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull()
        } ?: "file"
        val bytes = withContext(Dispatchers.IO) {
            // The whole content is read into one byte array, so large files are held fully in
            // memory. A failed or null stream ends the coroutine without uploading.
            runCatching { cr.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        } ?: return@launch
        // The upload is called back on the launching dispatcher once both IO steps are done.
        vm.upload(bytes, name, mime)
    }
}

/**
 * Opens an item's remote content and does nothing when the item has no url. A "video_link" item is
 * handed straight to FileOpener.openLink with no progress reporting. Any other kind is downloaded
 * in a coroutine: progress starts at 0f, fractions pass through from openRemote, and null is
 * always sent at the end because runCatching swallows failures.
 */
private fun openMaterial(
    context: Context,
    scope: CoroutineScope,
    item: MaterialItem,
    onProgress: (Float?) -> Unit,
) {
    val url = item.url ?: return
    if (item.kind == "video_link") {
        FileOpener.openLink(context, url); return
    }
    scope.launch {
        onProgress(0f)
        runCatching { FileOpener.openRemote(context, url, item.title, null) { p -> onProgress(p) } }
        onProgress(null)
    }
}

/**
 * Maps an item's kind string to an icon. "pdf" and "document" share the Document icon, and every
 * kind not listed, including any unexpected string, falls back to Attachment.
 */
fun materialIconFor(kind: String): GarderelIcon = when (kind) {
    "pdf" -> GarderelIcon.Document
    "image" -> GarderelIcon.Photo
    "video_link" -> GarderelIcon.Video
    "document" -> GarderelIcon.Document
    "spreadsheet" -> GarderelIcon.Invoice
    "presentation" -> GarderelIcon.Catalog
    else -> GarderelIcon.Attachment
}
