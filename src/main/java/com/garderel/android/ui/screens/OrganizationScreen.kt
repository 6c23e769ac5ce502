/*
 * Builds the organization profile screen in Compose. OrganizationScreen collects the view model's
 * state, owns the image pickers and the pending crop, and hands plain callbacks to
 * OrganizationContent, which adds the top-bar Edit and Cancel actions. OrganizationBody then shows
 * a loader, an error state or the scrollable profile, where the header, banner block, edit form or
 * read-only details depend on the editing flag and the info's canEdit. A picked image goes from a
 * picker launcher into pickedUri and cropTarget, through the crop dialog, and into the view
 * model's logo or banner upload, after which pickedUri is cleared so the dialog closes. Form
 * edits, category toggles and saves go straight to view model methods; inside the edit form, the
 * only locally kept UI state is whether the category search sheet is open.
 */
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.remember
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.shared.profile.OrganizationUiState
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.profile.OrganizationLabels
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.radiusM
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.profile.OrganizationInfo
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.res.painterResource
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelLoaderCentered
import com.garderel.android.ui.components.GarderelPrimaryButton
import com.garderel.android.ui.components.GarderelTextField
import com.garderel.android.ui.theme.spacingM
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.garderel.android.ui.components.GarderelFlowRow
import com.garderel.shared.profile.OrgCategoryChip
import androidx.compose.foundation.background
import com.garderel.android.ui.theme.SpacingScreenHorizontal

/**
 * Entry composable. It reads the view model state and wires each UI callback to a view model
 * method. The default model comes from viewModel(), so it is scoped to the nearest
 * ViewModelStoreOwner and outlives recompositions and configuration changes.
 */
