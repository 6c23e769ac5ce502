package com.garderel.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.designsystem.resId
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.shell.MainTab

/**
 * An exhaustive when, so adding a MainTab value fails to compile until it is given an icon.
 */
private val MainTab.icon: GarderelIcon
    get() = when (this) {
        MainTab.Home -> GarderelIcon.Home
        MainTab.Exhibitions -> GarderelIcon.Exhibitions
        MainTab.Contacts -> GarderelIcon.Exchange
        MainTab.Chats -> GarderelIcon.Chat
    }

/**
 * The floating tab bar: Home and Exhibitions, the centre scan action, then Contacts and Chats, whose
 * badge counts unread chats.
 */
@Composable
internal fun GarderelTabBar(
    selected: MainTab,
    onTabSelected: (MainTab) -> Unit,
    onTabBarAction: () -> Unit,
    tabLabel: (MainTab) -> String,
    chatsUnread: Int,
    modifier: Modifier = Modifier,
) {
    val colors = LocalGarderelColors.current
    val shape = RoundedCornerShape(28.dp)
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth()
            .shadow(8.dp, shape)
            .clip(shape)
            .background(colors.surface)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MainTab.entries.forEachIndexed { index, tab ->
            if (index == MainTab.entries.size / 2) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Box(
                        Modifier.size(48.dp).clip(CircleShape).background(colors.primary)
                            .clickable(role = Role.Button, onClick = onTabBarAction),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(painterResource(GarderelIcon.Scan.resId()), null, Modifier.size(24.dp), tint = colors.white)
                    }
                }
            }
            TabItem(tab, selected, onTabSelected, tabLabel, if (tab == MainTab.Chats) chatsUnread else 0)
        }
    }
}

// Draws one bottom tab with its icon, an optional count badge and its label.
@Composable
private fun RowScope.TabItem(
    tab: MainTab,
    selected: MainTab,
    onSelect: (MainTab) -> Unit,
    labelOf: (MainTab) -> String,
    badgeCount: Int = 0,
) {
    val isSelected = tab == selected
    val tint = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // The source is remembered so it survives recomposition. Passing a null indication removes the
    // ripple from tab presses.
    val source = remember { MutableInteractionSource() }

    // weight(1f) gives every tab in the row an equal share of the width.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .clickable(interactionSource = source, indication = null) {
                onSelect(tab)
            }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box {
            Icon(
                painter = painterResource(tab.icon.resId()),
                contentDescription = labelOf(tab),
                modifier = Modifier.size(24.dp),
                tint = tint,
            )
            // Zero or negative counts hide the badge entirely.
            if (badgeCount > 0) {
                // The outer circle is filled with the screen background and padded by 2dp, which
                // draws a ring that separates the badge from the icon beneath it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        // Shift the badge up and to the right of the icon's top-end corner.
                        .offset(x = 10.dp, y = (-6).dp)
                        .clip(CircleShape)
                        .background(LocalGarderelColors.current.background)
                        .padding(2.dp),
                ) {
                    // The 16dp minimum keeps a single digit a perfect circle. Longer text such as
                    // "99+" widens it into a pill, with 4dp of horizontal padding.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minWidth = 16.dp, minHeight = 16.dp)
                            .clip(CircleShape)
                            .background(LocalGarderelColors.current.primary)
                            .padding(horizontal = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 are capped, so 150 shows as "99+". Turning off font
                        // padding and matching lineHeight to fontSize keeps the digits centred
                        // inside the 16dp circle.
                        Text(
                            text = if (badgeCount > 99) "99+" else badgeCount.toString(),
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 10.sp,
                            style = LocalTextStyle.current.merge(
                                TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                            ),
                        )
                    }
                }
            }
        }
        Text(
            text = labelOf(tab),
            color = tint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
