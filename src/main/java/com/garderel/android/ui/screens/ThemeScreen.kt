/*
 * Shows a settings screen with a back action that lists the view model's theme options as rows in
 * one card. The row equal to the current mode is shown as selected, and tapping a row passes its
 * option to vm.select.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.ChoiceRow
import com.garderel.android.ui.components.SettingsDivider
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.shared.theme.ThemeViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

@Composable
fun ThemeScreen(
    onBack: () -> Unit,
    vm: ThemeViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so new mode values recompose the rows only while the
    // screen is at least started.
    val mode by vm.mode.collectAsStateWithLifecycle()
    GarderelScaffold(title = vm.title, onBack = onBack) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner).padding(horizontal = SpacingScreenHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            GarderelCard {
                // Dividers go only between rows: index 0 gets none, so three options give two
                // dividers.
                vm.available.forEachIndexed { index, option ->
                    if (index > 0) SettingsDivider(16.dp)
                    // The selected state reads mode rather than the tapped option, so the checked
                    // row follows whatever mode the view model emits.
                    ChoiceRow(
                        title = vm.label(option),
                        selected = option == mode,
                        onClick = { vm.select(option) },
                    )
                }
            }
        }
    }
}
