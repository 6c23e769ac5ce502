/*
 * Renders the profile and settings screen from the state of a ProfileViewModel. ProfileScreen
 * collects that state, turns a pending support thread id into a single navigation call, and passes
 * the state and view-model callbacks to the stateless ProfileContent. ProfileContent chooses which
 * cards to show from the offline, isPersonal and permission flags. It also keeps two local flags
 * that put a confirmation dialog in front of logout and speech-model deletion. PersonHero and
 * CompanyCard are clickable summary rows built from ProfileAvatar, CompanyLogo and ChevronIcon.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.SettingsDivider
import com.garderel.android.ui.components.SettingsRow
import com.garderel.android.ui.components.GarderelAccent
import com.garderel.android.ui.components.GarderelCard
import com.garderel.android.ui.components.GarderelConfirmDialog
import com.garderel.android.ui.components.GarderelRemoteImage
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.screens.common.OperationErrorBar
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.profile.ProfileUiState
import com.garderel.shared.profile.ProfileViewModel
import com.garderel.android.ui.theme.SpacingScreenHorizontal

@Composable
fun ProfileScreen(
  onBack: () -> Unit,
  onOpenPersonal: () -> Unit,
  onOpenOrganization: () -> Unit,
  onOpenTeam: () -> Unit,
  onOpenAccess: () -> Unit,
  onOpenSecurity: () -> Unit,
  onOpenTheme: () -> Unit,
  onOpenLanguage: () -> Unit,
  onOpenSupport: (threadId: String, supportName: String) -> Unit,
  vm: ProfileViewModel = viewModel(),
) {
  // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
  // updates are not gathered while the screen is in the background.
  val state by vm.viewState.collectAsStateWithLifecycle()
  
  // Navigate to the support thread once it has been opened.
  LaunchedEffect(state.supportThreadId) {
    // The effect is keyed on supportThreadId, so it runs again only when that value changes, and a
    // null id does nothing.
    state.supportThreadId?.let { threadId ->
      vm.supportOpened()
      // supportName is read from the state captured when the effect launched, which is the same
      // state that produced this threadId.
      onOpenSupport(threadId, state.labels.supportName)
    }
  }
  
  // Method references bind to this particular vm instance, so every action in the content goes
  // back to the view model that supplied the state.
  ProfileContent(
    state = state,
    onBack = onBack,
    onOpenPersonal = onOpenPersonal,
    onOpenOrganization = onOpenOrganization,
    onOpenTeam = onOpenTeam,
    onOpenAccess = onOpenAccess,
    onOpenSecurity = onOpenSecurity,
    onOpenTheme = onOpenTheme,
    onOpenLanguage = onOpenLanguage,
    onSupport = vm::openSupport,
    onDismissError = vm::dismissError,
    onSetAnalyticsEnabled = vm::setAnalyticsEnabled,
    onDownloadSpeechModel = vm::downloadSpeechModel,
    onCheckSpeechModels = vm::checkSpeechModels,
    onDeleteSpeechModels = vm::deleteSpeechModels,
    onLogout = vm::logout,
  )
}

/**
 * Holds no business state of its own apart from two dialog flags, so it can be driven entirely by
 * a ProfileUiState and callbacks.
 */
