/*
 * Finds a folder's content type from its index by passing the folder at that index in items to
 * contentType.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactFolder

class FolderContentTypeByIndex(
    private val contentType: (ContactFolder) -> Any?,
    private val items: List<ContactFolder>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
