/*
 * Queries a content URI and returns the display name from the first row, closing the cursor.
 */
package com.garderel.android.ui.screens

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

internal fun uploadDisplayName(
    resolver: ContentResolver,
    uri: Uri,
): String? =
    resolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // Null when the column is missing or the cursor has no rows.
        if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
    }
