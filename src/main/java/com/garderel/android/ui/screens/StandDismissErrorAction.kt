package com.garderel.android.ui.screens

import com.garderel.shared.stand.StandViewModel

// Callback that forwards to StandViewModel.dismissError on the captured view model.
internal class StandDismissErrorAction(
    private val viewModel: StandViewModel,
) : () -> Unit {
    /**
     * Takes no arguments, so it can be passed anywhere a () -> Unit callback is expected.
     */
    override fun invoke() {
        viewModel.dismissError()
    }
}
