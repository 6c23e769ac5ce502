/*
 * Callable action that hands the whole stored item, not its id, to onOpenThread.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ThreadListItem

internal class OpenThreadAction(
    private val onOpenThread: (ThreadListItem) -> Unit,
    private val item: ThreadListItem,
) : () -> Unit {
    override fun invoke() {
        onOpenThread(item)
    }
}
