package com.garderel.shared.images

/** Localized labels for the image crop dialog. */
data class ImageCropLabels(
    val title: String,
    val hint: String,
    val zoom: String,
    val rotate: String,
    val apply: String,
    val cancel: String,
    val loading: String,
)
