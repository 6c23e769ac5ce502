package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.EmptyListState
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelDetailIconButton
import com.garderel.android.ui.components.GarderelDetailScaffold
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.android.ui.components.GarderelLoaderCentered
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelSectionHeader
import com.garderel.android.ui.components.SettingsDivider
import com.garderel.android.ui.components.SettingsRow
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusFull
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.android.ui.theme.spacingXxs
import com.garderel.shared.company.CompanyCard
import com.garderel.shared.company.CompanyCardLabels
import com.garderel.shared.company.CompanyCardTab
import com.garderel.shared.company.CompanyCardUiState
import com.garderel.shared.company.CompanyCardViewModel
import com.garderel.shared.company.CompanyExhibitionItem
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.home.OpenedChat
import com.garderel.shared.org.OrgRole

/** A company's card: banner, header with its actions, and the About / Exhibitions / Materials / Team tabs. */
@Composable
fun CompanyCardScreen(
    companyId: String,
    initialTab: CompanyCardTab,
    onBack: () -> Unit,
    onOpenChat: (OpenedChat) -> Unit,
    onOpenExhibition: (String) -> Unit,
    onOpenOrganization: () -> Unit,
    onOpenTeam: () -> Unit,
    vm: CompanyCardViewModel = viewModel(),
) {
    val state by vm.viewState.collectAsStateWithLifecycle()
    LaunchedEffect(companyId) { vm.start(companyId, initialTab) }
    // Forward an opened chat once, then clear it in the ViewModel.
    val opened = state.openedChat
    LaunchedEffect(opened) {
        opened?.let { chat ->
            vm.consumeOpenedChat()
            onOpenChat(chat)
        }
    }
    val colors = LocalGarderelColors.current
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        val card = state.card
        if (card != null) {
            CardContent(state, card, vm, onBack, onOpenExhibition, onOpenOrganization, onOpenTeam)
        } else {
            val error = state.error
            if (error != null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    ErrorState(error, state.labels.retry, vm::retry)
                }
            } else {
                GarderelLoaderCentered()
            }
            GarderelDetailIconButton(
                GarderelIcon.ArrowBack,
                onBack,
                { 1f },
                Modifier.align(Alignment.TopStart).statusBarsPadding().padding(spacingXs),
            )
        }
    }
    if (state.reportForm.isOpen) {
        CompanyReportSheet(
            form = state.reportForm,
            labels = state.labels.report,
            onClose = vm::closeReport,
            onReason = vm::onReportReason,
            onDetails = vm::onReportDetails,
            onSend = vm::sendReport,
        )
    }
}

@Composable
private fun CardContent(
    state: CompanyCardUiState,
    card: CompanyCard,
    vm: CompanyCardViewModel,
    onBack: () -> Unit,
    onOpenExhibition: (String) -> Unit,
    onOpenOrganization: () -> Unit,
    onOpenTeam: () -> Unit,
) {
    val labels = state.labels
    val tabs = card.tabs
    GarderelDetailScaffold(
        onBack = onBack,
        compactTitle = card.name,
        tabs = tabs.map {
            when (it) {
                CompanyCardTab.About -> labels.tabAbout
                CompanyCardTab.Exhibitions -> labels.tabExhibitions
                CompanyCardTab.Materials -> labels.tabMaterials
                CompanyCardTab.Team -> labels.tabTeam
            }
        },
        selectedIndex = tabs.indexOf(state.tab).coerceAtLeast(0),
        onSelected = { vm.setTab(tabs[it]) },
        poster = { GarderelRemoteImage(card.bannerUrl, Modifier.fillMaxSize()) },
        header = { Header(state, card, vm, onOpenExhibition, onOpenOrganization) },
        page = { index ->
            when (tabs[index]) {
                CompanyCardTab.About -> AboutPane(card, labels, vm::openReport)
                CompanyCardTab.Exhibitions -> ExhibitionsPane(card, labels, onOpenExhibition)
                CompanyCardTab.Materials -> if (card.canManageMaterials) PaneList { item { MaterialsManagePane() } } else CompanyMaterialsPane(card, labels)
                CompanyCardTab.Team -> TeamPane(card, labels, onOpenTeam)
            }
        },
    )
}

