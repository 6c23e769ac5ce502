/*
 * Exposes the view model's loadMore call as a no-argument function object.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.chat.ChatViewModel

internal class LoadMoreReference(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMore()
    }
}
