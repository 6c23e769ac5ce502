/*
 * Holds one picked attachment's file name, MIME type, size label, image flag and raw bytes.
 */
package com.garderel.shared.chat

data class SelectedAttachment(
    val fileName: String,
    val mime: String,
    val sizeLabel: String,
    val isImage: Boolean,
    val bytes: ByteArray,
)
