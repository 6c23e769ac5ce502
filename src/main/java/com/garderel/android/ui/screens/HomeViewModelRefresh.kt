package com.garderel.android.ui.screens

import com.garderel.shared.home.HomeViewModel

/** The reference `viewModel::refresh`, bound to a HomeViewModel. */
internal fun HomeViewModelRefresh(viewModel: HomeViewModel): () -> Unit = viewModel::refresh
