/*
 * Draws the app's main screen: optional network notices at the top, the selected tab's screen in
 * the remaining space and a pill-shaped tab bar at the bottom, with at most one full-screen
 * overlay drawn over all of it. The selected tab lives in MainShellViewModel's state and changes
 * only through selectTab. The open overlay is local remembered state: tab screens set it through
 * their callbacks and each overlay clears it through onDismiss. The tab bar turns each MainTab
 * entry into a TabItem, which gets its label and icon from tabTitleRes and tabIconRes.
 */
package com.garderel.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelShapes
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.Spacing
import com.garderel.android.ui.theme.garderelTokenClickable
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId
import com.garderel.shared.shell.MainShellViewModel
import com.garderel.shared.shell.MainTab
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.androidx.compose.koinViewModel

/**
 * Top-level scaffold: bottom navigation wired to [MainShellViewModel], and the
 * single host of the global overlays so every tab shares one instance.
 */
@Composable
fun MainShell(
    model: MainShellViewModel = koinViewModel(),
) {
    // Collecting the view model's state flow as Compose state means any change to it recomposes
    // the shell, so the notices, the visible tab and the Send gate below always follow the latest
    // state.
    val state by model.state.collectAsState()
    val colors = LocalGarderelColors.current
    // Null means no overlay is open. Assigning a new value replaces the current one, so at most
    // one overlay shows at a time. The value survives recomposition but not a configuration
    // change, because it is held with remember and not rememberSaveable.
    var overlay by remember { mutableStateOf<Overlay?>(null) }

    Box(Modifier.fillMaxSize().background(colors.obsidian_bg)) {
        Column(Modifier.fillMaxSize()) {
            // Both notices can show together, with the trade notice above the offline notice; each
            // one pushes the tab content down.
            if (state.hasPendingTradeNotice) {
                NetworkNotice(stringResource(Res.string.shell_trade_notice))
            }
            if (state.isOffline) {
                NetworkNotice(stringResource(Res.string.shell_offline))
            }
            // A weight of 1f gives the tab content all the height left after the notices and the
            // tab bar, which keeps the bar pinned to the bottom.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                when (state.selectedTab) {
                    // Five of Home's callbacks open overlays and three switch tabs through the
                    // view model. Home's onOpenSettings selects the Settings tab, unlike
                    // Inventory's onOpenSettings, which opens the Settings overlay.
                    MainTab.Home -> HomeScreen(
                        model = koinViewModel<HomeViewModel>(),
                        onOpenFiatAndDeposits = { overlay = Overlay.FiatAndDeposits },
                        onOpenReceive = { overlay = Overlay.Receive },
                        onOpenSend = { overlay = Overlay.Send },
                        onOpenTokenTradeShells = { overlay = Overlay.TokenTradeShells },
                        onOpenOrdbookScanner = { overlay = Overlay.OrdbookScanner },
                        onOpenSettings = { model.selectTab(MainTab.Settings) },
                        onOpenTrade = { model.selectTab(MainTab.Trade) },
                        onOpenInventory = { model.selectTab(MainTab.Inventory) },
                    )
                    MainTab.Trade -> TradeScreen(
                        model = koinViewModel(),
                        onOpenFiatAndDeposits = { overlay = Overlay.FiatAndDeposits },
                    )
                    // onOpenSettings here opens the core settings sheet as an overlay, so the user
                    // stays on the Inventory tab underneath.
                    MainTab.Inventory -> InventoryScreen(
                        model = koinViewModel(),
                        onOpenSettings = { overlay = Overlay.Settings },
                        onOpenAssetSettings = { overlay = Overlay.AssetSettings },
                    )
                    MainTab.Settings -> SettingsScreen(
                        model = koinViewModel(),
                        onOpenTokenTradeShells = { overlay = Overlay.TokenTradeShells },
                    )
                }
            }
            GarderelTabBar(
                selected = state.selectedTab,
                onSelect = model::selectTab,
            )
        }
        // Global modal presentations, hoisted above the tab bar
        // (one instance app-wide, not one per screen).
        when (overlay) {
            Overlay.FiatAndDeposits -> FiatAndDepositsPresentation(
                model = koinViewModel(),
                onDismiss = { overlay = null },
            )
            Overlay.Receive -> ReceivePresentation(
                model = koinViewModel(),
                onDismiss = { overlay = null },
            )
            // While isWalletReady is false, nothing is drawn but overlay stays Send. The sheet
            // then appears as soon as the state reports the wallet ready, unless another overlay
            // has been chosen in the meantime.
            Overlay.Send -> if (state.isWalletReady) {
                SendPresentation(
                    model = koinViewModel(),
                    onDismiss = { overlay = null },
                )
            }
            Overlay.TokenTradeShells -> TokenTradeShellsPresentation(
                model = koinViewModel(),
                onDismiss = { overlay = null },
            )
            Overlay.OrdbookScanner -> OrdbookScannerPresentation(
                model = koinViewModel(),
                onDismiss = { overlay = null },
            )
            Overlay.Settings -> CoreSettingsPresentation(
                model = koinViewModel(),
                onDismiss = { overlay = null },
            )
            Overlay.AssetSettings -> AssetSettingsPresentation(
                model = koinViewModel(),
                onDismiss = { overlay = null },
            )
            // With no overlay, nothing is drawn over the column, so the tabs stay fully
            // interactive.
            null -> Unit
        }
    }
}

