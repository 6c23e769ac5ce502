/*
 * Gathers thirty-four text values into one immutable object, apparently the labels for a screen's
 * tabs, sections, visibility toggles, add menu, link form and actions.
 */
package com.garderel.shared.stand

/**
 * Every parameter is a required non-null String with no default, so callers must supply all texts
 * at construction; as a data class, instances with equal strings compare equal, and copy can swap
 * single labels.
 */
data class StandLabels(
    val title: String,
    val tabAbout: String,
    val tabMaterials: String,
    val materialsEmpty: String,
    val sectionStandOnly: String,
    val sectionCatalog: String,
    val sectionHidden: String,
    val lockedHint: String,
    val privateNote: String,
    val makePrivate: String,
    val makePublic: String,
    val visibilityHint: String,
    val onStand: String,
    val hideAction: String,
    val showAction: String,
    val hiddenHint: String,
    val add: String,
    val upload: String,
    val takePhoto: String,
    val fromGallery: String,
    val fromFiles: String,
    val addLink: String,
    val uploading: String,
    val linkTitleHint: String,
    val linkUrlHint: String,
    val cancel: String,
    val open: String,
    val rename: String,
    val deleteAction: String,
    val descriptionTitle: String,
    val descriptionEmpty: String,
    val managersTitle: String,
    val save: String,
    val retry: String,
)
