/*
 * Renders a list of exhibition participations, each with a thumbnail, a place and date line, an
 * access status chip and an optional block of assigned managers, plus a bottom panel for choosing
 * those managers. AccessScreen collects the view model's state and passes it to the stateless
 * AccessContent, along with one bound method reference for each user action. AccessContent
 * branches on the loading, failed or ready content and draws the picker panel on top whenever the
 * state carries one. Tapping a card's add or edit chip calls openManagersPicker with that item's
 * id. Row taps, save and cancel in the panel go back through toggleManager, saveManagers and
 * closePicker, and every visible change arrives as a new AccessUiState.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelBottomPanel
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelCardSkeleton
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.EmptyState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.android.ui.theme.radiusFull
import com.garderel.shared.access.AccessLabels
import com.garderel.shared.access.AccessUiState
import com.garderel.shared.access.AccessViewModel
import com.garderel.shared.access.ManagersPickerState
import com.garderel.shared.core.Content
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.org.AccessStatus
import com.garderel.shared.org.ParticipationItem

/**
 * The view model comes from viewModel() by default, so it is scoped to the current
 * ViewModelStoreOwner and survives recomposition. collectAsStateWithLifecycle only collects
 * viewState while the lifecycle is at least STARTED.
 */
@Composable
fun AccessScreen(
    onBack: () -> Unit,
    vm: AccessViewModel = viewModel(),
) {
    val state by vm.viewState.collectAsStateWithLifecycle()
    // AccessContent receives only state and callbacks, never the view model itself. Each action
    // maps one to one onto a view model method, and hintFor maps onto managersHint, which turns a
    // manager limit into display text.
    AccessContent(
        state = state,
        onBack = onBack,
        hintFor = vm::managersHint,
        onRetry = vm::load,
        onOpenPicker = vm::openManagersPicker,
        onToggleManager = vm::toggleManager,
        onSaveManagers = vm::saveManagers,
        onClosePicker = vm::closePicker,
        onDismissError = vm::dismissError,
    )
}

/**
 * Everything sits inside one Box, so the picker panel, emitted after the main content, is laid out
 * over the list, the empty state or the error state.
 */
@Composable
private fun AccessContent(
    state: AccessUiState,
    onBack: () -> Unit,
    hintFor: (Int) -> String,
    onRetry: () -> Unit,
    onOpenPicker: (String) -> Unit,
    onToggleManager: (String) -> Unit,
    onSaveManagers: () -> Unit,
    onClosePicker: () -> Unit,
    onDismissError: () -> Unit,
) {
    // Every visible string comes from state.labels rather than Android resources, so the text
    // changes whenever the view model emits new labels.
    val labels = state.labels
    GarderelScaffold(title = labels.title, onBack = onBack) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Loading shows two placeholder cards. Failed shows the error text with a retry button
            // that calls load. Ready shows either the empty state or the list.
            when (val content = state.content) {
                is Content.Loading -> Column(
                    Modifier.fillMaxSize().padding(spacingM),
                    verticalArrangement = Arrangement.spacedBy(spacingM),
                ) { repeat(2) { GarderelCardSkeleton() } }

                is Content.Failed -> ErrorState(
                    message = content.error,
                    retryLabel = labels.retry,
                    onRetry = onRetry,
                    modifier = Modifier.align(Alignment.Center),
                )

                is Content.Ready -> if (state.items.isEmpty()) {
                    // The empty check uses state.items, not the Content value. The operation error
                    // bar is built only inside the non-empty list branch, so it is not drawn while
                    // the list is empty.
                    EmptyState(
                        title = labels.empty,
                        subtitle = labels.subtitle,
                        icon = GarderelIcon.Key,
                        accent = GarderelAccent.Amber,
                        modifier = Modifier.align(Alignment.Center),
                    )
                } else {
                    // The item-building lambda is cached with remember and keyed on state, labels,
                    // hintFor, onOpenPicker and onDismissError. Because the whole state is a key,
                    // any newly emitted state instance rebuilds it. The other keys matter when
                    // only a callback's identity changes.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(spacingM),
                        verticalArrangement = Arrangement.spacedBy(spacingM),
                        content = remember<LazyListScope.() -> Unit>(
                            state,
                            labels,
                            hintFor,
                            onOpenPicker,
                            onDismissError,
                        ) {
                            {
                                // The error bar is always the first item, under the fixed key
                                // "operation-error". LazyColumn requires keys to be unique, so no
                                // participation id may equal that string.
                                state.operationError?.let { message ->
                                    item(key = "operation-error") {
                                        OperationErrorBar(
                                            message = message,
                                            dismissLabel = labels.dismiss,
                                            onDismiss = onDismissError,
                                        )
                                    }
                                }
                                // Cards are keyed by item id, so scroll position and item state
                                // follow a participation when the list is reordered. Duplicate ids
                                // would make LazyColumn throw. The hint is computed separately for
                                // each card from that item's own managerLimit.
                                items(state.items, key = { it.id }) { item ->
                                    ParticipationCard(
                                        item = item,
                                        labels = labels,
                                        managersHint = hintFor(item.managerLimit),
                                        canEdit = state.canEditManagers,
                                        onOpenPicker = onOpenPicker,
                                    )
                                }
                            }
                        },
                    )
                }
            }

            // The panel is shown whenever state.picker is non-null, whichever content branch is
            // active. Dismissing it is left entirely to the view model clearing picker.
            state.picker?.let { picker ->
                ManagersPickerPanel(
                    picker = picker,
                    labels = labels,
                    hint = hintFor(picker.limit),
                    onToggleManager = onToggleManager,
                    onSaveManagers = onSaveManagers,
                    onClosePicker = onClosePicker,
                )
            }
        }
    }
}

