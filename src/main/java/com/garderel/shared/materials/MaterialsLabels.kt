package com.garderel.shared.materials

/**
 * Platform-agnostic UI strings for the materials library.
 *
 * @property title Screen title.
 * @property open Open action.
 * @property upload Upload action.
 * @property add Add entry.
 * @property takePhoto Capture from camera.
 * @property fromGallery Pick a photo from the gallery.
 * @property fromFiles Pick any file.
 * @property addLink Add an external link.
 * @property rename Rename action.
 * @property deleteAction Delete action.
 * @property cancel Cancel action.
 * @property save Save action.
 * @property visibilityPublic Public-visibility option.
 * @property visibilityContacts Contacts-visibility option.
 * @property visibilityHint Visibility helper text.
 * @property uploading Upload-in-progress caption.
 * @property linkUrlHint Link URL field hint.
 * @property linkTitleHint Link title field hint.
 * @property manageHint Owner management hint.
 * @property empty Empty-state message.
 * @property retry Retry action.
 */
data class MaterialsLabels(
    val title: String,
    val open: String,
    val upload: String,
    val add: String,
    val takePhoto: String,
    val fromGallery: String,
    val fromFiles: String,
    val addLink: String,
    val rename: String,
    val deleteAction: String,
    val cancel: String,
    val save: String,
    val visibilityPublic: String,
    val visibilityContacts: String,
    val visibilityHint: String,
    val uploading: String,
    val linkUrlHint: String,
    val linkTitleHint: String,
    val manageHint: String,
    val empty: String,
    val retry: String,
)
