/*
 * Renders an editable personal-profile form with an avatar picker, all driven by a
 * PersonalInfoViewModel's view state. PersonalInfoScreen collects that state, launches the system
 * photo picker, and keeps the picked Uri in saveable local state. While that Uri is set, an avatar
 * crop dialog is shown, and an applied crop's bytes go to the model for upload.
 * PersonalInfoContent holds no state of its own: it draws whatever state it is given and sends
 * every edit, save and dismiss back through callbacks that end in model methods.
 */
package com.garderel.android.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.images.ImageCropDialog
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.shared.images.ImageCropTarget
import com.garderel.shared.profile.PersonalInfoUiState
import com.garderel.shared.profile.PersonalInfoViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

/**
 * Wires the model to the stateless content and owns the pick, crop and upload sequence for the
 * avatar.
 */
@Composable
fun PersonalInfoScreen(onBack: () -> Unit, model: PersonalInfoViewModel = viewModel()) {
    // Collection pauses when the lifecycle drops below STARTED, and each new emission recomposes
    // the screen.
    val state by model.viewState.collectAsStateWithLifecycle()
    // Crop-flow state lives here, not in the shared ViewModel.
    var cropSource by rememberSaveable { mutableStateOf<Uri?>(null) }
    // The picker returns null when the user backs out, which leaves cropSource untouched. A
    // non-null Uri opens the crop dialog on the next recomposition. Because cropSource is a
    // Parcelable Uri in rememberSaveable, a pending crop survives configuration changes.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) cropSource = uri }

    // Every exit from the dialog clears cropSource first, so the dialog leaves composition before
    // the model is called. A crop failure is reported as a non-size error (tooLarge = false).
    cropSource?.let { uri ->
        ImageCropDialog(
            uri = uri,
            target = ImageCropTarget.Avatar,
            labels = state.labels.crop,
            onCancel = { cropSource = null },
            onFailure = { cropSource = null; model.reportUploadError(tooLarge = false) },
            onApply = { crop ->
                cropSource = null
                model.uploadAvatar(crop.bytes, crop.fileName, crop.mimeType)
            },
        )
    }

    // Field edits, save and dismiss are passed as method references, so the content never touches
    // the model directly.
    PersonalInfoContent(
        state = state,
        onBack = onBack,
        onPickAvatar = {
            launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onFirstNameChange = model::onFirstNameChange,
        onLastNameChange = model::onLastNameChange,
        onPhoneChange = model::onPhoneChange,
        onPositionChange = model::onPositionChange,
        onSave = model::save,
        onDismissError = model::dismissError,
    )
}

@Composable
private fun PersonalInfoContent(
    state: PersonalInfoUiState,
    onBack: () -> Unit,
    onPickAvatar: () -> Unit,
    onFirstNameChange: (String) -> Unit,
    onLastNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onPositionChange: (String) -> Unit,
    onSave: () -> Unit,
    onDismissError: () -> Unit,
) {
    val labels = state.labels
    // The scaffold insets are applied outside the scroll container. imePadding sits inside it, so
    // with the keyboard open the content gains bottom space and the lower fields can be scrolled
    // above the keyboard.
    GarderelScaffold(title = labels.title, onBack = onBack) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = SpacingScreenHorizontal),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))
            // Avatar with a loader drawn over it while an upload is in flight.
            Box(contentAlignment = Alignment.Center) {
                ProfileAvatar(url = state.avatarUrl, size = 88)
                if (state.isUploadingAvatar) GarderelLoader(size = 22)
            }
            // Disabled while an upload is running, so a second pick cannot start until the current
            // upload settles.
            TextButton(onClick = onPickAvatar, enabled = !state.isUploadingAvatar) {
                Text(labels.changePhoto, color = MaterialTheme.colorScheme.primary)
            }

            GarderelCard(padding = true) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // All four fields are read-only while a save is in flight, so the values being
                    // saved cannot change underneath it. Each field shows its own validation error
                    // from the form state.
                    GarderelTextField(
                        value = state.form.firstName.value,
                        onValueChange = onFirstNameChange,
                        label = labels.firstNameHint,
                        error = state.form.firstName.error,
                        enabled = !state.isSaving,
                    )
                    GarderelTextField(
                        value = state.form.lastName.value,
                        onValueChange = onLastNameChange,
                        label = labels.lastNameHint,
                        error = state.form.lastName.error,
                        enabled = !state.isSaving,
                    )
                    // KeyboardType.Phone only changes the soft keyboard. Any validation of the
                    // phone value comes from the error the model puts in the form state.
                    GarderelTextField(
                        value = state.form.phone.value,
                        onValueChange = onPhoneChange,
                        label = labels.phoneHint,
                        keyboardType = KeyboardType.Phone,
                        error = state.form.phone.error,
                        enabled = !state.isSaving,
                    )
                    GarderelTextField(
                        value = state.form.position.value,
                        onValueChange = onPositionChange,
                        label = labels.positionHint,
                        error = state.form.position.error,
                        enabled = !state.isSaving,
                    )
                }
            }

            // Shown only while operationError is non-null. Its dismiss action calls back to clear
            // the error in the model.
            state.operationError?.let { OperationErrorBar(it, labels.dismiss, onDismissError) }
            // Confirmation text that follows the model's justSaved flag; this screen never resets
            // it.
            if (state.justSaved) {
                Text(labels.saved, color = MaterialTheme.colorScheme.secondary)
            }
            // Whether the button is enabled comes entirely from canSubmit in the state. While
            // isSaving is true it shows its loading appearance.
            GarderelPrimaryButton(
                text = labels.save,
                onClick = onSave,
                enabled = state.canSubmit,
                loading = state.isSaving,
                size = GarderelButtonSize.Large,
                fullWidth = true,
            )
            // Trailing space so the save button does not sit flush against the end of the scrolled
            // content.
            Spacer(Modifier.height(16.dp))
        }
    }
}
