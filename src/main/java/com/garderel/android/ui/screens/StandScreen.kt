/*
 * Shows one participation's stand and lets managers maintain it. StandScreen starts the view model
 * for the participation and, until a stand arrives, shows a loader or an error with its own back
 * button; after that, StandContent draws a tabbed detail scaffold whose pages are AboutPane and
 * MaterialsTab. Both panes read StandUiState and call view model methods for every change, keeping
 * only drafts and open-sheet flags in local state. openMaterial hands a progress map to
 * openStandMaterial that MaterialsTab reads per row, and uploadPicked reads picked files off the
 * main thread before uploading them.
 */
package com.garderel.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
import com.garderel.android.ui.components.FileCircle
import com.garderel.android.ui.components.GarderelActionRow
import com.garderel.android.ui.components.GarderelBottomPanel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelDetailIconButton
import com.garderel.android.ui.components.GarderelDetailScaffold
import com.garderel.android.ui.components.GarderelLoaderCentered
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelSectionHeader
import com.garderel.android.ui.components.GarderelSwitchRow
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.components.PanelDetent
import com.garderel.android.ui.components.PanelTitle
import com.garderel.android.ui.components.accentForMaterial
import com.garderel.android.ui.components.pair
import com.garderel.android.ui.files.FileOpener
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.stand.Stand
import com.garderel.shared.stand.StandLabels
import com.garderel.shared.stand.StandMaterial
import com.garderel.shared.stand.StandTab
import com.garderel.shared.stand.StandUiState
import com.garderel.shared.stand.StandViewModel
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A participation's stand: the About tab (description, managers) and the Materials tab. Managers
 * edit the description and the stand's materials (add a file or link, rename, visibility, on/off
 * stand, delete); everyone opens a material through [openStandMaterial].
 */
@Composable
fun StandScreen(
    participationId: String,
    initialTab: StandTab,
    onBack: () -> Unit,
    onOpenExhibition: (String) -> Unit,
    vm: StandViewModel = viewModel(),
) {
    val state by vm.viewState.collectAsStateWithLifecycle()
    // Keyed on participationId only, so a new participation restarts the view model while a
    // changed initialTab alone does not.
    LaunchedEffect(participationId) { vm.start(participationId, initialTab) }
    val c = LocalGarderelColors.current
    Box(modifier = Modifier.fillMaxSize().background(c.background)) {
        val stand = state.stand
        // Whether a stand is present decides the whole layout; the error and the loader appear
        // only while there is none.
        if (stand != null) {
            StandContent(state, stand, vm, onBack, onOpenExhibition)
        } else {
            val error = state.error
            if (error != null) {
                // Retry goes through the view model, and the error text is shown as it comes from
                // state.
                ErrorState(error, state.labels.retry, vm::retry, Modifier.align(Alignment.Center))
            } else {
                GarderelLoaderCentered()
            }
            // Without the detail scaffold there is no back arrow, so one is overlaid in the
            // top-left corner below the status bar.
            GarderelDetailIconButton(
                GarderelIcon.ArrowBack,
                onBack,
                { 1f },
                Modifier.align(Alignment.TopStart).statusBarsPadding().padding(spacingXs),
            )
        }
    }
}

/** Tab index 0 is About and 1 is Materials, in the order of [StandTab]. */
@Composable
private fun StandContent(
    state: StandUiState,
    stand: Stand,
    vm: StandViewModel,
    onBack: () -> Unit,
    onOpenExhibition: (String) -> Unit,
) {
    val labels = state.labels
    val c = LocalGarderelColors.current
    // selectedIndex and onSelected go through StandTab's declaration order, which must match the
    // order of the two tab labels.
    GarderelDetailScaffold(
        onBack = onBack,
        compactTitle = stand.companyName,
        tabs = listOf(labels.tabAbout, labels.tabMaterials),
        selectedIndex = state.tab.ordinal,
        onSelected = { vm.setTab(StandTab.entries[it]) },
        poster = { GarderelRemoteImage(stand.coverUrl, Modifier.fillMaxSize()) },
        header = {
            Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
                GarderelRemoteImage(stand.companyLogoUrl, Modifier.size(48.dp).clip(CircleShape))
                Column(modifier = Modifier.weight(1f)) {
                    Text(stand.companyName, style = GarderelType.h3, color = c.text_primary)
                    // The exhibition name is the link to that exhibition, by its id.
                    Text(
                        stand.exhibitionName,
                        style = GarderelType.bodyStrong,
                        color = c.primary,
                        modifier = Modifier.clickable { onOpenExhibition(stand.exhibitionId) },
                    )
                    // Dates and city are joined with a middle dot, skipping either when null.
                    Text(
                        listOfNotNull(stand.exhibitionDates, stand.exhibitionCity).joinToString(" · "),
                        style = GarderelType.caption,
                        color = c.text_secondary,
                    )
                }
            }
        },
        page = { page ->
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(spacingM),
                verticalArrangement = Arrangement.spacedBy(spacingS),
            ) {
                // The error bar is placed above either page and is given a dismiss action built on
                // vm.
                state.operationError?.let { OperationErrorBar(it, labels.cancel, StandDismissErrorAction(vm)) }
                // Page 0 is About; any other index shows Materials.
                if (page == 0) AboutPane(state, stand, vm) else MaterialsTab(state, stand, vm)
            }
        },
    )
}

