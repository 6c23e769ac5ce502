package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.home.HomeUiState

/**
 * Builds the home screen as one vertical list in a fixed section order. Each section appears only
 * when its data is present, and every item has a stable key so positions survive updates.
 */
@Composable
private fun HomeFeed(
    state: HomeUiState,
    onOpenContact: (String) -> Unit,
    onOpenContacts: () -> Unit,
    onConfirmContact: (String) -> Unit,
    onDeclineContact: (String) -> Unit,
    onOpenStand: (String, Boolean) -> Unit,
    onOpenExhibitions: () -> Unit,
    onOpenExhibitionDetail: (String) -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenMaterials: (String) -> Unit,
    onEditOrganization: () -> Unit,
    onHideSetup: () -> Unit,
    onDownloadSpeechModel: () -> Unit,
) {
    val labels = state.labels
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = 0.dp, bottom = spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingM),
    ) {
        // Contacts awaiting your confirmation, listed first.
        if (state.pendingContacts.isNotEmpty()) {
            item(key = "pending-header") {
                SectionHeader(labels.contactsPendingTitle, modifier = Modifier.padding(horizontal = spacingM))
            }
            // The "pending-" prefix keeps these keys apart from the fixed section keys in the same
            // list. Lazy list keys must be unique, so a repeated pending id would fail at runtime.
            items(state.pendingContacts, key = { "pending-${it.id}" }) { pending ->
                Box(
                    modifier = Modifier
                        .padding(horizontal = spacingM),
                ) {
                    // A preview, when present, is shown in place of the contact itself.
                    ContactListItem(
                        contact = pending.preview ?: pending.contact,
                        meta = pending.meetingMeta,
                        actions = {
                            IconButton(onClick = { onConfirmContact(pending.id) }) {
                                Icon(
                                    Icons.Outlined.Check,
                                    contentDescription = labels.contactsConfirm,
                                    tint = LocalGarderelColors.current.accent,
                                )
                            }
                            IconButton(onClick = { onDeclineContact(pending.id) }) {
                                Icon(
                                    Icons.Outlined.Close,
                                    contentDescription = labels.contactsDecline,
                                    tint = LocalGarderelColors.current.danger,
                                )
                            }
                        },
                        onClick = { onOpenContact(pending.id) },
                    )
                }
            }
        }

        // Live processing banner.
        state.meetingBanner?.let { banner ->
            item(key = "meeting-banner") {
                // A banner with a contact opens that contact. Without one, tapping starts the
                // speech model download instead.
                MeetingBanner(
                    banner = banner,
                    onClick = {
                        val contactId = banner.contactId
                        if (contactId != null) onOpenContact(contactId) else onDownloadSpeechModel()
                    },
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
        }

        // My stands, one per pager page.
        if (state.stands.isNotEmpty()) {
            item(key = "stands-header") {
                SectionHeader(labels.standsTitle, modifier = Modifier.padding(horizontal = spacingM))
            }
            item(key = "stands-row") {
                // The page count is read through a lambda, so the pager follows changes in the
                // number of stands without being rebuilt.
                val standsPagerState = rememberPagerState(pageCount = { state.stands.size })
                val sc = LocalGarderelColors.current
                Column {
                    HorizontalPager(
                        state = standsPagerState,
                        contentPadding = PaddingValues(horizontal = spacingM),
                        pageSpacing = spacingS,
                    ) { page ->
                        val stand = state.stands[page]
                        // Stat labels are matched to metrics by position. When there are fewer
                        // label keys than metrics, the rest fall back to the metric's own key;
                        // with 3 metrics and 2 keys, the third uses metric.key.
                        StandCard(
                            title = stand.exhibitionTitle,
                            stats = stand.metrics.mapIndexed { index, metric ->
                                StandCardStat(labels.metricKeys.getOrElse(index) { metric.key }, metric.value)
                            },
                            onClick = { swipe -> onOpenStand(stand.exhibitionId, swipe) },
                            campaignNudge = if (stand.repeatOfferActive) labels.repeatSwipeNudge else null,
                            logoImageUrl = stand.logoUrl,
                        )
                    }
                    // The indicator appears only when there are at least two pages; a single stand
                    // gets no dots.
                    if (state.stands.size > 1) {
                        // Page indicator: the wide pill marks the current page.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = spacingXs),
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Equal-weight spacers on both sides center the dots horizontally.
                            Spacer(Modifier.weight(1f))
                            repeat(state.stands.size) { i ->
                                val active = standsPagerState.currentPage == i
                                // The current page is a 16×5 dp pill and the others are 5×5 dp
                                // dots. CircleShape rounds both into capsule ends.
                                Box(
                                    modifier = Modifier
                                        .width(if (active) 16.dp else 5.dp)
                                        .height(5.dp)
                                        .clip(CircleShape)
                                        .background(if (active) sc.primary else sc.border),
                                )
                            }
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        }

        // Recent contacts.
        if (state.recentContacts.isNotEmpty()) {
            item(key = "contacts-header") {
                SectionHeader(
                    title = labels.contactsTitle,
                    onSeeAll = onOpenContacts,
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
            item(key = "contacts-row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = spacingM),
                    horizontalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    // Recent contacts are keyed by id inside their own row, so they can't collide
                    // with the pending keys in the outer list. Duplicate ids within this row would
                    // still fail.
                    items(state.recentContacts, key = { it.id }) { contact ->
                        ListingCard(
                            modifier = Modifier.width(184.dp),
                            title = contact.formattedName(),
                            subtitle = contact.organization?.orEmpty(),
                            imageUrl = contact.photoUrl,
                            initials = contactInitials(contact),
                            meta = contact.position,
                            onClick = { onOpenContact(contact.id) },
                        )
                    }
                }
            }
        }

        // Company card.
        state.visitka?.let { visitka ->
            // Hidden while offline.
            if (!state.offline) {
                item(key = "visitka") {
                    // A setup stub shows the edit and hide actions instead of the full company
                    // card. A blank logo URL is treated as having no image.
                    if (visitka.isSetupStub) {
                        CompanyVisitkaStub(
                            labels = labels,
                            imageUrl = visitka.logoUrl?.takeIf { it.isNotBlank() },
                            onEditOrganization = onEditOrganization,
                            onHideSetup = onHideSetup,
                            onClick = { onOpenCompany(visitka.exhibitionId) },
                        )
                    } else {
                        CompanyVisitkaCard(
                            visitka = visitka,
                            labels = labels,
                            onOpenCompany = onOpenCompany,
                            onOpenMaterials = onOpenMaterials,
                        )
                    }
                }
            }
        }

        // The skeleton shows only while exhibitions are loading and nothing else would fill the
        // feed: no exhibitions yet, no company card, and not offline, since the offline card takes
        // this place.
        if (state.exhibitionsLoading &&
            state.exhibitions.isEmpty() &&
            state.visitka == null &&
            !state.offline
        ) {
            item(key = "skeleton") { SkeletonListingCard(lines = 3) }
        }

        if (state.offline) {
            // While offline, this card stands in for the company card and the exhibitions row,
            // which are both hidden.
            item(key = "offline-card") {
                OfflineModeCard(
                    title = labels.offlineTitle,
                    body = labels.offlineBody,
                    modifier = Modifier.padding(horizontal = spacingM),
                )
            }
        }

        // Exhibitions.
        if (state.exhibitions.isNotEmpty() && !state.offline) {
            item(key = "exh-header") {
                SectionHeader(labels.exhibitionsTitle, onSeeAll = onOpenExhibitions, modifier = Modifier.padding(horizontal = spacingM))
            }
            item(key = "exh-row") {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = spacingM),
                    horizontalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    items(state.exhibitions, key = { it.id }) { exhibition ->
                        val statusText = exhibitionStatusText(exhibition.status, labels)
                        ListingCard(
                            modifier = Modifier.width(184.dp),
                            title = exhibition.title,
                            subtitle = listOfNotNull(exhibition.city, exhibition.dateText).joinToString(" · "),
                            imageUrl = exhibition.imageUrl,
                            badge = statusText,
                            badgeTone = exhibitionBadgeTone(exhibition.status, statusText),
                            onClick = { onOpenExhibitionDetail(exhibition.id) },
                        )
                    }
                }
            }
        }
    }
}
