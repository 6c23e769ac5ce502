package com.garderel.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.AuthScaffold
import com.garderel.android.ui.components.GarderelButtonSize
import com.garderel.android.ui.components.GarderelOutlinedButton
import com.garderel.shared.auth.AuthViewModel
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import org.koin.mp.KoinPlatform

// MainShell replaces this frame when the shell lands.
/** What the signed-in user sees: the app's name and a way to log out. */
@Composable
fun AuthorizedContent(model: AuthViewModel = viewModel()) {
    val resources = remember { KoinPlatform.getKoin().get<ResourceProvider>() }
    // Keyed on the language, so the texts follow a language switch.
    val language by resources.language.collectAsStateWithLifecycle()
    key(language) {
        AuthScaffold(resources.string(AppString.AppName), resources.string(AppString.SignedInAs)) {
            GarderelOutlinedButton(resources.string(AppString.Logout), model::logout, size = GarderelButtonSize.Large, fullWidth = true)
        }
    }
}
