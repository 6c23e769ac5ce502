package com.garderel.shared.images

import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider

/** Builds crop dialog labels from the app's localized string table. */
fun ResourceProvider.imageCropLabels(): ImageCropLabels = ImageCropLabels(
    title = string(AppString.ImageCropTitle),
    hint = string(AppString.ImageCropHint),
    zoom = string(AppString.ImageCropZoom),
    rotate = string(AppString.ImageCropRotate),
    apply = string(AppString.CropApply),
    cancel = string(AppString.ActionCancel),
    loading = string(AppString.Loading),
)
