/*
 * Callable action that passes the item's id to onMoveToBroadcast, fixing both at construction.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ThreadListItem

internal class MoveToBroadcastAction(
    private val onMoveToBroadcast: (String) -> Unit,
    private val item: ThreadListItem,
) : () -> Unit {
    override fun invoke() {
        onMoveToBroadcast(item.id)
    }
}
