/*
 * Exposes dismissal of the view model's mute error as a no-argument function object.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class DismissMuteErrorReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMuteError()
    }
}
