/*
 * Chooses the top-level screen from the app view model's state: a splash while loading, the
 * signed-in content inside email-scoped view models, the auth screens, a waiting-confirmation
 * screen or a connection error. Alongside this, it watches the pending deep link and, only while
 * the user is signed out or unconfirmed, opens it in rewritten form and reports it consumed. The
 * auth screens move among themselves through a local route rather than the shared state.
 */
package com.garderel.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.R
import com.garderel.android.ui.components.GarderelLoader
import com.garderel.android.ui.files.FileOpener
import com.garderel.android.ui.screens.ConnectionErrorScreen
import com.garderel.android.ui.screens.ForgotPasswordScreen
import com.garderel.android.ui.screens.LoginScreen
import com.garderel.android.ui.screens.RegisterScreen
import com.garderel.android.ui.screens.WaitingConfirmationScreen
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.session.AppState
import com.garderel.shared.session.AppViewModel

/**
 * Root flow. Decides what to show purely from the shared [AppViewModel] state.
 */
@Composable
fun AppNavHost(
    onAuthorized: () -> Unit = {},
    appVm: AppViewModel = viewModel(),
) {
    val state by appVm.state.collectAsStateWithLifecycle()
    val pendingLink by AppDeeplinks.pending.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // While on the auth wall, a pending "/q/" link is opened as its "/join/" form
    // and marked consumed.
    LaunchedEffect(state, pendingLink) {
        // Copied to a local because a delegated property cannot be smart-cast, so the null check
        // below would not make it non-null. The effect restarts whenever the state or the link
        // changes, so a link that arrived earlier is handled as soon as the user reaches the auth
        // wall.
        val link = pendingLink
        if ((state is AppState.NotAuthorized || state is AppState.PendingConfirmation) &&
            link != null && link.startsWith("https://") && link.contains("/q/")
        ) {
            FileOpener.openLink(ctx, link.replace("/q/", "/join/"))
            // The original link, not the rewritten one, is reported as consumed.
            AppDeeplinks.consumed(link)
        }
    }

    // Binding the state to s lets each branch smart-cast it to read user or email.
    when (val s = state) {
        AppState.Loading -> LoadingScreen()
        is AppState.Authorized -> {
            // Keyed on the email, so onAuthorized runs once per signed-in user instead of on every
            // recomposition.
            LaunchedEffect(s.user.email) { onAuthorized() }

            // View models are scoped to the signed-in user's email.
            ScopedViewModels(s.user.email) {
                AuthorizedContent()
            }
        }
        AppState.NotAuthorized -> AuthFlow()
        // Registered, awaiting confirmation.
        is AppState.PendingConfirmation -> WaitingConfirmationScreen(email = s.email)
        // Connection failed — an error screen, not a login wall.
        AppState.ConnectionFailed -> ConnectionErrorScreen()
    }
}

@Composable
private fun LoadingScreen() {
    val colors = LocalGarderelColors.current
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The full splash logo above the loader.
            Image(
                painterResource(R.drawable.splash_logo_full),
                contentDescription = null,
                modifier = Modifier.size(160.dp),
            )
            GarderelLoader(size = 28)
        }
    }
}

// Login / register / forgot-password screens inside the auth wall; the current
// route is kept in local state.
@Composable
private fun AuthFlow() {
    // The route is forgotten whenever AuthFlow leaves composition, so returning to the auth wall
    // always starts at Login.
    var route by remember { mutableStateOf(AuthRoute.Login) }
    when (route) {
        AuthRoute.Login -> LoginScreen(
            onRegister = { route = AuthRoute.Register },
            onForgotPassword = { route = AuthRoute.ForgotPassword },
        )
        AuthRoute.Register -> RegisterScreen(onBack = { route = AuthRoute.Login })
        AuthRoute.ForgotPassword -> ForgotPasswordScreen(onBack = { route = AuthRoute.Login })
    }
}