/**
 * The card has a top row with the thumbnail, name, meta line and status chip, then a divider and
 * the managers block, which appear only under the condition below.
 */
@Composable
internal fun ParticipationCard(
    item: ParticipationItem,
    labels: AccessLabels,
    managersHint: String,
    canEdit: Boolean,
    onOpenPicker: (String) -> Unit,
) {
    val c = LocalGarderelColors.current
    GarderelCard {
        Column(
            Modifier.padding(spacingM),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(spacingS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The thumbnail has a fixed width. The text column takes the rest of the row
                // through weight(1f), so a long exhibition name is cut to one line instead of
                // pushing the thumbnail off.
                PosterThumb(name = item.exhibitionName, coverUrl = item.coverUrl)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        item.exhibitionName,
                        style = GarderelType.titleSmall,
                        color = c.text_primary,
                        maxLines = 1,
                    )
                    // listOfNotNull drops missing parts before joining with a middle dot. For
                    // example, city "A" with a null dateRange gives "A", and both present give "A
                    // · B". When both are null the result is empty and no line is drawn.
                    val meta = listOfNotNull(item.city, item.dateRange).joinToString(" \u00b7 ")
                    if (meta.isNotBlank()) {
                        Text(meta, style = GarderelType.bodySmall, color = c.text_secondary, maxLines = 1)
                    }
                    Box(Modifier.padding(top = spacingXxs)) {
                        // Only GRANTED gets the green check chip. Every other AccessStatus value
                        // falls through to the amber "requested" chip with a clock icon.
                        when (item.accessStatus) {
                            AccessStatus.GRANTED -> StatusChip(
                                text = labels.statusGranted,
                                icon = GarderelIcon.CheckCircle,
                                bg = c.green_light,
                                fg = c.secondary_dark,
                            )
                            else -> StatusChip(
                                text = labels.statusRequested,
                                icon = GarderelIcon.Clock,
                                bg = c.yellow_light,
                                fg = c.warning,
                            )
                        }
                    }
                }
            }
            // The managers section needs the item to allow manager management. It also needs
            // either screen-wide edit rights (canEdit) or at least one existing manager to list. A
            // read-only viewer of an item with no managers therefore sees no empty section.
            if (item.canManageManagers && (canEdit || item.managers.isNotEmpty())) {
                HorizontalDivider(
                    Modifier.padding(vertical = spacingS),
                    color = c.border,
                )
                ManagersBlock(
                    item = item,
                    labels = labels,
                    hint = managersHint,
                    canEdit = canEdit,
                    onOpenPicker = onOpenPicker,
                )
            }
        }
    }
}

/**
 * Shows the managers title, the hint text, and a wrapping row of manager chips, with an add or
 * edit chip appended last when editing is allowed.
 */
