package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.ErrorState
import com.garderel.android.ui.components.GarderelDetailIconButton
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.exhibitions.ExhibitionDetailViewModel
import com.garderel.shared.home.OpenedChat

@Composable
fun ExhibitionDetailScreen(
    exhibitionId: String,
    onBack: () -> Unit,
    onOpenChat: (OpenedChat) -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenStand: (String) -> Unit,
    vm: ExhibitionDetailViewModel = viewModel(),
) {
    val state by vm.viewState.collectAsStateWithLifecycle()
    // Keyed on exhibitionId, so start runs again only when the id changes, not on every
    // recomposition.
    LaunchedEffect(exhibitionId) { vm.start(exhibitionId) }
    // Forward an opened chat once, then clear it in the ViewModel.
    val opened = state.openedChat
    LaunchedEffect(opened) {
        opened?.let { chat ->
            vm.consumeOpenedChat()
            onOpenChat(chat)
        }
    }
    val colors = LocalGarderelColors.current
    Box(modifier = Modifier.fillMaxSize().background(colors.background)) {
        val detail = state.detail
        // Content appears only once loading has finished and detail is present, so a reload shows
        // the skeleton or error even if earlier detail exists.
        if (!state.isLoading && detail != null) {
            DetailContent(state, detail, vm, onBack, onOpenCompany, onOpenStand)
        } else {
            // An error takes precedence over the skeleton.
            if (state.error != null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) { ErrorState(state.error!!, state.labels.retry, vm::retry) }
            } else {
                DetailSkeleton()
            }
            // Overlay keeps back navigation available on skeleton and error states.
            GarderelDetailIconButton(
                GarderelIcon.ArrowBack,
                onBack,
                { 1f },
                Modifier.align(Alignment.TopStart).statusBarsPadding().padding(spacingXs),
            )
        }
    }
}
