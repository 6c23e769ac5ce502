/*
 * Exposes the view model's send as a function object that takes the message body.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class SendReference(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(body: String) {
        viewModel.send(body)
    }
}
