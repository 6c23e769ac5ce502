package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.localGarderelColors
import com.garderel.android.ui.theme.spacingL
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.exhibitions.ExhibitionDetail
import com.garderel.shared.exhibitions.ExhibitionDetailLabels

@Composable
private fun InfoPane(detail: ExhibitionDetail, labels: ExhibitionDetailLabels, state: LazyListState) {
    val colors = localGarderelColors.current
    // Read here because CompositionLocal values are only available during composition, not inside
    // the click lambdas that open the links.
    val handler = LocalUriHandler.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(spacingM),
        verticalArrangement = Arrangement.spacedBy(spacingM),
    ) {
        // Fixed keys let the list state track each card when the organizer card appears or
        // disappears.
        item(key = "description") {
            InfoCard {
                if (detail.description != null) {
                    Text(detail.description!!, color = colors.text_primary, style = GarderelType.body)
                } else {
                    Text(labels.noDescription, color = colors.text_secondary, style = GarderelType.body)
                }
            }
        }
        item(key = "venue") {
            InfoCard(title = labels.venueTitle) {
                // City and venue address joined, a blank address left out
                InfoRow(
                    GarderelIcon.Location,
                    listOfNotNull(detail.city, detail.venueAddress.ifBlank { null }).joinToString(", "),
                )
                InfoRow(GarderelIcon.Calendar, detail.dateRange)
            }
        }
        // The organizer card is added only when at least one contact field is present, so no card
        // appears with a title and nothing under it.
        val org = detail.organizerName != null || detail.organizerPhone != null ||
            detail.organizerEmail != null || detail.organizerSite != null
        if (org) {
            item(key = "organizer") {
                InfoCard(title = labels.organizerTitle) {
                    // Tappable contacts. A site may arrive scheme-less, so it
                    // gets an https scheme for opening while the row shows the
                    // bare domain.
                    detail.organizerName?.let { InfoRow(GarderelIcon.Company, it) }
                    detail.organizerPhone?.let { phone ->
                        InfoRow(GarderelIcon.Phone, phone) { handler.openUri("tel:$phone") }
                    }
                    detail.organizerEmail?.let { email ->
                        InfoRow(GarderelIcon.Email, email) { handler.openUri("mailto:$email") }
                    }
                    detail.organizerSite?.let { site ->
                        val url = if (site.startsWith("http")) site else "https://$site"
                        InfoRow(GarderelIcon.Link, site.removePrefix("https://").removePrefix("http://")) {
                            handler.openUri(url)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InfoCard(title: String? = null, content: @Composable () -> Unit) {
    val colors = localGarderelColors.current
    GarderelCard {
        Column(Modifier.fillMaxWidth().padding(spacingL), verticalArrangement = Arrangement.spacedBy(spacingS)) {
            if (title != null) Text(title, color = colors.text_primary, style = GarderelType.title)
            content()
        }
    }
}
