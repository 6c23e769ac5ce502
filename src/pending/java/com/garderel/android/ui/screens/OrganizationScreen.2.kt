package com.garderel.android.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.images.CroppedUpload
import com.garderel.shared.images.ImageCropTarget
import com.garderel.shared.profile.OrganizationUiState
import com.garderel.shared.profile.OrganizationViewModel

/**
 * Collects view model state and routes every screen event back to the view model. Image picks go
 * through crop before upload.
 */
@Composable
fun OrganizationScreen(
    organizationVm: OrganizationViewModel,
    onBack: () -> Unit,
) {
    val state by organizationVm.state.collectAsState()
    // A non-null URI is what opens the crop step. GetContent yields null when the user backs out,
    // so nothing opens. Dismiss and crop both reset it to null to close the crop step.
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // One picker serves both images, so this records which one was asked for. Each pick action
    // sets it before launching, and onCropped reads it to choose logo or banner upload.
    var cropTarget by remember { mutableStateOf(ImageCropTarget.CompanyLogo) }

    // Holds the chosen URI as it is; the upload target comes from cropTarget, not from the result.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        pickedUri = uri
    }

    // Dismissing without a crop still reports to the view model, passing false.
    CroppedUpload(
        uri = pickedUri,
        target = cropTarget,
        onDismiss = {
            pickedUri = null
            organizationVm.reportUploadError(false)
        },
        onCropped = { file ->
            pickedUri = null
            if (cropTarget == ImageCropTarget.CompanyLogo) {
                organizationVm.uploadLogo(file.bytes, file.fileName, file.mimeType)
            } else {
                // Any target other than CompanyLogo uploads as a banner.
                organizationVm.uploadBanner(file.bytes, file.fileName, file.mimeType)
            }
        },
    )

    // Retry passes force = true to load.
    OrganizationContent(
        state = state,
        onBack = onBack,
        onRetry = { organizationVm.load(force = true) },
        onStartEdit = organizationVm::startEdit,
        onCancelEdit = organizationVm::cancelEdit,
        onPickLogo = {
            cropTarget = ImageCropTarget.CompanyLogo
            imagePicker.launch("image/*")
        },
        onDeleteLogo = organizationVm::deleteLogo,
        onPickBanner = {
            cropTarget = ImageCropTarget.Banner
            imagePicker.launch("image/*")
        },
        onDeleteBanner = organizationVm::deleteBanner,
        onNameChange = organizationVm::updateName,
        onCityChange = organizationVm::updateCity,
        onPhoneChange = organizationVm::updatePhone,
        onWebsiteChange = organizationVm::updateWebsite,
        onDescriptionChange = organizationVm::updateDescription,
        onToggleCategory = organizationVm::toggleCategory,
        onCategoryQueryChange = organizationVm::updateCategorySearchQuery,
        onRetryCategories = organizationVm::reloadCategories,
        onSave = organizationVm::save,
        onDismissError = organizationVm::dismissError,
    )
}

@Composable
private fun OrganizationContent(
    state: OrganizationUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onStartEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onPickLogo: () -> Unit,
    onDeleteLogo: () -> Unit,
    onPickBanner: () -> Unit,
    onDeleteBanner: () -> Unit,
    onNameChange: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onWebsiteChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onToggleCategory: (String) -> Unit,
    onCategoryQueryChange: (String) -> Unit,
    onRetryCategories: () -> Unit,
    onSave: () -> Unit,
    onDismissError: () -> Unit,
) {
    val labels = state.labels
    GarderelScaffold(
        labels.title,
        onBack,
        {
            // Edit is offered only to users allowed to edit and while not already editing
            val info = state.info
            if (info != null && info.canEdit && !state.isEditing) {
                TextButton(onClick = onStartEdit) {
                    Text(labels.edit, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Edit needs !isEditing and Cancel needs isEditing, so at most one of the two buttons
            // ever shows.
            if (state.isEditing) {
                TextButton(onClick = onCancelEdit) {
                    Text(labels.cancel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        },
    ) { paddingValues ->
        OrganizationBody(
            state = state,
            labels = labels,
            onRetry = onRetry,
            onPickLogo = onPickLogo,
            onDeleteLogo = onDeleteLogo,
            onDeleteBanner = onDeleteBanner,
            onPickBanner = onPickBanner,
            onNameChange = onNameChange,
            onCityChange = onCityChange,
            onPhoneChange = onPhoneChange,
            onWebsiteChange = onWebsiteChange,
            onDescriptionChange = onDescriptionChange,
            onToggleCategory = onToggleCategory,
            onCategoryQueryChange = onCategoryQueryChange,
            onRetryCategories = onRetryCategories,
            onSave = onSave,
            onDismissError = onDismissError,
            paddingValues = paddingValues,
        )
    }
}
