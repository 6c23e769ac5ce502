/*
 * Finds the key for a folder index by applying key to the folder at that index in items.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactFolder

class FolderKeyByIndex(private val key: (ContactFolder) -> String, private val items: List<ContactFolder>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
