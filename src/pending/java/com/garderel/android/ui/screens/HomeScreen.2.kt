package com.garderel.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.theme.GarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeUiState
import com.garderel.shared.home.HomeViewModel

// Keeps the view model informed of whether the home screen is at least started.
private fun observeHomeVisible(
    lifecycle: Lifecycle,
    viewModel: HomeViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START) {
            viewModel.setHomeVisible(true)
        }
        // Pause and resume are ignored, so visibility runs from ON_START to ON_STOP.
        if (event == Lifecycle.Event.ON_STOP) {
            viewModel.setHomeVisible(false)
        }
    }
    lifecycle.addObserver(observer)
    // Seeds visibility from the current state; STARTED and RESUMED both count as visible.
    viewModel.setHomeVisible(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    return scope.onDispose {
        // Removed first, so no later ON_START can set visibility back to true after disposal.
        lifecycle.removeObserver(observer)
        // Leaving composition always reports hidden, even while the lifecycle is still started.
        viewModel.setHomeVisible(false)
    }
}

@Composable
private fun HomeProfileButton(
    state: HomeUiState,
    onOpenProfile: () -> Unit,
    labels: HomeLabels,
    colors: GarderelColors,
) {
    Box(
        Modifier
            .padding(start = 12.dp)
            .size(42.dp)
            .then(
                if (state.hasGarderelAccess) {
                    Modifier.border(
                        width = 2.5.dp,
                        brush = Brush.linearGradient(
                            listOf(
                                colors.access_gold,
                                colors.access_highlight,
                                colors.access_gold,
                                colors.access_deep,
                            ),
                        ),
                        shape = CircleShape,
                    )
                } else {
                    // The empty Modifier keeps the chain unchanged when there is no access ring.
                    Modifier
                },
            )
            .clip(CircleShape)
            .clickable(onClick = onOpenProfile)
            .semantics {
                contentDescription = labels.profileTitle
                // Without access the state description is empty rather than a negative label.
                stateDescription = if (state.hasGarderelAccess) labels.garderelAccessActive else ""
            },
        contentAlignment = Alignment.Center,
    ) {
        // The 36dp avatar inside the 42dp box leaves a 3dp margin each side, which the 2.5dp ring
        // border sits in.
        GarderelRemoteImage(state.userAvatarUrl, Modifier.size(36.dp).clip(CircleShape))
    }
}

@Composable
private fun HomeNotificationsButton(
    onNotifications: () -> Unit,
    labels: HomeLabels,
    unreadCount: Int,
    colors: GarderelColors,
) {
    Box(Modifier.padding(end = 4.dp), contentAlignment = Alignment.TopStart) {
        IconButton(
            onClick = onNotifications,
            modifier = Modifier.semantics {
                contentDescription = labels.notificationsTitle
                // Announces the exact count, including "0" and values above 99, even though the
                // badge caps at "99+".
                stateDescription = unreadCount.toString()
            },
        ) {
            Icon(
                painterResource(GarderelIcon.Notification.resId()),
                contentDescription = null,
                tint = colors.text_primary,
            )
        }
        // Zero or negative counts show no badge.
        if (unreadCount > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-2).dp, y = 4.dp)
                    .defaultMinSize(minWidth = 18.dp, minHeight = 18.dp)
                    .clip(CircleShape)
                    .background(colors.primary)
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // For example, 7 shows "7" and 100 shows "99+".
                val txt = if (unreadCount > 99) "99+" else unreadCount.toString()
                Text(
                    txt,
                    color = colors.white,
                    style = GarderelType.caption,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
