/*
 * Exposes the view model's retry as a one-argument function object that takes a pending item's
 * local key.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class RetryReference(
    private val viewModel: ChatViewModel,
) : (String) -> Unit {
    override fun invoke(localKey: String) {
        viewModel.retry(localKey)
    }
}