@Composable
private fun ManagersBlock(
    item: ParticipationItem,
    labels: AccessLabels,
    hint: String,
    canEdit: Boolean,
    onOpenPicker: (String) -> Unit,
) {
    val c = LocalGarderelColors.current
    Column(verticalArrangement = Arrangement.spacedBy(spacingXs)) {
        Text(labels.managersTitle, style = GarderelType.bodyStrong, color = c.text_primary)
        Text(hint, style = GarderelType.caption, color = c.text_secondary)
        GarderelFlowRow(
            modifier = Modifier.padding(top = spacingXxs),
            horizontalSpacing = spacingXs,
            verticalSpacing = spacingXs,
        ) {
            // Manager chips appear in the order of item.managers and wrap onto new lines through
            // GarderelFlowRow. Each chip shows a 24dp avatar and the display name in the primary
            // color.
            item.managers.forEach { manager ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(radiusFull))
                        .background(c.blue_light)
                        .padding(start = 3.dp, top = 3.dp, end = spacingS, bottom = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(spacingXxs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ManagerAvatar(url = manager.avatarUrl, sizeDp = 24)
                    Text(
                        manager.displayName,
                        style = MaterialTheme.typography.labelMedium,
                        color = c.primary,
                        maxLines = 1,
                    )
                }
            }
            // The edit chip is always the last child of the flow row. It sends this card's item id
            // to onOpenPicker, which the screen wires to openManagersPicker.
            if (canEdit) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(radiusFull))
                        .background(c.background)
                        .clickable { onOpenPicker(item.id) }
                        .padding(horizontal = spacingS, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(spacingXxs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon switches from Add to Edit once at least one manager exists. The
                    // label, and the content description reused from it, stay labels.addManager in
                    // both cases.
                    Icon(
                        painter = painterResource(
                            (if (item.managers.isEmpty()) GarderelIcon.Add else GarderelIcon.Edit).resId(),
                        ),
                        contentDescription = labels.addManager,
                        tint = c.text_secondary,
                        modifier = Modifier.size(14.dp),
                    )
                    Text(
                        labels.addManager,
                        style = MaterialTheme.typography.labelMedium,
                        color = c.text_secondary,
                    )
                }
            }
        }
    }
}

/**
 * Draws a circular avatar of the given size. It loads the remote image with Coil when url is
 * non-null and otherwise shows a profile icon on the surface color.
 */
@Composable
internal fun ManagerAvatar(url: String?, sizeDp: Int) {
    val c = LocalGarderelColors.current
    Box(
        modifier = Modifier
            .size(sizeDp.dp)
            .clip(CircleShape)
            .background(c.surface),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
            )
        } else {
            // The fallback icon is three fifths of the avatar size, using integer division. For
            // example, 24 gives 72 / 5 = 14dp and 38 gives 114 / 5 = 22dp.
            Icon(
                painter = painterResource(GarderelIcon.Profile.resId()),
                contentDescription = null,
                tint = c.text_secondary,
                modifier = Modifier.size((sizeDp * 3 / 5).dp),
            )
        }
    }
}

/**
 * Draws a fixed 96 by 48 dp rounded box with a light blue background. GarderelRemoteImage fills
 * the box and receives coverUrl even when it is null.
 */
