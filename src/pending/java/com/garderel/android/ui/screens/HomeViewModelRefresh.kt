package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A zero-argument reference to refresh; invoke throws unless the receiver is a HomeViewModel.
 */
internal class HomeViewModelRefresh(viewModel: Any?) :
    FunctionReferenceImpl(
        0,
        viewModel,
        HomeViewModel::class.java,
        "refresh",
        "refresh()V",
        0
    ),
    Function0<Unit> {
    override fun invoke() {
        (this.receiver as HomeViewModel).refresh()
    }
}
