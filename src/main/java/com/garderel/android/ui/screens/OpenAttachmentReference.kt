package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

/**
 * The first argument may be null and is passed through unchecked.
 */
internal class OpenAttachmentReference(
    private val viewModel: ChatViewModel,
) : (String?, String, String, Boolean) -> Unit {
    override fun invoke(
        p1: String?,
        p2: String,
        p3: String,
        p4: Boolean,
    ) {
        viewModel.openAttachment(p1, p2, p3, p4)
    }
}