@Composable
private fun AboutPane(state: StandUiState, stand: Stand, vm: StandViewModel) {
    val labels = state.labels
    val c = LocalGarderelColors.current
    // The draft exists only while editing; it starts from the saved description.
    var draft by remember { mutableStateOf<String?>(null) }
    GarderelCard(padding = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(labels.descriptionTitle, style = GarderelType.headline, color = c.text_primary, modifier = Modifier.weight(1f))
            // The edit button shows only to managers and only while not editing; it seeds the
            // draft with the saved text, or with an empty string when there is none.
            if (stand.canManage && draft == null) {
                GarderelDetailIconButton(GarderelIcon.Edit, { draft = stand.standDescription.orEmpty() }, { 0f })
            }
        }
        val editing = draft
        // Reading draft into a local val lets the save lambda capture the text as it stood at this
        // composition.
        if (editing != null) {
            GarderelTextField(value = editing, onValueChange = { draft = it }, placeholder = labels.descriptionTitle, singleLine = false)
            Row(horizontalArrangement = Arrangement.spacedBy(spacingS), modifier = Modifier.padding(top = spacingS)) {
                // Cancel drops the draft without calling the view model.
                GarderelOutlinedButton(text = labels.cancel, onClick = { draft = null }, size = GarderelButtonSize.Small)
                // Save sends the trimmed text and leaves edit mode at once, without waiting for
                // the view model; the button's loading flag follows state.uploading.
                GarderelPrimaryButton(
                    text = labels.save,
                    onClick = { vm.saveDescription(editing.trim()); draft = null },
                    loading = state.uploading,
                    size = GarderelButtonSize.Small,
                )
            }
        } else {
            // A null description shows the empty placeholder in the secondary color.
            Text(
                stand.standDescription ?: labels.descriptionEmpty,
                style = GarderelType.body,
                color = if (stand.standDescription == null) c.text_secondary else c.text_primary,
            )
        }
    }
    // The managers section, header included, is left out when the list is empty, and a manager's
    // position line is dropped when null.
    if (stand.managers.isNotEmpty()) {
        GarderelSectionHeader(labels.managersTitle)
        stand.managers.forEach { m ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
                GarderelRemoteImage(m.avatarUrl, Modifier.size(36.dp).clip(CircleShape))
                Column {
                    Text(m.displayName, style = GarderelType.bodyStrong, color = c.text_primary)
                    m.position?.let { Text(it, style = GarderelType.caption, color = c.text_secondary) }
                }
            }
        }
    }
}

/**
 * Visitors see the showcase; managers see the stand-only and catalog sections and the hidden
 * materials, with the add button and the per-material action sheet.
 */
