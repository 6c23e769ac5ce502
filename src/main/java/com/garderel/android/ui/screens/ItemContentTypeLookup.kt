/*
 * Maps a list index to its item's content type by applying contentType to items[index].
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ThreadListItem

class ItemContentTypeLookup(
    private val contentType: (ThreadListItem) -> Any?,
    private val items: List<ThreadListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
