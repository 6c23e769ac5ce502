package com.garderel.shared.profile

import com.garderel.shared.images.ImageCropLabels

/**
 * Pre-resolved UI strings for the personal-info screen.
 */
public data class PersonalInfoLabels(
    val crop: ImageCropLabels,
    val title: String,
    val firstNameHint: String,
    val lastNameHint: String,
    val phoneHint: String,
    val positionHint: String,
    val save: String,
    val changePhoto: String,
    val saved: String,
    val dismiss: String,
)