@Composable
private fun MaterialsTab(state: StandUiState, stand: Stand, vm: StandViewModel) {
    val labels = state.labels
    val c = LocalGarderelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Download progress by material id. openMaterial hands the map to openStandMaterial and each
    // row reads its own entry as progress; being snapshot state, changes to it recompose the rows.
    val downloads = remember { mutableStateMapOf<String, Float>() }
    // At most one material has the action sheet and one the rename sheet; null closes each.
    var actionItem by remember { mutableStateOf<StandMaterial?>(null) }
    var renameItem by remember { mutableStateOf<StandMaterial?>(null) }
    var addSheetOpen by remember { mutableStateOf(false) }
    var addLinkOpen by remember { mutableStateOf(false) }

    // A cancelled picker gives null, which is ignored; the gallery and the file picker share this
    // handler.
    val onPicked: (Uri?) -> Unit = { uri -> uri?.let { uploadPicked(it, context, scope, vm) } }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), onPicked)
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), onPicked)
    // The camera returns a preview bitmap rather than a file, so it is compressed to JPEG at
    // quality 92 and uploaded with a fixed name and type.
    val pickCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        bmp?.let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.JPEG, 92, out)
            vm.uploadMaterial(out.toByteArray(), "photo.jpg", "image/jpeg")
        }
    }
    val open: (StandMaterial) -> Unit = { m -> openMaterial(context, scope, downloads, m) }
    // Managers tap into the action sheet and everyone else opens the material directly; busy marks
    // the material the view model is working on.
    val row: @Composable (StandMaterial) -> Unit = { m ->
        StandMaterialRow(
            m, labels,
            busy = state.busyMaterialId == m.id,
            progress = downloads[m.id],
            onClick = { if (stand.canManage) actionItem = m else open(m) },
        )
    }

    if (stand.canManage) {
        // Disabled while an upload runs, with its label switched to the uploading text.
        GarderelOutlinedButton(
            text = if (state.uploading) labels.uploading else labels.add,
            onClick = { addSheetOpen = true },
            enabled = !state.uploading,
            icon = GarderelIcon.Add,
            size = GarderelButtonSize.Small,
        )
    }
    when {
        // An empty stand shows the empty state to visitors and managers alike, before any section.
        stand.isEmpty -> EmptyState(title = labels.materialsEmpty, icon = GarderelIcon.Catalog)
        // Visitors only ever see the showcase list.
        !stand.canManage -> stand.showcase.forEach { row(it) }
        else -> {
            // Each section header appears only when its list has entries, and the hidden section
            // also explains itself with a hint.
            if (stand.standOnly.isNotEmpty()) GarderelSectionHeader(labels.sectionStandOnly)
            stand.standOnly.forEach { row(it) }
            if (stand.fromCatalog.isNotEmpty()) GarderelSectionHeader(labels.sectionCatalog)
            stand.fromCatalog.forEach { row(it) }
            if (stand.hidden.isNotEmpty()) {
                GarderelSectionHeader(labels.sectionHidden)
                Text(labels.hiddenHint, style = GarderelType.caption, color = c.text_secondary)
            }
            stand.hidden.forEach { row(it) }
        }
    }

    // Every action closes the sheet in the same click. Rename opens the rename sheet as this one
    // closes, so only one panel is up at a time.
    actionItem?.let { m ->
        GarderelBottomPanel(onDismiss = { actionItem = null }, availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded)) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingXs)) {
                PanelTitle(m.title)
                GarderelActionRow(text = labels.open, icon = GarderelIcon.Eye, onClick = { actionItem = null; open(m) })
                // The switch sends the new value and closes the sheet; its hint depends on whether
                // the material is on the stand now.
                GarderelSwitchRow(
                    title = labels.onStand,
                    checked = m.onStand,
                    onCheckedChange = { vm.setOnStand(m.id, it); actionItem = null },
                    hint = if (m.onStand) labels.hideAction else labels.showAction,
                )
                // Visibility flips to the opposite of isPrivate, and the label and icon name the
                // change rather than the current state.
                GarderelActionRow(
                    text = if (m.isPrivate) labels.makePublic else labels.makePrivate,
                    icon = if (m.isPrivate) GarderelIcon.Eye else GarderelIcon.Lock,
                    onClick = { vm.setPrivate(m.id, !m.isPrivate); actionItem = null },
                )
                Text(labels.visibilityHint, style = GarderelType.caption, color = c.text_secondary)
                GarderelActionRow(text = labels.rename, icon = GarderelIcon.Edit, onClick = { renameItem = m; actionItem = null })
                // Delete runs on a single tap, with no confirmation step in this sheet.
                GarderelActionRow(
                    text = labels.deleteAction,
                    icon = GarderelIcon.Delete,
                    onClick = { vm.deleteMaterial(m.id); actionItem = null },
                    destructive = true,
                )
            }
        }
    }

    // The draft is remembered by material id, so renaming a different material starts from that
    // material's own title.
    renameItem?.let { m ->
        var draft by remember(m.id) { mutableStateOf(m.title) }
        GarderelBottomPanel(onDismiss = { renameItem = null }, availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded)) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
                PanelTitle(labels.rename)
                GarderelTextField(value = draft, onValueChange = { draft = it }, placeholder = labels.linkTitleHint)
                // Save is disabled for a blank title, and the text is sent as typed, without
                // trimming.
                GarderelPrimaryButton(
                    text = labels.save,
                    onClick = { vm.renameMaterial(m.id, draft); renameItem = null },
                    enabled = draft.isNotBlank(),
                    size = GarderelButtonSize.Small,
                )
            }
        }
    }

    if (addSheetOpen) {
        // Each choice closes this sheet before launching its picker or the link sheet.
        GarderelBottomPanel(onDismiss = { addSheetOpen = false }, availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded)) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingXs)) {
                PanelTitle(labels.upload)
                // TakePicturePreview takes no input, hence the null.
                GarderelActionRow(text = labels.takePhoto, icon = GarderelIcon.Photo, onClick = { addSheetOpen = false; pickCamera.launch(null) })
                // The gallery picker is limited to images and videos.
                GarderelActionRow(
                    text = labels.fromGallery,
                    icon = GarderelIcon.Catalog,
                    onClick = { addSheetOpen = false; pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                )
                // The file picker accepts any MIME type.
                GarderelActionRow(text = labels.fromFiles, icon = GarderelIcon.Document, onClick = { addSheetOpen = false; pickFile.launch("*/*") })
                GarderelActionRow(text = labels.addLink, icon = GarderelIcon.Link, onClick = { addSheetOpen = false; addLinkOpen = true })
            }
        }
    }

    if (addLinkOpen) {
        // These fields are remembered only while the link sheet is composed, so each opening
        // starts with both empty.
        var title by remember { mutableStateOf("") }
        var url by remember { mutableStateOf("") }
        GarderelBottomPanel(onDismiss = { addLinkOpen = false }, availableDetents = listOf(PanelDetent.Half, PanelDetent.Expanded)) {
            Column(verticalArrangement = Arrangement.spacedBy(spacingS)) {
                PanelTitle(labels.addLink)
                GarderelTextField(value = title, onValueChange = { title = it }, placeholder = labels.linkTitleHint)
                GarderelTextField(value = url, onValueChange = { url = it }, placeholder = labels.linkUrlHint)
                // Both fields must be non-blank, and the view model gets them as typed.
                GarderelPrimaryButton(
                    text = labels.save,
                    onClick = { vm.addLink(title, url); addLinkOpen = false },
                    enabled = title.isNotBlank() && url.isNotBlank(),
                    size = GarderelButtonSize.Small,
                )
            }
        }
    }
}