@Composable
private fun ColumnScope.Header(
    state: CompanyCardUiState,
    card: CompanyCard,
    vm: CompanyCardViewModel,
    onOpenExhibition: (String) -> Unit,
    onOpenOrganization: () -> Unit,
) {
    val colors = LocalGarderelColors.current
    val labels = state.labels
    Row(horizontalArrangement = Arrangement.spacedBy(spacingS), verticalAlignment = Alignment.CenterVertically) {
        GarderelRemoteImage(card.logoUrl, Modifier.size(56.dp).clip(RoundedCornerShape(radiusM)))
        Column(Modifier.weight(1f)) {
            Text(card.name, style = GarderelType.h3, color = colors.text_primary)
            listOfNotNull(card.city, card.memberSinceLabel).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                Text(it, style = GarderelType.bodySmall, color = colors.text_secondary)
            }
        }
    }
    // One live exhibition opens from the banner; several send the viewer to the Exhibitions tab.
    card.live?.let { live ->
        GarderelCard(Modifier.padding(top = spacingS), padding = true) {
            Text(live.headline, style = GarderelType.label, color = colors.secondary)
            Text(live.subtitle, style = GarderelType.bodyMedium, color = colors.text_primary)
            val id = live.exhibitionId
            Text(
                if (id != null) labels.openStand else labels.openAll,
                modifier = Modifier.padding(top = spacingXs).clickable {
                    if (id != null) onOpenExhibition(id) else vm.setTab(CompanyCardTab.Exhibitions)
                },
                style = GarderelType.calloutStrong,
                color = colors.primary,
            )
        }
    }
    Row(
        Modifier.padding(vertical = spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
    ) {
        if (card.isMine) {
            GarderelPrimaryButton(labels.edit, onOpenOrganization, icon = GarderelIcon.Edit, size = GarderelButtonSize.Medium)
        }
        if (card.canWrite) {
            GarderelPrimaryButton(
                labels.write,
                vm::openChat,
                loading = state.openingChat,
                icon = GarderelIcon.Chat,
                size = GarderelButtonSize.Medium,
            )
        }
        if (card.canBookmark) {
            GarderelOutlinedButton(
                if (card.bookmarked) labels.bookmarkRemove else labels.bookmarkAdd,
                vm::toggleBookmark,
                enabled = !state.bookmarkPending,
                icon = GarderelIcon.Star,
                size = GarderelButtonSize.Medium,
            )
        }
    }
}

@Composable
private fun PaneList(content: LazyListScope.() -> Unit) =
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = spacingS), content = content)

@Composable
private fun AboutPane(card: CompanyCard, labels: CompanyCardLabels, onReport: () -> Unit) {
    val colors = LocalGarderelColors.current
    PaneList {
        item {
            GarderelSectionHeader(labels.about)
            Text(
                card.description ?: labels.noDescription,
                modifier = Modifier.padding(horizontal = spacingM),
                style = GarderelType.body,
                color = if (card.description != null) colors.text_primary else colors.text_secondary,
            )
            if (card.rubrics.isNotEmpty()) {
                GarderelFlowRow(Modifier.padding(spacingM)) {
                    card.rubrics.forEach { Chip(it) }
                }
            }
        }
        val details = listOfNotNull(
            card.inn?.let { Triple(labels.inn, it, GarderelIcon.Invoice) },
            card.city?.let { Triple(labels.city, it, GarderelIcon.Location) },
            card.website?.let { Triple(labels.website, it, GarderelIcon.Link) },
            card.phone?.let { Triple(labels.phone, it, GarderelIcon.Phone) },
        )
        if (details.isNotEmpty()) {
            item {
                GarderelSectionHeader(labels.details)
                GarderelCard(Modifier.padding(horizontal = spacingM)) {
                    details.forEachIndexed { i, (title, value, icon) ->
                        if (i > 0) SettingsDivider()
                        SettingsRow(title = value, icon = icon, subtitle = title)
                    }
                }
            }
        }
        if (card.canReport) {
            item {
                GarderelSectionHeader(labels.report.actions)
                GarderelCard(Modifier.padding(horizontal = spacingM)) {
                    SettingsRow(title = labels.report.action, icon = GarderelIcon.Flag, accent = GarderelAccent.Red, onClick = onReport)
                }
            }
        }
    }
}

