/*
 * Forwards a chosen attachment to the view model, passing its name, MIME type, size in bytes,
 * image flag and raw contents in the same order.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class SetAttachmentReference(
    private val viewModel: ChatViewModel,
) : (String, String, Long, Boolean, ByteArray) -> Unit {
    override fun invoke(
        fileName: String,
        mime: String,
        sizeBytes: Long,
        isImage: Boolean,
        bytes: ByteArray,
    ) {
        viewModel.setAttachment(fileName, mime, sizeBytes, isImage, bytes)
    }
}