@Composable
private fun StandMaterialRow(
    m: StandMaterial,
    labels: StandLabels,
    busy: Boolean,
    progress: Float?,
    onClick: () -> Unit,
) {
    val c = LocalGarderelColors.current
    // A locked material has no url: it opens only after contacts are exchanged.
    val locked = m.locked || m.url == null
    // A busy row ignores taps until the view model is done with that material.
    GarderelCard(modifier = Modifier.clickable(enabled = !busy, onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(spacingS),
            horizontalArrangement = Arrangement.spacedBy(spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circle's colors come from the material kind.
            val accent = accentForMaterial(m.kind).pair()
            // A locked material shows the lock icon instead of its kind's icon, and busy overrides
            // any download progress with -1f.
            FileCircle(
                icon = if (locked) GarderelIcon.Lock else materialIconFor(m.kind),
                tint = accent.tint, fg = accent.fg,
                progress = if (busy) -1f else progress,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(m.title, style = GarderelType.bodyStrong, color = c.text_primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The parts are the size, the private note and the locked hint, each left out when
                // it does not apply. A private, unlocked file reads as its size, a dot, then the
                // private note; with no parts the line is not drawn.
                val meta = listOfNotNull(m.sizeLabel, labels.privateNote.takeIf { m.isPrivate }, labels.lockedHint.takeIf { locked })
                if (meta.isNotEmpty()) Text(meta.joinToString(" · "), style = GarderelType.caption, color = c.text_secondary, maxLines = 1)
            }
            // The trailing icon is drawn on every row, for managers and visitors alike.
            Icon(painterResource(GarderelIcon.More.resId()), null, modifier = Modifier.size(18.dp), tint = c.text_secondary)
        }
    }
}

/** Links go to the browser; files download with progress into the viewer or another app. */
private fun openMaterial(context: Context, scope: CoroutineScope, downloads: SnapshotStateMap<String, Float>, m: StandMaterial) {
    // Without a url nothing happens, which covers a material locked by having no url.
    val url = m.url ?: return
    // A video link opens as a link, with no download and no progress entry.
    if (m.kind == "video_link") {
        FileOpener.openLink(context, url); return
    }
    // Any other material goes to openStandMaterial in the screen's scope, along with the progress
    // map.
    scope.launch { openStandMaterial(downloads, m, context, url) }
}

/** Reads a picked file (name, type, bytes) off the main thread and uploads it to the stand. */
private fun uploadPicked(uri: Uri, context: Context, scope: CoroutineScope, vm: StandViewModel) {
    scope.launch {
        val cr = context.contentResolver
        // The type comes from the resolver, falling back to a generic binary type.
        val mime = cr.getType(uri) ?: "application/octet-stream"
        // Name and bytes are read on the IO dispatcher inside runCatching, which catches any
        // Throwable, including OutOfMemoryError for a file too large to hold in memory. A missing
        // name becomes "file".
        val picked = withContext(Dispatchers.IO) {
            runCatching { (uploadDisplayName(cr, uri) ?: "file") to readUploadBytes(cr, uri) }
        }
        val bytes = picked.getOrNull()?.second
        // bytes is null when reading threw or when readUploadBytes itself returned null; only the
        // out-of-memory case is reported as too large.
        if (bytes == null) {
            vm.reportUploadError(tooLarge = picked.exceptionOrNull() is OutOfMemoryError)
        } else {
            // getOrThrow cannot throw here, because a non-null bytes value means the read
            // succeeded.
            vm.uploadMaterial(bytes, picked.getOrThrow().first, mime)
        }
    }
}
