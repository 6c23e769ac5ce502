/*
 * Forwards a request to open an attachment to the view model, passing the nullable URL, title,
 * extension and image flag in the same order.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class OpenAttachmentReference(
    private val viewModel: ChatViewModel,
) : (String?, String, String, Boolean) -> Unit {
    override fun invoke(
        url: String?,
        title: String,
        ext: String,
        isImage: Boolean,
    ) {
        viewModel.openAttachment(url, title, ext, isImage)
    }
}
