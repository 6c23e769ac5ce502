/*
 * Builds the row content for each index of a folder list. The folder at the index becomes a
 * FolderRow labelled with countLabel applied to its count, and a click passes the whole folder to
 * onOpenFolder.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.garderel.shared.contacts.ContactFolder
import com.garderel.shared.contacts.ContactsLabels

fun FolderItem(
    items: List<ContactFolder>,
    labels: ContactsLabels,
    countLabel: (Int) -> String,
    onOpenFolder: (ContactFolder) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val folder = items[index]
    FolderRow(
        folder = folder,
        labels = labels,
        countLabel = countLabel(folder.count),
        onClick = { onOpenFolder(folder) }
    )
}
