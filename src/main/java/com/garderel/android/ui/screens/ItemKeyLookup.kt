/*
 * Maps a list index to a non-null key by applying key to items[index].
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ThreadListItem

class ItemKeyLookup(
    private val key: (ThreadListItem) -> Any,
    private val items: List<ThreadListItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
