/*
 * Holds a fixed set of text strings, plus a nested ImageCropLabels, as one immutable data value
 * with generated equality and copy.
 */
package com.garderel.shared.profile

import com.garderel.shared.images.ImageCropLabels

/**
 * No parameter has a default, so every caller must pass every string, and adding a field breaks
 * existing constructor calls unless it gets a default.
 */
data class OrganizationLabels(
    val crop: ImageCropLabels,
    val title: String,
    val nameHint: String,
    val innLabel: String,
    val cityHint: String,
    val phoneHint: String,
    val websiteHint: String,
    val descriptionHint: String,
    val categoriesTitle: String,
    val categoriesMaxHint: String,
    val categoryAdd: String,
    val categorySearch: String,
    val categoryEmpty: String,
    val edit: String,
    val save: String,
    val cancel: String,
    val changeLogo: String,
    val bannerTitle: String,
    val bannerDelete: String,
    val logoDelete: String,
    val bannerUpload: String,
    val saved: String,
    val retry: String,
    val dismiss: String,
)
