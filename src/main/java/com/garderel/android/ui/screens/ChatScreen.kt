package com.garderel.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.FileCircle
import com.garderel.android.ui.components.GarderelIconButton
import com.garderel.android.ui.components.GarderelIconButtonStyle
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelProgressBar
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.chat.ChatLabels
import com.garderel.shared.chat.ChatMessageItem
import com.garderel.shared.chat.ChatMessageKind
import com.garderel.shared.chat.ChatViewModel
import com.garderel.shared.chat.PendingChatMessage
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: the history (newest at the bottom, older pages loaded on scrolling up), the
 * messages being sent, the composer with an attachment, and the mute switch. The screen reports
 * its visibility to the view model, which drives presence and read marks.
 */
@Composable
fun ChatScreen(
    threadId: String,
    title: String,
    subtitle: String?,
    logoUrl: String?,
    isSupport: Boolean,
    onBack: () -> Unit,
    vm: ChatViewModel = viewModel(),
) {
    LaunchedEffect(threadId) { vm.open(threadId, title, subtitle, logoUrl, isSupport) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, vm) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.setVisible(true)
            if (event == Lifecycle.Event.ON_PAUSE) vm.setVisible(false)
        }
        lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer, vm)
    }
    val state by vm.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Downloads run in the screen's scope, so clearing the request does not cancel them.
    val downloads = remember { mutableStateMapOf<String, Float>() }
    LaunchedEffect(state.pendingOpen) {
        val open = state.pendingOpen ?: return@LaunchedEffect
        scope.launch { openRemoteFile(downloads, open, context) }
        vm.consumeOpen()
    }
    BackHandler(onBack = onBack)
    val peer = state.peer
    GarderelScaffold(
        title = peer?.title ?: title,
        onBack = onBack,
        topBar = { ChatTitle(peer?.title ?: title, peer?.subtitle ?: subtitle, peer?.logoUrl ?: logoUrl, isSupport, if (state.isMuted) labels.notificationsMuted else null) },
        actions = {
            if (!isSupport) {
                GarderelIconButton(
                    icon = if (state.isMuted) GarderelIcon.NotificationOff else GarderelIcon.Notification,
                    onClick = ToggleMutedReference(vm),
                    style = GarderelIconButtonStyle.Plain,
                    enabled = !state.muting,
                    contentDescription = if (state.isMuted) labels.unmuteNotifications else labels.muteNotifications,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            state.muteError?.let { OperationErrorBar(it, labels.dismiss, DismissMuteErrorReference(vm), Modifier.padding(horizontal = spacingM)) }
            downloads.values.firstOrNull()?.let { GarderelProgressBar(it, Modifier.padding(horizontal = spacingM), height = 3.dp) }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val error = state.error
                when {
                    state.isLoading -> GarderelLoader(Modifier.align(Alignment.Center))
                    error != null -> ErrorState(error, modifier = Modifier.align(Alignment.Center))
                    state.messages.isEmpty() && state.pending.isEmpty() -> Text(
                        labels.emptyThread,
                        Modifier.align(Alignment.Center).padding(spacingM),
                        color = LocalGarderelColors.current.text_secondary,
                        style = GarderelType.body,
                    )
                    else -> MessageList(state.pending, state.messages, state.loadingMore, labels, vm)
                }
            }
            state.attachmentError?.let { OperationErrorBar(it, labels.dismiss, DismissAttachmentErrorReference(vm), Modifier.padding(horizontal = spacingM)) }
            Composer(labels, state.attachment?.fileName, state.attachment?.sizeLabel, state.uploadProgress, state.canSend, vm)
        }
    }
}

