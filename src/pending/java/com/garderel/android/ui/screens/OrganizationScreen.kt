package com.garderel.android.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.images.ImageCropDialog
import com.garderel.shared.images.ImageCropTarget
import com.garderel.shared.profile.OrganizationViewModel

/**
 * Organization profile screen: edits fields and lets the user pick, crop and upload a logo or
 * banner image.
 */
@Composable
fun OrganizationScreen(
    onBack: () -> Unit,
    model: OrganizationViewModel = viewModel()
) {
    val state by model.viewState.collectAsStateWithLifecycle()
    // Saved across configuration changes so a pending crop dialog reopens with the same image;
    // null means no dialog.
    var pickedUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Kept with the uri so the dialog and the upload go to the target of the launcher that picked
    // the image.
    var cropTarget by rememberSaveable { mutableStateOf(ImageCropTarget.CompanyLogo) }

    // A null uri means the picker was cancelled; the pending state is left unchanged.
    val logoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            cropTarget = ImageCropTarget.CompanyLogo
            pickedUri = uri
        }
    }
    val bannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            cropTarget = ImageCropTarget.CompanyBanner
            pickedUri = uri
        }
    }

    // Show the crop dialog while an image picked for the logo or banner is pending
    pickedUri?.let { uri ->
        ImageCropDialog(
            sourceUri = uri,
            target = cropTarget,
            labels = state.labels.crop,
            onDismiss = { pickedUri = null },
            onSaved = {
                pickedUri = null
                model.load()
            },
            onReady = { upload ->
                when (cropTarget) {
                    // Clearing the uri closes the dialog once the upload is handed to the model.
                    ImageCropTarget.CompanyLogo -> {
                        model.uploadLogo(upload.fileName, upload.contentType, upload.bytes)
                        pickedUri = null
                    }
                    ImageCropTarget.CompanyBanner -> {
                        model.uploadBanner(upload.fileName, upload.contentType, upload.bytes)
                        pickedUri = null
                    }
                }
            }
        )
    }

    // Both pickers ask for images only, so the crop dialog never receives video.
    OrganizationContent(
        state = state,
        onBack = onBack,
        onRefresh = model::load,
        onEdit = model::startEdit,
        onCancel = model::cancelEdit,
        onPickLogo = {
            logoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onRemoveLogo = model::deleteLogo,
        onPickBanner = {
            bannerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onRemoveBanner = model::deleteBanner,
        onNameChange = model::onNameChange,
        onCityChange = model::onCityChange,
        onPhoneChange = model::onPhoneChange,
        onWebsiteChange = model::onWebsiteChange,
        onDescriptionChange = model::onDescriptionChange,
        onCategoryToggle = model::toggleCategory,
        onCategoryQueryChange = model::onCategoryQueryChange,
        onCategoryRetry = model::retryCategories,
        onSave = model::save,
        onDismissError = model::dismissError
    )
}