@Composable
private fun PosterThumb(name: String, coverUrl: String?) {
    val c = LocalGarderelColors.current
    Box(
        Modifier
            .width(96.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(c.blue_light),
        contentAlignment = Alignment.Center,
    ) {
        GarderelRemoteImage(url = coverUrl, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Draws a pill-shaped chip in which the 13dp icon and the text share the foreground color fg on
 * the background bg.
 */
@Composable
private fun StatusChip(text: String, icon: GarderelIcon, bg: androidx.compose.ui.graphics.Color, fg: androidx.compose.ui.graphics.Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(radiusFull))
            .background(bg)
            .padding(horizontal = spacingS, vertical = spacingXxs),
        horizontalArrangement = Arrangement.spacedBy(spacingXxs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon.resId()), contentDescription = null, tint = fg, modifier = Modifier.size(13.dp))
        Text(text, style = MaterialTheme.typography.labelMedium, color = fg)
    }
}

/**
 * Renders the manager picker inside a bottom panel. Dismissing the panel calls onClosePicker, the
 * same callback as the Cancel button.
 */
@Composable
private fun ManagersPickerPanel(
    picker: ManagersPickerState,
    labels: AccessLabels,
    hint: String,
    onToggleManager: (String) -> Unit,
    onSaveManagers: () -> Unit,
    onClosePicker: () -> Unit,
) {
    val c = LocalGarderelColors.current
    GarderelBottomPanel(onDismiss = onClosePicker) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                labels.managersTitle,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = c.text_primary,
            )
            // picker.counter is shown exactly as the picker state provides it, with no formatting
            // done here.
            Text(picker.counter, style = GarderelType.bodyStrong, color = c.text_secondary)
        }
        Text(
            hint,
            modifier = Modifier.padding(top = spacingXxs),
            style = GarderelType.bodySmall,
            color = c.text_secondary,
        )
        // The branches are checked in order. While candidates are still loading the spinner wins,
        // even if the candidate list is empty at that moment, so "no candidates" appears only once
        // loading has finished.
        when {
            picker.isLoadingCandidates -> Box(
                Modifier.fillMaxWidth().padding(spacingM * 2),
                contentAlignment = Alignment.Center,
            ) { GarderelLoader() }

            picker.candidates.isEmpty() -> EmptyState(
                title = labels.noCandidates,
                icon = GarderelIcon.Users,
                accent = GarderelAccent.Teal,
            )

            else -> {
                // The height cap is worked out from LocalConfiguration. On an 800dp-tall screen
                // the list may grow to 800 × 0.42 = 336dp and scrolls past that.
                val config = LocalConfiguration.current
                // The builder lambda is remembered against picker, onToggleManager and the color
                // set c. It captures all three, so a new picker state or a theme color change
                // rebuilds the rows.
                LazyColumn(
                    // List height is capped at 42% of the screen height.
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = config.screenHeightDp.dp * 0.42f)
                        .padding(top = spacingXs),
                    content = remember<LazyListScope.() -> Unit>(picker, onToggleManager, c) {
                        {
                            // Rows are keyed by userId, so duplicate user ids among the candidates
                            // would make LazyColumn throw. Selection is asked of the picker for
                            // each row, not tracked here.
                            items(picker.candidates, key = { it.userId }) { candidate ->
                                val selected = picker.isSelected(candidate.userId)
                                // The whole row is the tap target. The check icon comes only from
                                // picker.selected, so it changes only after the view
                                // model updates the picker state.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onToggleManager(candidate.userId) }
                                        .padding(vertical = spacingXs),
                                    horizontalArrangement = Arrangement.spacedBy(spacingXs),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    ManagerAvatar(url = candidate.avatarUrl, sizeDp = 38)
                                    Column(Modifier.weight(1f)) {
                                        Text(
                                            candidate.displayName,
                                            style = GarderelType.bodyStrong,
                                            color = c.text_primary,
                                            maxLines = 1,
                                        )
                                        // The position line is drawn only when the candidate has
                                        // one, so rows can differ in height.
                                        candidate.position?.let {
                                            Text(
                                                it,
                                                style = GarderelType.caption,
                                                color = c.text_secondary,
                                                maxLines = 1,
                                            )
                                        }
                                    }
                                    // A selected candidate shows a check icon in secondary_dark,
                                    // and an unselected one shows an add icon in the secondary
                                    // text color.
                                    Icon(
                                        painter = painterResource(
                                            (if (selected) GarderelIcon.CheckCircle else GarderelIcon.Add).resId(),
                                        ),
                                        contentDescription = null,
                                        tint = if (selected) c.secondary_dark else c.text_secondary,
                                        modifier = Modifier.size(22.dp),
                                    )
                                }
                            }
                        }
                    },
                )
            }
        }
        // The footer puts Cancel on the left and Save on the right, separated by a weighted
        // spacer.
        Row(
            Modifier.fillMaxWidth().padding(top = spacingS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only calls onClosePicker. It does not revert any toggles here; what happens
            // to unsaved selections depends on the view model.
            Text(
                labels.cancel,
                modifier = Modifier
                    .clip(RoundedCornerShape(radiusFull))
                    .clickable(onClick = onClosePicker)
                    .padding(horizontal = spacingS, vertical = spacingXs),
                style = GarderelType.calloutStrong,
                color = c.text_secondary,
            )
            Spacer(Modifier.weight(1f))
            // canSave drives both the look and the behavior of Save. When it is false the
            // background drops to 40% alpha and clickable(enabled = false) ignores taps.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(radiusFull))
                    .background(if (picker.canSave) c.primary else c.primary.copy(alpha = 0.4f))
                    .clickable(enabled = picker.canSave, onClick = onSaveManagers)
                    .padding(horizontal = spacingM, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner is added next to the label while isSaving is true. Taps are blocked
                // only through canSave, not by isSaving itself.
                if (picker.isSaving) {
                    GarderelLoader(size = 16, color = MaterialTheme.colorScheme.onPrimary)
                }
                Text(labels.save, style = GarderelType.calloutStrong, color = MaterialTheme.colorScheme.onPrimary)
            }
        }
    }
}