@Composable
private fun ExhibitionsPane(card: CompanyCard, labels: CompanyCardLabels, onOpenExhibition: (String) -> Unit) {
    if (!card.hasExhibitions) return EmptyListState(labels.exhibitionsEmpty, icon = GarderelIcon.Exhibitions)
    val colors = LocalGarderelColors.current
    PaneList {
        listOf(
            labels.current to card.currentExhibitions,
            labels.upcoming to card.upcomingExhibitions,
            labels.past to card.pastExhibitions,
        ).filter { it.second.isNotEmpty() }.forEach { (title, list) ->
            item { GarderelSectionHeader(title) }
            items(list, key = { "${title}-${it.id}" }) { ExhibitionRow(it, labels, onOpenExhibition) }
        }
        card.pastMoreLabel?.let {
            item {
                Text(it, Modifier.padding(spacingM), style = GarderelType.bodySmall, color = colors.text_secondary)
            }
        }
    }
}

@Composable
private fun ExhibitionRow(item: CompanyExhibitionItem, labels: CompanyCardLabels, onOpenExhibition: (String) -> Unit) {
    val colors = LocalGarderelColors.current
    Row(
        Modifier.fillMaxWidth().clickable { onOpenExhibition(item.id) }.padding(horizontal = spacingM, vertical = spacingS),
        horizontalArrangement = Arrangement.spacedBy(spacingS),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GarderelRemoteImage(item.coverUrl, Modifier.size(56.dp).clip(RoundedCornerShape(radiusM)))
        Column(Modifier.weight(1f)) {
            Text(item.name, style = GarderelType.bodyStrong, color = colors.text_primary)
            Text(item.cityAndDates, style = GarderelType.bodySmall, color = colors.text_secondary)
        }
        if (item.isCurrent) Chip(labels.badgeCurrent)
    }
}

@Composable
private fun CompanyMaterialsPane(card: CompanyCard, labels: CompanyCardLabels) {
    if (card.materials.isEmpty()) return EmptyListState(labels.materialsEmpty, icon = GarderelIcon.Files)
    val uriHandler = LocalUriHandler.current
    PaneList {
        item { GarderelSectionHeader(labels.materials) }
        items(card.materials, key = { it.id }) { material ->
            val url = material.url
            SettingsRow(
                title = material.title,
                icon = if (material.kind == "link") GarderelIcon.Link else GarderelIcon.Document,
                subtitle = material.sizeLabel,
                onClick = url?.let { { runCatching { uriHandler.openUri(it) } } },
            )
        }
    }
}

@Composable
private fun TeamPane(card: CompanyCard, labels: CompanyCardLabels, onOpenTeam: () -> Unit) {
    val colors = LocalGarderelColors.current
    PaneList {
        if (card.canManageTeam) {
            item {
                GarderelOutlinedButton(
                    labels.manageTeam,
                    onOpenTeam,
                    modifier = Modifier.padding(horizontal = spacingM, vertical = spacingS),
                    icon = GarderelIcon.Users,
                    size = GarderelButtonSize.Medium,
                    fullWidth = true,
                )
            }
        }
        item { GarderelSectionHeader(labels.teamTitle) }
        items(card.team, key = { it.id }) { member ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = spacingM, vertical = spacingS),
                horizontalArrangement = Arrangement.spacedBy(spacingS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GarderelRemoteImage(member.avatarUrl, Modifier.size(40.dp).clip(RoundedCornerShape(radiusFull)))
                Column(Modifier.weight(1f)) {
                    Text(member.displayName, style = GarderelType.bodyStrong, color = colors.text_primary)
                    member.position?.let { Text(it, style = GarderelType.bodySmall, color = colors.text_secondary) }
                }
                when (member.role) {
                    OrgRole.OWNER -> Chip(labels.roleOwner)
                    OrgRole.ADMIN -> Chip(labels.roleAdmin)
                    OrgRole.MEMBER -> Unit
                }
                if (member.isStandManager) Chip(labels.standManager)
            }
        }
    }
}

@Composable
private fun Chip(text: String) {
    val colors = LocalGarderelColors.current
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(radiusFull)).background(colors.primary_light)
            .padding(horizontal = spacingS, vertical = spacingXxs),
        style = GarderelType.label,
        color = colors.primary,
    )
}
