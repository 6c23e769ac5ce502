package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.home.HomeViewModel
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun HomeScreen(
    onOpenProfile: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    notificationsUnread: Int = 0,
    onOpenContact: (String) -> Unit = {},
    onOpenContacts: () -> Unit = {},
    onOpenExhibitions: () -> Unit = {},
    onOpenExhibitionDetail: (String) -> Unit = {},
    onOpenCompany: (String) -> Unit = {},
    onOpenMaterials: (String) -> Unit = {},
    onEditOrganization: () -> Unit = {},
    onOpenSearch: () -> Unit = {},
    onOpenStand: (String, Boolean) -> Unit = { _, _ -> },
    vm: HomeViewModel = viewModel(),
) {
    val state by vm.viewState.collectAsStateWithLifecycle()
    val s = state.labels
    val colors = LocalGarderelColors.current
    // Runs once each time the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        vm.refreshOrganization()
    }
    // Recommendations run only while this destination is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on lifecycle and vm, so a new owner or view model removes the old observer before a
    // new one is added.
    DisposableEffect(lifecycle, vm) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> vm.startRecommendations()
                    Lifecycle.Event.ON_PAUSE -> vm.stopRecommendations()
                    // Pause only stops recommendations; data is dropped only when the owner is
                    // destroyed.
                    Lifecycle.Event.ON_DESTROY -> vm.clearRecommendations()
                    else -> Unit
                }
            }
        lifecycle.addObserver(observer)
        // When composition starts with the lifecycle already resumed, recommendations start here
        // at once. startRecommendations can also be reached through ON_RESUME on the same path, so
        // it has to tolerate repeated calls.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) vm.startRecommendations()
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition while the owner is still resumed delivers no ON_PAUSE, so this
            // stop keeps recommendations from running after the screen is gone. Clearing happens
            // only on ON_DESTROY.
            vm.stopRecommendations()
        }
    }
    GarderelScaffold(
        title = s.title,
        actions = {
            HeaderIconButton(
                Icons.Outlined.Notifications,
                s.notifications,
                notificationsUnread,
                onOpenNotifications,
            )
        },
        navigationIcon = {
            val me = state.currentMember
            if (me == null) {
                // Profile button with a 48dp touch target.
                Surface(
                    color = colors.primarySoft,
                    contentColor = colors.primary,
                    shape = CircleShape,
                    modifier =
                        Modifier
                            .padding(start = 4.dp, end = 2.dp)
                            .size(48.dp)
                            .semantics { contentDescription = s.myProfile },
                ) {
                    // The button fills the 48dp circle so the whole surface takes taps. The icon
                    // has no description because the surface's semantics already carry the label,
                    // so it is announced once.
                    IconButton(
                        onClick = onOpenProfile,
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        Icon(
                            Icons.Filled.Person,
                            contentDescription = null,
                            modifier = Modifier.size(HomeLayoutSpec.Metrics.PROFILE_ICON_DP),
                        )
                    }
                }
            } else {
                // The row is at least the minimum interactive height, so the avatar stays an
                // adequate touch target. indication = null means no ripple appears on tap.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier =
                        Modifier
                            .heightIn(min = LocalMinimumInteractiveComponentSize.current)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                role = Role.Button,
                                onClick = onOpenProfile,
                            ).padding(start = 8.dp, end = 4.dp),
                ) {
                    MemberBadge(
                        member = me,
                        modifier = Modifier.size(MemberTier.AvatarSize.POPOVER),
                    )
                    if (HomeLayoutSpec.Presence.SHOW_TOOLBAR_PROFILE_ETA) {
                        // Wall-clock time of the last location update, next to the avatar.
                        Spacer(Modifier.width(8.dp))
                        // updatedAtMs is epoch milliseconds rendered in the device's current zone,
                        // so the same update shows different clock times in different zones.
                        Text(
                            text =
                                Instant
                                    .ofEpochMilli(me.location.updatedAtMs)
                                    .atZone(ZoneId.systemDefault())
                                    .format(DateTimeFormatter.ofPattern(HomeLayoutSpec.Presence.TIME_PATTERN)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
        centerTitle = true,
    ) { pad ->
        HomeContent(
            s,
            onOpenSearch,
            vm,
            state,
            onOpenContact,
            onOpenContacts,
            onOpenStand,
            onOpenExhibitions,
            onOpenExhibitionDetail,
            onOpenCompany,
            onOpenMaterials,
            onEditOrganization,
            pad,
        )
    }
}