/** The bar's title: the company logo (or the support shield), its name and the person under it. */
@Composable
private fun ChatTitle(title: String, subtitle: String?, logoUrl: String?, isSupport: Boolean, mutedBadge: String?) {
    val colors = LocalGarderelColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(colors.blue_light), contentAlignment = Alignment.Center) {
            if (isSupport) {
                Icon(painterResource(GarderelIcon.ShieldCheck.resId()), null, Modifier.size(20.dp), tint = colors.primary)
            } else {
                GarderelRemoteImage(logoUrl, Modifier.fillMaxSize())
            }
        }
        Column {
            Text(title, style = GarderelType.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            listOfNotNull(subtitle?.takeIf { it.isNotBlank() }, mutedBadge).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), style = GarderelType.caption, color = colors.text_secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Newest first in a reversed list, so the newest row sits at the bottom; nearing the top loads an older page. */
@Composable
private fun MessageList(
    pending: List<PendingChatMessage>,
    messages: List<ChatMessageItem>,
    loadingMore: Boolean,
    labels: ChatLabels,
    vm: ChatViewModel,
) {
    val rows = remember(pending, messages) { pending.asReversed().map { ChatRow.Pending(it) } + messages.map { ChatRow.Message(it) } }
    val itemContent = remember(rows, labels, vm) { MessageListItemContent(rows, labels, RetryReference(vm), OpenAttachmentReference(vm)) }
    val listState = rememberLazyListState()
    val loadMore = remember(vm) { LoadMoreReference(vm) }
    LaunchedEffect(listState, rows.size) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { last -> if (last >= rows.size - LOAD_MORE_AHEAD) loadMore() }
    }
    // A new row of one's own scrolls the list back to it.
    LaunchedEffect(rows.firstOrNull()?.key) { if (rows.firstOrNull()?.mine == true) listState.animateScrollToItem(0) }
    LazyColumn(
        Modifier.fillMaxSize(),
        state = listState,
        reverseLayout = true,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        items(rows.size, key = { rows[it].key }) { index -> itemContent(this, index) }
        if (loadingMore) item { Box(Modifier.fillMaxWidth().padding(spacingS), contentAlignment = Alignment.Center) { GarderelLoader() } }
    }
}

/** The attachment chip with the upload progress, then the attach menu, the text and send. */
@Composable
private fun Composer(
    labels: ChatLabels,
    attachmentName: String?,
    attachmentSize: String?,
    uploadProgress: Float?,
    canSend: Boolean,
    vm: ChatViewModel,
) {
    val colors = LocalGarderelColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by rememberSaveable { mutableStateOf("") }
    var menuOpen by remember { mutableStateOf(false) }
    val setAttachment = remember(vm) { SetAttachmentReference(vm) }
    val pick: (Uri?, Boolean) -> Unit = { uri, image ->
        if (uri != null) scope.launch {
            val picked = withContext(Dispatchers.IO) { readAttachment(context, uri) }
            if (picked == null) vm.reportUploadError(tooLarge = false)
            else setAttachment(picked.first, picked.second, picked.third.size.toLong(), image || picked.second.startsWith("image/"), picked.third)
        }
    }
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { pick(it, true) }
    val file = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { pick(it, false) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        if (bitmap != null) scope.launch {
            val bytes = withContext(Dispatchers.Default) {
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            }
            setAttachment("photo.jpg", "image/jpeg", bytes.size.toLong(), true, bytes)
        }
    }
    Column(Modifier.fillMaxWidth().background(colors.surface).padding(horizontal = spacingM, vertical = spacingS)) {
        if (attachmentName != null || uploadProgress != null) {
            Row(Modifier.fillMaxWidth().padding(bottom = spacingXs), horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
                FileCircle(GarderelIcon.Attachment, colors.blue_light, colors.primary, uploadProgress)
                Column(Modifier.weight(1f)) {
                    attachmentName?.let { Text(it, style = GarderelType.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    attachmentSize?.let { Text(it, style = GarderelType.caption, color = colors.text_secondary) }
                    uploadProgress?.let { GarderelProgressBar(it, Modifier.padding(top = spacingXs), height = 4.dp) }
                }
                if (attachmentName != null) {
                    GarderelIconButton(GarderelIcon.Close, ClearAttachmentReference(vm), style = GarderelIconButtonStyle.Plain, contentDescription = labels.dismiss)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacingXs), verticalAlignment = Alignment.CenterVertically) {
            Box {
                GarderelIconButton(GarderelIcon.Attachment, { menuOpen = true }, style = GarderelIconButtonStyle.Plain)
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text(labels.attachCamera) }, onClick = { menuOpen = false; camera.launch(null) })
                    DropdownMenuItem(text = { Text(labels.attachGallery) }, onClick = { menuOpen = false; gallery.launch("image/*") })
                    DropdownMenuItem(text = { Text(labels.attachFile) }, onClick = { menuOpen = false; file.launch("*/*") })
                }
            }
            GarderelTextField(text, { text = it }, Modifier.weight(1f), placeholder = labels.inputHint, singleLine = false)
            GarderelIconButton(
                GarderelIcon.Send,
                { SendReference(vm)(text); text = "" },
                style = GarderelIconButtonStyle.Filled,
                enabled = canSend,
            )
        }
    }
}

