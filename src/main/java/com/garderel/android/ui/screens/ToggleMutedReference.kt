/*
 * Exposes the view model's mute toggling as a no-argument function object.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class ToggleMutedReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMuted()
    }
}
