package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.profile.OrganizationLabels
import com.garderel.shared.profile.OrganizationUiState

// Organization content: a loader, an error state, or the scrollable header, banner,
// edit form or read-only details once the info is available.
@Composable
fun OrganizationContentBody(
    state: OrganizationUiState, labels: OrganizationLabels,
    onRetry: () -> Unit, onHeaderEdit: () -> Unit, onHeaderLogo: () -> Unit,
    onBannerUpload: () -> Unit, onBannerRemove: () -> Unit,
    onFormChange1: (String) -> Unit, onFormChange2: (String) -> Unit,
    onFormChange3: (String) -> Unit, onFormChange4: (String) -> Unit,
    onFormChange5: (String) -> Unit, onFormChange6: (String) -> Unit,
    onFormChange7: (String) -> Unit, onFormSave: () -> Unit, onFormCancel: () -> Unit,
    onDismissError: () -> Unit, padding: PaddingValues,
) {
    Box(Modifier.fillMaxSize().padding(padding)) {
        // Branch order sets priority: loading hides any error, and an error hides the content.
        // With no info and neither flag set, the box stays empty.
        when {
            state.isContentLoading -> GarderelLoader(Modifier.align(Alignment.Center))
            state.contentError != null -> ErrorState(
                message = state.contentError!!,
                retryLabel = labels.retry,
                onRetry = onRetry,
                modifier = Modifier.align(Alignment.Center)
            )
            else -> state.info?.let { info ->
                Column(
                    Modifier.fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .imePadding()
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Together with the 12dp column spacing, this puts 16dp above the header.
                    Spacer(Modifier.height(4.dp))
                    OrgHeader(
                        info = info, labels = labels, isEditing = state.isEditing,
                        isUploadingLogo = state.isUploadingLogo,
                        onEdit = onHeaderEdit, onLogo = onHeaderLogo
                    )
                    // The banner block needs both edit rights and edit mode, so a true isEditing
                    // alone does not show it.
                    if (info.canEdit && state.isEditing) {
                        Spacer(Modifier.height(spacingS))
                        OrgBannerBlock(
                            info = info, labels = labels,
                            isBannerBusy = state.isBannerBusy,
                            onUpload = onBannerUpload, onRemove = onBannerRemove
                        )
                    }
                    // Operation errors sit above both the form and the details, so they show
                    // whether or not editing is active.
                    state.operationError?.let {
                        OperationErrorBar(message = it, dismissLabel = labels.dismiss, onDismiss = onDismissError)
                    }
                    // The saved notice shows only outside edit mode, so entering edit mode hides
                    // it even while justSaved is still true.
                    if (state.justSaved && !state.isEditing) Text(labels.saved, color = MaterialTheme.colorScheme.secondary)
                    // The edit form and the read-only details never appear together; isEditing
                    // alone picks between them.
                    if (state.isEditing) {
                        OrgEditForm(
                            state = state,
                            onFormChange1 = onFormChange1, onFormChange2 = onFormChange2,
                            onFormChange3 = onFormChange3, onFormChange4 = onFormChange4,
                            onFormChange5 = onFormChange5, onFormChange6 = onFormChange6,
                            onFormChange7 = onFormChange7,
                            onSave = onFormSave, onCancel = onFormCancel
                        )
                    } else {
                        OrgReadOnly(info = info, labels = labels)
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}