/** A message of the history: a day divider or a system line, else a bubble with its attachments. */
@Composable
internal fun MessageRow(item: ChatMessageItem, onOpenAttachment: (String?, String, String, Boolean) -> Unit) {
    val colors = LocalGarderelColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = spacingM)) {
        item.daySeparatorLabel?.let {
            Text(it, Modifier.align(Alignment.CenterHorizontally).padding(vertical = spacingS), style = GarderelType.captionStrong, color = colors.text_secondary)
        }
        if (item.kind == ChatMessageKind.System) {
            Text(item.systemText.orEmpty(), Modifier.align(Alignment.CenterHorizontally).padding(vertical = spacingXs), style = GarderelType.caption, color = colors.text_secondary)
            return@Column
        }
        Row(
            Modifier.fillMaxWidth().padding(top = if (item.isFirstInSeries) spacingXs else 0.dp),
            horizontalArrangement = if (item.mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Bottom,
        ) {
            if (!item.mine) {
                // The avatar marks the last message of a run; the others keep its room.
                if (item.isLastInSeries) GarderelRemoteImage(item.authorAvatarUrl ?: item.authorCompanyLogoUrl, Modifier.size(28.dp).clip(CircleShape))
                else Spacer(Modifier.size(28.dp))
                Spacer(Modifier.size(spacingXs))
            }
            Bubble(item.mine) {
                if (!item.mine && item.isFirstInSeries) {
                    listOfNotNull(item.authorName, item.authorCompanyName).takeIf { it.isNotEmpty() }?.let {
                        Text(it.joinToString(" · "), style = GarderelType.captionStrong, color = colors.primary)
                    }
                }
                item.attachments.forEach { file ->
                    Row(
                        Modifier.clip(RoundedCornerShape(radiusL)).clickable { onOpenAttachment(file.url, file.title, file.ext, file.isImage) }.padding(vertical = spacingXs),
                        horizontalArrangement = Arrangement.spacedBy(spacingS),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FileCircle(if (file.isImage) GarderelIcon.Photo else GarderelIcon.Document, colors.blue_light, colors.primary)
                        Column {
                            Text(file.title, style = GarderelType.bodyStrong, color = if (item.mine) colors.white else colors.text_primary)
                            listOfNotNull(file.ext.takeIf { it.isNotBlank() }, file.sizeLabel).takeIf { it.isNotEmpty() }?.let {
                                Text(it.joinToString(" · "), style = GarderelType.caption, color = if (item.mine) colors.white else colors.text_secondary)
                            }
                        }
                    }
                }
                if (item.body.isNotBlank()) Text(item.body, style = GarderelType.body, color = if (item.mine) colors.white else colors.text_primary)
                Text(item.timeLabel, Modifier.align(Alignment.End), style = GarderelType.caption, color = if (item.mine) colors.white else colors.text_secondary)
            }
        }
    }
}

/** A message of one's own still being sent; a failed one says so and sends again when tapped. */
@Composable
internal fun PendingBubbleRow(item: PendingChatMessage, labels: ChatLabels, onRetry: () -> Unit) {
    val colors = LocalGarderelColors.current
    Column(Modifier.fillMaxWidth().padding(horizontal = spacingM).clickable(enabled = item.failed, onClick = onRetry), horizontalAlignment = Alignment.End) {
        Bubble(mine = true, faded = !item.failed) {
            item.attachmentName?.let {
                Row(horizontalArrangement = Arrangement.spacedBy(spacingXs), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource((if (item.isImageAttachment) GarderelIcon.Photo else GarderelIcon.Attachment).resId()), null, Modifier.size(16.dp), tint = colors.white)
                    Text(it, style = GarderelType.bodyStrong, color = colors.white)
                }
            }
            if (item.body.isNotBlank()) Text(item.body, style = GarderelType.body, color = colors.white)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(spacingXs), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource((if (item.failed) GarderelIcon.Warning else GarderelIcon.Clock).resId()), null, Modifier.size(12.dp), tint = if (item.failed) colors.error else colors.text_secondary)
            if (item.failed) Text(labels.sendFailed, style = GarderelType.caption, color = colors.error)
        }
    }
}

@Composable
private fun Bubble(mine: Boolean, faded: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalGarderelColors.current
    val fill = if (mine) colors.primary else colors.surface
    Column(
        Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(radiusL)).background(if (faded) fill.copy(alpha = 0.7f) else fill).padding(horizontal = spacingS, vertical = spacingXs),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) { content() }
}

/** The picked file's name, type and bytes, or null when it can't be read. */
private fun readAttachment(context: Context, uri: Uri): Triple<String, String, ByteArray>? = runCatching {
    val resolver = context.contentResolver
    val bytes = readUploadBytes(resolver, uri) ?: return null
    Triple(uploadDisplayName(resolver, uri) ?: "file", resolver.getType(uri) ?: "application/octet-stream", bytes)
}.getOrNull()

/** How many rows before the oldest one shown the next older page is asked for. */
private const val LOAD_MORE_AHEAD = 5