@Composable
private fun GarderelTabBar(
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    val shape = GarderelShapes.pill
    // Modifier order matters here. The navigation-bar inset and the outer padding come before
    // clip, so they form a margin outside the pill. The final padding sits inside the border and
    // adds space around the items.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = Spacing.spacing4, vertical = Spacing.spacing2)
            .fillMaxWidth()
            .clip(shape)
            .background(colors.sage)
            .border(width = Dp.Hairline, color = colors.obsidian_bg, shape = shape)
            .padding(vertical = Spacing.spacing2),
    ) {
        val onColor = colors.obsidian_bg
        // Items follow the declaration order of MainTab.entries. Each gets weight 1f, so with four
        // tabs every item takes a quarter of the bar's width.
        MainTab.entries.forEach { tab ->
            TabItem(
                tab = tab,
                selected = tab == selected,
                onColor = onColor,
                modifier = Modifier.weight(1f),
                onSelect = onSelect,
            )
        }
    }
}

@Composable
private fun TabItem(
    tab: MainTab,
    selected: Boolean,
    onColor: Color,
    onSelect: (MainTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same label serves as the visible text and as the icon's content description, so
    // accessibility services read the tab name.
    val label = stringResource(tabTitleRes(tab))
    Column(
        modifier = modifier
            .clip(GarderelShapes.card)
            .garderelTokenClickable(onClick = { onSelect(tab) })
            .padding(vertical = Spacing.spacing2, horizontal = Spacing.spacing1),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.spacing1),
    ) {
        // The selected tab uses onColor at full opacity and Medium weight. The other tabs use the
        // same color at 75% alpha with Normal weight, and they also get their unselected icon.
        val tint = if (selected) onColor else onColor.copy(alpha = 0.75f)
        Icon(
            painter = painterResource(tabIconRes(tab, selected = selected)),
            contentDescription = label,
            tint = tint,
            modifier = Modifier.size(Spacing.spacing6),
        )
        Text(
            text = label,
            color = tint,
            style = GarderelType.caption,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/**
 * The when is exhaustive over MainTab with no else branch, so a new tab fails to compile until it
 * is given a title here.
 */
@Composable
private fun tabTitleRes(tab: MainTab): StringResource = when (tab) {
    MainTab.Home -> Res.string.tab_home
    MainTab.Trade -> Res.string.tab_trade
    MainTab.Inventory -> Res.string.tab_inventory
    MainTab.Settings -> Res.string.tab_settings
}

/**
 * Every tab has a selected and an unselected drawable; TabItem passes its selected flag so the
 * icon swaps along with the tint.
 */
@Composable
private fun tabIconRes(tab: MainTab, selected: Boolean): DrawableResource = when (tab) {
    MainTab.Home -> if (selected) Res.drawable.ic_tab_home_selected else Res.drawable.ic_tab_home
    MainTab.Trade -> if (selected) Res.drawable.ic_tab_trade_selected else Res.drawable.ic_tab_trade
    MainTab.Inventory -> if (selected) Res.drawable.ic_tab_inventory_selected else Res.drawable.ic_tab_inventory
    MainTab.Settings -> if (selected) Res.drawable.ic_tab_settings_selected else Res.drawable.ic_tab_settings
}

/**
 * Each value maps to exactly one presentation branch in MainShell. Settings here means the core
 * settings sheet and is separate from the Settings tab in MainTab.
 */
private enum class Overlay {
    FiatAndDeposits,
    Receive,
    Send,
    TokenTradeShells,
    OrdbookScanner,
    Settings,
    AssetSettings,
}
