/*
 * Shows a single settings card whose one row opens the password change, with the title and row
 * text taken from SecurityMenuViewModel.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.SettingsRow
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.profile.SecurityMenuViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

/** The security page of the profile: its one entry leads to the password change. */
@Composable
fun SecurityMenuScreen(
    onBack: () -> Unit,
    onChangePassword: () -> Unit,
    vm: SecurityMenuViewModel = viewModel(),
) {
    // The back arrow calls onBack; the content applies both the scaffold's insets and the shared
    // screen margin.
    GarderelScaffold(title = vm.title, onBack = onBack) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(horizontal = SpacingScreenHorizontal)) {
            Spacer(Modifier.height(8.dp))
            GarderelCard {
                // The row only forwards the tap to onChangePassword; no view model call happens
                // here.
                SettingsRow(vm.changePassword, GarderelIcon.Lock, GarderelAccent.Blue, onClick = onChangePassword)
            }
        }
    }
}