@Composable
private fun ProfileContent(
  state: ProfileUiState,
  onBack: () -> Unit,
  onOpenPersonal: () -> Unit,
  onOpenOrganization: () -> Unit,
  onOpenTeam: () -> Unit,
  onOpenAccess: () -> Unit,
  onOpenSecurity: () -> Unit,
  onOpenTheme: () -> Unit,
  onOpenLanguage: () -> Unit,
  onSupport: () -> Unit,
  onDismissError: () -> Unit,
  onSetAnalyticsEnabled: (Boolean) -> Unit,
  onDownloadSpeechModel: () -> Unit,
  onCheckSpeechModels: () -> Unit,
  onDeleteSpeechModels: () -> Unit,
  onLogout: () -> Unit,
) {
  val labels = state.labels
  val colors = LocalGarderelColors.current
  // Uses remember rather than rememberSaveable, so an open dialog is closed after a configuration
  // change recreates the composition.
  var showLogoutDialog by remember { mutableStateOf(false) }
  var showSpeechModelsDeleteDialog by remember { mutableStateOf(false) }
  
  // On confirm the flag is cleared before the delete callback runs, while dismiss only clears it,
  // so deletion happens only through an explicit confirm.
  if (showSpeechModelsDeleteDialog) {
    GarderelConfirmDialog(
      title = labels.speechModelsDelete,
      message = labels.speechModelsDeleteBody,
      confirmLabel = labels.speechModelsDelete,
      dismissLabel = labels.cancel,
      destructive = true,
      onConfirm = {
        showSpeechModelsDeleteDialog = false
        onDeleteSpeechModels()
      },
      onDismiss = { showSpeechModelsDeleteDialog = false },
    )
  }
  
  // Scaffold insets are applied first, then scrolling, then horizontal padding inside the scroll.
  // The content is inset, but the scroll area spans the full width.
  GarderelScaffold(
    title = labels.title,
    onBack = onBack,
  ) { padding ->
    Column(
      Modifier
        .fillMaxSize()
        .padding(padding)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = SpacingScreenHorizontal),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // Combined with spacedBy(12.dp), this leaves 4dp plus 12dp, that is 16dp, above the first
      // card.
      Spacer(Modifier.height(4.dp))
      
      // When offline, the person, company, team and access entries are all hidden.
      if (!state.offline) {
        PersonHero(state, onOpenPersonal)
        // Personal accounts have no organization, so the company card and the team and access rows
        // are skipped.
        if (!state.isPersonal) {
          CompanyCard(state, onOpenOrganization)
          GarderelCard {
            // The team row and its divider appear together, so no divider sits above the access
            // row when team management is not allowed.
            if (state.canManageTeam) {
              SettingsRow(labels.teamTitle, GarderelIcon.Users, GarderelAccent.Green, onClick = onOpenTeam)
              SettingsDivider()
            }
            SettingsRow(labels.accessTitle, GarderelIcon.Exhibitions, GarderelAccent.Amber, onClick = onOpenAccess)
          }
        }
      }
      
      // Shown whether or not the app is offline. Delete only opens the confirmation dialog instead
      // of deleting right away.
      SpeechModelsSettingsCard(
        state = state,
        onDownload = onDownloadSpeechModel,
        onCheck = onCheckSpeechModels,
        onDelete = { showSpeechModelsDeleteDialog = true },
      )
      
      GarderelCard {
        // Offline hides support and security, while theme, language and analytics stay available.
        if (!state.offline) {
          if (state.canContactSupport) {
            // While openingSupport is true, the title switches to the loading label and onClick is
            // null.
            SettingsRow(
              title = if (state.openingSupport) labels.loading else labels.support,
              icon = GarderelIcon.Chat,
              accent = GarderelAccent.Blue,
              onClick = if (state.openingSupport) null else onSupport,
            )
            SettingsDivider()
          }
          SettingsRow(labels.securityTitle, GarderelIcon.Lock, GarderelAccent.Blue, onClick = onOpenSecurity)
          SettingsDivider()
        }
        SettingsRow(labels.themeTitle, GarderelIcon.Moon, GarderelAccent.Purple, onClick = onOpenTheme)
        SettingsDivider()
        SettingsRow(labels.languageTitle, GarderelIcon.Language, GarderelAccent.Teal, onClick = onOpenLanguage)
        SettingsDivider()
        // The switch shows state.analyticsEnabled and forwards the new value unchanged, so its
        // position follows the view model's state rather than a local value.
        SettingsRow(
          title = labels.analyticsTitle,
          icon = GarderelIcon.ShieldCheck,
          accent = GarderelAccent.Neutral,
          subtitle = labels.analyticsHint,
          trailing = {
            Switch(
              checked = state.analyticsEnabled,
              onCheckedChange = onSetAnalyticsEnabled,
              colors = SwitchDefaults.colors(
                checkedTrackColor = colors.primary,
                checkedThumbColor = colors.surface,
                uncheckedTrackColor = colors.border,
                uncheckedThumbColor = colors.surface,
                uncheckedBorderColor = colors.border,
              ),
            )
          },
        )
      }
      
      GarderelCard {
        // Tapping logout only raises the dialog, and the actual logout runs from its confirm
        // button.
        SettingsRow(labels.logout, GarderelIcon.Logout, GarderelAccent.Red, onClick = { showLogoutDialog = true })
      }
      
      // The error bar is placed inside the scroll column after the logout card and appears only
      // while operationError is non-null.
      state.operationError?.let { OperationErrorBar(it, labels.dismiss, onDismissError) }
      // Adds bottom room after the last item so it does not sit flush against the end of the
      // scroll area.
      Spacer(Modifier.height(16.dp))
    }
  }
  
  // Confirm clears the flag before calling onLogout, and dismiss just closes the dialog.
  if (showLogoutDialog) {
    GarderelConfirmDialog(
      title = labels.logout,
      message = labels.logoutConfirm,
      confirmLabel = labels.logout,
      dismissLabel = labels.cancel,
      destructive = true,
      onConfirm = {
        showLogoutDialog = false
        onLogout()
      },
      onDismiss = { showLogoutDialog = false },
    )
  }
}

/**
 * clickable is applied before padding, so the 16dp padding is part of the touch target and the
 * whole row opens the personal screen.
 */
@Composable
private fun PersonHero(state: ProfileUiState, onClick: () -> Unit) {
  GarderelCard {
    Row(
      Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      ProfileAvatar(state.avatarUrl, size = 64)
      Column(Modifier.weight(1f)) {
        // A null userName is shown as empty text, so the row still keeps its layout.
        Text(
          state.userName.orEmpty(),
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.SemiBold,
        )
        // The position line is left out entirely when it is null, not shown as blank.
        state.position?.let {
          Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      ChevronIcon()
    }
  }
}

/**
 * Same layout as PersonHero with a smaller 44dp logo and tighter 12dp spacing, and the row opens
 * the organization screen.
 */
@Composable
private fun CompanyCard(state: ProfileUiState, onClick: () -> Unit) {
  GarderelCard {
    Row(
      Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(16.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      CompanyLogo(state.organizationLogoUrl, size = 44)
      Column(Modifier.weight(1f)) {
        Text(
          state.organizationName.orEmpty(),
          style = MaterialTheme.typography.bodyLarge,
        )
        state.roleLabel?.let {
          Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }
      ChevronIcon()
    }
  }
}

/**
 * Size is given in dp as an Int, so 64 becomes a 64dp square that the CircleShape clip then
 * rounds.
 */
@Composable
fun ProfileAvatar(url: String?, size: Int) {
  GarderelRemoteImage(
    url,
    Modifier
      .size(size.dp)
      .clip(CircleShape),
  )
}

/**
 * Clipped to 10dp rounded corners rather than a circle, which sets logos apart from person
 * avatars.
 */
@Composable
fun CompanyLogo(url: String?, size: Int) {
  GarderelRemoteImage(
    url,
    Modifier
      .size(size.dp)
      .clip(RoundedCornerShape(10.dp)),
  )
}

@Composable
private fun ChevronIcon() {
  // contentDescription is null because the chevron is decorative, so accessibility services skip
  // it and rely on the row's text.
  Icon(
    painterResource(GarderelIcon.ChevronRight.resId()),
    contentDescription = null,
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
  )
}
