/*
 * Shows the languages from a LanguageViewModel as one card of choice rows and marks the entry
 * whose code matches the collected current language. Tapping a row only passes that language to
 * vm.select, so the mark moves once current emits the new value.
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
import com.garderel.shared.localization.LanguageViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

/** Single-select screen for the app language. */
@Composable
fun LanguageScreen(
    onBack: () -> Unit,
    vm: LanguageViewModel = viewModel(),
) {
    // Collection follows the lifecycle, pausing while the screen is below STARTED, and selected
    // decides which row is marked.
    val selected by vm.current.collectAsStateWithLifecycle()
    GarderelScaffold(vm.title, onBack) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = SpacingScreenHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            GarderelCard {
                vm.available.forEachIndexed { i, lang ->
                    if (i > 0) SettingsDivider(16.dp)
                    // Matched by code rather than object identity, so an entry in available with
                    // the same code counts as selected even if it is a different instance.
                    ChoiceRow(lang.displayName, lang.code == selected.code) {
                        vm.select(lang)
                    }
                }
            }
        }
    }
}
