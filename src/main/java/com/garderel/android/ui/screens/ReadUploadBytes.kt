/*
 * Reads every byte at a content URI, closing the stream; null if none opens.
 */
package com.garderel.android.ui.screens

import android.content.ContentResolver
import android.net.Uri

internal fun readUploadBytes(
    resolver: ContentResolver,
    uri: Uri,
): ByteArray? = resolver.openInputStream(uri)?.use { it.readBytes() }