@Composable
fun OrganizationScreen(
    onBack: () -> Unit,
    model: OrganizationViewModel = viewModel()
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // updates made while the screen is in the background are seen on return as the latest value.
    val state by model.viewState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the picked Uri across configuration changes and process recreation,
    // so a crop in progress reopens after rotation. A null value means no crop dialog is shown.
    var pickedUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Decides which upload the crop result goes to. It is saved alongside pickedUri so the two
    // stay paired after recreation. The initial value matters only until a picker returns, because
    // each launcher sets it before setting pickedUri.
    var cropTarget by rememberSaveable { mutableStateOf(ImageCropTarget.CompanyLogo) }

    // Two separate launchers let each callback know which slot the image was picked for, since
    // PickVisualMedia returns only a Uri. A null uri means the user left the picker without
    // choosing, and nothing changes.
    val logoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Both state writes happen in the same callback, so the dialog that appears for the
            // new pickedUri already sees the matching target.
            cropTarget = ImageCropTarget.CompanyLogo
            pickedUri = uri
        }
    }
    // Same flow as the logo launcher, but it tags the pick as CompanyBanner so onApply routes it
    // to uploadBanner.
    val bannerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            cropTarget = ImageCropTarget.CompanyBanner
            pickedUri = uri
        }
    }

    // Show the crop dialog while an image picked for the logo or banner is pending
    pickedUri?.let { uri ->
        ImageCropDialog(
            uri = uri,
            target = cropTarget,
            labels = state.labels.crop,
            onCancel = { pickedUri = null },
            onFailure = {
                pickedUri = null
                model.reportUploadError(tooLarge = false)
            },
            onApply = { upload ->
                when (cropTarget) {
                    // Logo uploads go to uploadLogo with the cropped bytes, file name and MIME
                    // type from the dialog. pickedUri is cleared afterwards, which removes the
                    // dialog on the next recomposition.
                    ImageCropTarget.CompanyLogo -> {
                        model.uploadLogo(upload.bytes, upload.fileName, upload.mimeType)
                        pickedUri = null
                    }
                    else -> {
                        // Every target other than CompanyLogo is treated as the banner. The only
                        // other value set in this file is CompanyBanner, so any further
                        // ImageCropTarget would also upload as a banner here.
                        model.uploadBanner(upload.bytes, upload.fileName, upload.mimeType)
                        pickedUri = null
                    }
                }
            }
        )
    }

    // Below this point the UI sees only state and lambdas. Method references such as model::load
    // bind to this model instance, and the two picker lambdas launch the photo picker limited to
    // images.
    OrganizationContent(
        state = state,
        onBack = onBack,
        onRetry = model::load,
        onStartEdit = model::startEdit,
        onCancelEdit = model::cancelEdit,
        onPickLogo = {
            logoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onDeleteLogo = model::deleteLogo,
        onPickBanner = {
            bannerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onDeleteBanner = model::deleteBanner,
        onNameChange = model::onNameChange,
        onCityChange = model::onCityChange,
        onPhoneChange = model::onPhoneChange,
        onWebsiteChange = model::onWebsiteChange,
        onDescriptionChange = model::onDescriptionChange,
        onToggleCategory = model::toggleCategory,
        onCategoryQueryChange = model::onCategoryQueryChange,
        onRetryCategories = model::retryCategories,
        onSave = model::save,
        onDismissError = model::dismissError
    )
}

/**
 * Wraps the body in the app scaffold with the title, the back action and the top-bar actions, and
 * forwards every body callback unchanged to OrganizationBody.
 */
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
    // The third argument is a composable slot for top-bar actions. The trailing lambda receives
    // the scaffold's content padding, which the body must apply.
    GarderelScaffold(
        labels.title,
        onBack,
        {
            // Edit is offered only to users allowed to edit and while not already editing
            val info = state.info
            // Example: with canEdit true and isEditing false, Edit shows. Once isEditing becomes
            // true, Edit hides and Cancel shows. While info is null during loading or after an
            // error, Edit never appears.
            if (info != null && info.canEdit && !state.isEditing) {
                TextButton(onClick = onStartEdit) {
                    Text(labels.edit, color = MaterialTheme.colorScheme.primary)
                }
            }
            // Cancel depends only on isEditing, not on info or canEdit, so a user who is editing
            // can always leave the form.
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

// Organization content: a loader, an error state, or the scrollable header, banner,
// edit form or read-only details once the info is available.
@Composable
fun OrganizationBody(
    state: OrganizationUiState, labels: OrganizationLabels,
    onRetry: () -> Unit, onPickLogo: () -> Unit, onDeleteLogo: () -> Unit,
    onDeleteBanner: () -> Unit, onPickBanner: () -> Unit,
    onNameChange: (String) -> Unit, onCityChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit, onWebsiteChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit, onToggleCategory: (String) -> Unit,
    onCategoryQueryChange: (String) -> Unit, onRetryCategories: () -> Unit, onSave: () -> Unit,
    onDismissError: () -> Unit, paddingValues: PaddingValues,
) {
    // The scaffold padding is applied here so the content sits below the top bar. The when
    // branches are checked in order: loading wins over an error, and an error wins over content.
    // If info is null with no loading and no error, nothing is drawn.
    Box(Modifier.fillMaxSize().padding(paddingValues)) {
        when {
            state.isContentLoading -> GarderelLoader(Modifier.align(Alignment.Center))
            // The !! is guarded by the null check in this branch's own condition.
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
                        .padding(horizontal = SpacingScreenHorizontal),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The column scrolls and uses imePadding so focused edit fields stay above the
                    // keyboard. Its 12dp spacing also applies between this small top spacer and
                    // the header.
                    Spacer(Modifier.height(4.dp))
                    // The header is shown in both modes; isEditing only decides whether the logo
                    // actions appear in it.
                    OrgHeader(
                        info = info, labels = labels, isEditing = state.isEditing,
                        isUploadingLogo = state.isUploadingLogo,
                        onPickLogo = onPickLogo, onDeleteLogo = onDeleteLogo
                    )
                    // The banner block needs both canEdit and isEditing, unlike the edit form
                    // below, which is chosen by isEditing alone.
                    if (info.canEdit && state.isEditing) {
                        Spacer(Modifier.height(spacingS))
                        OrgBannerBlock(
                            info = info, labels = labels,
                            busy = state.isBannerBusy,
                            onPick = onPickBanner, onDelete = onDeleteBanner
                        )
                    }
                    // An operation error is shown as a dismissible bar inside the content, so the
                    // profile stays visible. Dismissing it calls onDismissError.
                    state.operationError?.let {
                        OperationErrorBar(message = it, dismissLabel = labels.dismiss, onDismiss = onDismissError)
                    }
                    // The saved notice shows only outside edit mode, so it stays hidden during a
                    // new edit even if justSaved is still true.
                    if (state.justSaved && !state.isEditing) Text(labels.saved, color = MaterialTheme.colorScheme.secondary)
                    // Exactly one of the edit form or the read-only card is shown, chosen by
                    // isEditing.
                    if (state.isEditing) {
                        OrgEditForm(
                            state = state,
                            onNameChange = onNameChange, onCityChange = onCityChange,
                            onPhoneChange = onPhoneChange, onWebsiteChange = onWebsiteChange,
                            onDescriptionChange = onDescriptionChange, onToggleCategory = onToggleCategory,
                            onCategoryQueryChange = onCategoryQueryChange,
                            onRetryCategories = onRetryCategories, onSave = onSave
                        )
                    } else {
                        OrgReadOnly(info = info, labels = labels)
                    }
                    // A bottom gap keeps the last card or the save button off the screen edge when
                    // scrolled to the end.
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Banner card with a title and a small loader while busy, a preview of bannerUrl, and upload and
 * delete actions. Both actions are disabled while busy, so they cannot be tapped again during a
 * running operation.
 */
@Composable
private fun OrgBannerBlock(
    info: OrganizationInfo,
    labels: OrganizationLabels,
    busy: Boolean,
    onDelete: () -> Unit,
    onPick: () -> Unit,
) {
    // Colors here come from the app's own palette, while the header uses MaterialTheme colors.
    val colors = LocalGarderelColors.current
    GarderelCard(Modifier, true) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title all the width left after the loader, which keeps the
            // loader at the row's end.
            Text(
                labels.bannerTitle,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            if (busy) GarderelLoader(Modifier, 18)
        }
        Spacer(Modifier.height(spacingS))
        // The preview has a fixed 72dp height at full width and rounded corners of radiusM,
        // whatever the image's own aspect ratio.
        GarderelRemoteImage(
            url = info.bannerUrl,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .clip(RoundedCornerShape(radiusM)),
        )
        Spacer(Modifier.height(spacingXs))
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.Top,
        ) {
            // Upload only launches the picker. The actual upload starts after cropping, in
            // OrganizationScreen.
            TextButton(onClick = onPick, enabled = !busy) {
                Text(labels.bannerUpload, color = colors.primary)
            }
            // Deleting is offered only for a custom banner
            if (info.bannerIsCustom) {
                TextButton(onClick = onDelete, enabled = !busy) {
                    Text(labels.bannerDelete, color = colors.text_secondary)
                }
            }
        }
    }
}

// Header block: the company logo with its loader, the
// organization name and INN, and the logo change and delete actions.
@Composable
private fun OrgHeader(
    info: OrganizationInfo,
    labels: OrganizationLabels,
    isEditing: Boolean,
    isUploadingLogo: Boolean,
    onPickLogo: () -> Unit,
    onDeleteLogo: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box centers the upload loader over the 64dp logo, so progress shows without shifting
        // the layout.
        Box(contentAlignment = Alignment.Center) {
            CompanyLogo(info.logoUrl, 64)
            if (isUploadingLogo) {
                GarderelLoader(size = 22)
            }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(info.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The INN line is omitted when inn is null. Otherwise it reads as label, colon, value:
            // innLabel "X" and inn "123" give "X: 123".
            info.inn?.let {
                Text(
                    "${labels.innLabel}: $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Logo actions appear only in edit mode. Both are disabled while a logo upload runs,
            // which also blocks deleting the logo mid-upload.
            if (isEditing) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    TextButton(onClick = onPickLogo, enabled = !isUploadingLogo) {
                        Text(labels.changeLogo, color = MaterialTheme.colorScheme.primary)
                    }
                    // Delete is offered only when logoIsCustom is true; otherwise only the change
                    // action shows.
                    if (info.logoIsCustom) {
                        TextButton(onClick = onDeleteLogo, enabled = !isUploadingLogo) {
                            Text(labels.logoDelete, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Read-only card listing fields in a fixed order: city, phone, website, description, then
 * categories if there are any. OrgField skips null values, so an organization with only a city
 * shows a single row.
 */
@Composable
private fun OrgReadOnly(info: OrganizationInfo, labels: OrganizationLabels) {
    GarderelCard(padding = true) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OrgField(labels.cityHint, info.city)
            OrgField(labels.phoneHint, info.phone)
            OrgField(labels.websiteHint, info.website)
            OrgField(labels.descriptionHint, info.description)
            // The title and chips are both skipped for an empty category list, so no empty heading
            // appears.
            if (info.categories.isNotEmpty()) {
                Text(
                    labels.categoriesTitle,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Every category is shown as selected; taps are ignored.
                CategoryChips(
                    info.categories,
                    info.categories.map { it.id },
                    false,
                    {},
                )
            }
        }
    }
}

/**
 * Renders a label above its value, or nothing at all when the value is null. An empty string is
 * still rendered, as an empty value line.
 */
@Composable
private fun OrgField(label: String, value: String?) {
    if (value == null) return
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Edit-mode form: the text-field card, the category counter and hint, the selected chips, an add
 * button that opens a search sheet, and the save button. All values and flags come from state;
 * edits travel through the callbacks and come back as new state.
 */
@Composable
private fun OrgEditForm(
    state: OrganizationUiState,
    onNameChange: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onWebsiteChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
    onToggleCategory: (String) -> Unit,
    onCategoryQueryChange: (String) -> Unit,
    onRetryCategories: () -> Unit,
    onSave: () -> Unit,
) {
    // remember, not rememberSaveable, so the sheet closes on a configuration change. It also
    // resets whenever the form leaves composition, for example after cancelling the edit.
    var sheetVisible by remember { mutableStateOf(false) }
    val labels = state.labels

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        GarderelCard(Modifier, true) {
            // orgEditFormContent is a ColumnScope extension, so it can only be called inside a
            // column scope such as the card's content.
            orgEditFormContent(state, labels, onNameChange, onCityChange, onPhoneChange, onWebsiteChange, onDescriptionChange)
        }

        // The header joins the title and state.categoriesCounter with a middle dot; the counter
        // text is used exactly as the state provides it.
        Text(
            "${labels.categoriesTitle} · ${state.categoriesCounter}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            labels.categoriesMaxHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Selected chips act as toggles: tapping one calls onToggleCategory with its id. Removing
        // a category therefore uses the same callback as adding one from the sheet. The chips are
        // disabled while saving.
        CategoryChips(
            categories = state.selectedCategories,
            selectedIds = state.selectedCategoryIds,
            enabled = !state.isSaving,
            onToggle = onToggleCategory,
        )

        // The add button shows only when canAddCategory is true. The limit itself is decided by
        // the state, not here.
        if (state.canAddCategory) {
            Row(
                modifier = Modifier
                    .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.4f), RoundedCornerShape(50))
                    .clickable {
                        // The query is reset to empty before the sheet opens, so each opening
                        // starts a fresh search instead of showing the previous text.
                        onCategoryQueryChange("")
                        sheetVisible = true
                    }
                    .padding(horizontal = spacingS, vertical = spacingXs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingXs),
            ) {
                Icon(
                    painterResource(GarderelIcon.Add.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    labels.categoryAdd,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        if (sheetVisible) {
            // skipPartiallyExpanded opens the sheet fully expanded. Dismissing it by swipe or
            // scrim only hides it and changes no selection.
            ModalBottomSheet(
                onDismissRequest = { sheetVisible = false },
                sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            ) {
                // fillMaxHeight(0.7f) limits the sheet to 70% of the available height, and
                // imePadding keeps the search field and list above the keyboard.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.7f)
                        .imePadding()
                        .padding(spacingM),
                    verticalArrangement = Arrangement.spacedBy(spacingS),
                ) {
                    Text(labels.categoryAdd, style = MaterialTheme.typography.titleMedium)
                    GarderelTextField(
                        value = state.categoryQuery,
                        onValueChange = onCategoryQueryChange,
                        label = labels.categorySearch,
                    )
                    // The sheet body checks loading first, then an error with retry, then an empty
                    // message, then the list. With no loading and no error, an empty
                    // availableCategories shows categoryEmpty.
                    when {
                        state.categoriesLoading -> GarderelLoaderCentered()
                        state.categoryError != null -> ErrorState(
                            message = state.categoryError!!,
                            retryLabel = labels.retry,
                            onRetry = onRetryCategories,
                        )
                        state.availableCategories.isEmpty() -> Text(
                            labels.categoryEmpty,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        else -> LazyColumn {
                            // Items are keyed by chip id, so the ids in availableCategories must
                            // be unique; LazyColumn throws on duplicate keys.
                            items(state.availableCategories, key = { it.id }) { chip ->
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Tapping an item toggles it by id and closes the
                                            // sheet at once, so each opening adds one category.
                                            onToggleCategory(chip.id)
                                            sheetVisible = false
                                        }
                                        .padding(spacingS),
                                ) {
                                    Text(chip.name, color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Save is enabled by canSubmit and shows a loading state while isSaving is true. During
        // that time the fields and chips are also disabled.
        GarderelPrimaryButton(
            text = labels.save,
            onClick = onSave,
            enabled = state.canSubmit,
            loading = state.isSaving,
            size = GarderelButtonSize.Large,
            fullWidth = true,
        )
    }
}

// Read/write access to the edit form's local boolean flag.
private fun shouldShowOrgEditForm(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning value on a Compose MutableState schedules recomposition of every composable that reads
 * it.
 */
private fun setOrgEditFormActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/** Content of the organization edit card: the name, city, phone, website and description fields. */
@Composable
private fun ColumnScope.orgEditFormContent(
    state: OrganizationUiState,
    labels: OrganizationLabels,
    onNameChange: (String) -> Unit,
    onCityChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onWebsiteChange: (String) -> Unit,
    onDescriptionChange: (String) -> Unit,
) {
    // Fields are spaced 16dp apart. Each one shows its value and error from state.form and is
    // disabled while saving, so the text cannot change mid-save.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        GarderelTextField(
            value = state.form.name.value,
            onValueChange = onNameChange,
            label = labels.nameHint,
            error = state.form.name.error,
            enabled = !state.isSaving,
        )
        GarderelTextField(
            value = state.form.city.value,
            onValueChange = onCityChange,
            label = labels.cityHint,
            error = state.form.city.error,
            enabled = !state.isSaving,
        )
        // The phone and website fields only switch the keyboard type. Input is not filtered here,
        // so any check result comes back through form.phone.error and form.website.error.
        GarderelTextField(
            value = state.form.phone.value,
            onValueChange = onPhoneChange,
            label = labels.phoneHint,
            error = state.form.phone.error,
            enabled = !state.isSaving,
            keyboardType = KeyboardType.Phone,
        )
        GarderelTextField(
            value = state.form.website.value,
            onValueChange = onWebsiteChange,
            label = labels.websiteHint,
            error = state.form.website.error,
            enabled = !state.isSaving,
            keyboardType = KeyboardType.Uri,
        )
        // singleLine = false lets the description wrap and grow over several lines.
        GarderelTextField(
            value = state.form.description.value,
            onValueChange = onDescriptionChange,
            label = labels.descriptionHint,
            error = state.form.description.error,
            enabled = !state.isSaving,
            singleLine = false,
        )
    }
}

/** Flow-row of category chips. */
@Composable
private fun CategoryChips(
    categories: List<OrgCategoryChip>,
    selectedIds: List<String>,
    enabled: Boolean,
    onToggle: (String) -> Unit,
) {
    // Chips keep 8dp gaps both ways and wrap onto a new line when the row is full.
    GarderelFlowRow(
        horizontalSpacing = 8.dp,
        verticalSpacing = 8.dp,
    ) {
        // Chips match selection by id, not display name, so duplicate ids in selectedIds
        // change nothing. An empty category list renders an empty row.
        categories.forEach { category ->
            FilterChip(
                selected = category.id in selectedIds,
                onClick = { onToggle(category.id) },
                label = { Text(category.name) },
                enabled = enabled,
                leadingIcon = if (category.id in selectedIds) {
                    {
                        // Only selected chips get the check icon. Unselected chips pass null, so
                        // no icon is drawn for them.
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                } else {
                    null
                },
            )
        }
    }
}

// Content of the category chip layout: one pill per chip, highlighted when its id is selected,
// clickable and showing a close icon only when the chips can be edited.
@Composable
private fun CategoryChipItems(
    chips: List<OrgCategoryChip>,
    selectedIds: List<String>,
    removable: Boolean,
    onSelect: (String) -> Unit,
) {
    // Selection is found by id, with a linear search of selectedIds for each chip.
    chips.forEach { chip ->
        val selected = selectedIds.contains(chip.id)
        // A 999dp corner radius gives a full pill whatever the chip's height. The border and the
        // fill both switch to primary when the chip is selected, and the click is enabled only
        // when removable.
        Row(
            modifier = Modifier
                .border(
                    1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                    RoundedCornerShape(999.dp),
                )
                .background(
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(999.dp),
                )
                .clickable(enabled = removable) { onSelect(chip.id) }
                .padding(horizontal = spacingS, vertical = spacingXs),
            horizontalArrangement = Arrangement.spacedBy(spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // On a selected chip the text color switches to onPrimary so it contrasts with the
            // primary fill.
            Text(
                text = chip.name,
                style = MaterialTheme.typography.bodyMedium,
                color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            )
            // The close icon is shown under the same removable flag that enables the click.
            if (removable) {
                Icon(
                    painter = painterResource(GarderelIcon.Close.resId()),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}
