package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

/**
 * Forwards all five arguments in the same order to setAttachment, unchecked.
 */
internal class SetAttachmentReference(
    private val viewModel: ChatViewModel,
) : (String, String, Long, Boolean, ByteArray) -> Unit {
    override fun invoke(
        p1: String,
        p2: String,
        p3: Long,
        p4: Boolean,
        p5: ByteArray,
    ) {
        viewModel.setAttachment(p1, p2, p3, p4, p5)
    }
}
