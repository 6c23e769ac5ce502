/*
 * Callable action that passes the stored item's id to onMoveToInbox when invoked.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ThreadListItem

internal class MoveToInboxAction(
    private val onMoveToInbox: (String) -> Unit,
    private val item: ThreadListItem,
) : () -> Unit {
    override fun invoke() {
        onMoveToInbox(item.id)
    }
}
