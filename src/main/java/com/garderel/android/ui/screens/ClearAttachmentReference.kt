/*
 * Exposes the view model's attachment clearing as a no-argument function object.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class ClearAttachmentReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearAttachment()
    }
}
