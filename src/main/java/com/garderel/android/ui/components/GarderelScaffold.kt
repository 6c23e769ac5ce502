/*
 * Builds the app's screen frames. GarderelTopBar maps the theme colours onto a Material top app
 * bar and fills its title and navigation slots from optional overrides. GarderelScaffold places
 * that bar in a Material Scaffold on the page background and hands the scaffold's inner padding
 * straight to its content. AuthScaffold is a separate scrolling column for signed-out screens,
 * with no top bar.
 */
package com.garderel.android.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.android.ui.theme.spacingXl
import com.garderel.android.ui.theme.spacingXs
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.designsystem.resId

/**
 * Screen top bar on the page background. [navigationIcon] replaces the back arrow that a non-null
 * [onBack] shows; [titleContent] replaces the title text.
 */
@Composable
fun GarderelTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    navigationIcon: (@Composable () -> Unit)? = null,
    centerTitle: Boolean = false,
    titleContent: (@Composable () -> Unit)? = null,
) {
    val colors = LocalGarderelColors.current
    // The bar's fill matches the page background, and title and navigation icon use primary text
    // colour. Action icons are tinted with the primary accent instead.
    val barColors = TopAppBarDefaults.topAppBarColors(
        containerColor = colors.background,
        titleContentColor = colors.text_primary,
        navigationIconContentColor = colors.text_primary,
        actionIconContentColor = colors.primary,
    )
    // A non-null titleContent wins and title is then ignored. Otherwise title is drawn on one line
    // and cut with an ellipsis.
    val titleSlot: @Composable () -> Unit = titleContent
        ?: { Text(title, style = GarderelType.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    // Checked in order: a custom navigationIcon wins over onBack, and with neither the slot stays
    // empty, so no back arrow shows.
    val navigationSlot: @Composable () -> Unit = {
        when {
            navigationIcon != null -> navigationIcon()
            onBack != null -> IconButton(onClick = onBack) {
                Icon(painterResource(GarderelIcon.ArrowBack.resId()), contentDescription = null, modifier = Modifier.size(22.dp))
            }
        }
    }
    // Both bar variants take the same slots, passed positionally as title, modifier, navigation
    // icon and actions.
    if (centerTitle) {
        CenterAlignedTopAppBar(titleSlot, modifier, navigationSlot, actions, colors = barColors)
    } else {
        TopAppBar(titleSlot, modifier, navigationSlot, actions, colors = barColors)
    }
}

/**
 * A screen: [GarderelTopBar] over [content] on the page background. [content] receives the
 * padding that keeps it clear of the bar. [topBar] takes the place of the title in the bar.
 */
@Composable
fun GarderelScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier,
    navigationIcon: (@Composable () -> Unit)? = null,
    centerTitle: Boolean = false,
    topBar: (@Composable () -> Unit)? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // topBar is handed to GarderelTopBar as titleContent, so it replaces only the title text, not
    // the whole bar. The back arrow and actions stay.
    Scaffold(
        modifier = modifier,
        topBar = {
            GarderelTopBar(
                title = title,
                onBack = onBack,
                actions = actions,
                navigationIcon = navigationIcon,
                centerTitle = centerTitle,
                titleContent = topBar,
            )
        },
        containerColor = LocalGarderelColors.current.background,
        content = content,
    )
}

/**
 * The signed-out screens: the wordmark, [title] and an optional [tagline] over a scrolling column
 * of [content], clear of the system bars and the keyboard.
 */
@Composable
fun AuthScaffold(
    title: String,
    tagline: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = LocalGarderelColors.current
    // System-bar insets come first, then the keyboard inset, then scrolling. The column scrolls
    // within the space left clear of both, and the padding after verticalScroll scrolls with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = spacingM, vertical = spacingXl),
        verticalArrangement = Arrangement.spacedBy(spacingS),
    ) {
        // resId receives isDark so the wordmark variant follows the current theme.
        Image(
            painter = painterResource(GarderelIcon.Wordmark.resId(colors.isDark)),
            contentDescription = null,
            modifier = Modifier.height(28.dp),
        )
        // This top padding adds to the spacedBy gap, separating the title further from the
        // wordmark.
        Text(title, style = GarderelType.h2, color = colors.text_primary, modifier = Modifier.padding(top = spacingM))
        if (tagline != null) Text(tagline, style = GarderelType.body, color = colors.text_secondary)
        // Content gets its own column with the same spacing between children and a small extra gap
        // above.
        Column(
            modifier = Modifier.padding(top = spacingXs),
            verticalArrangement = Arrangement.spacedBy(spacingS),
            content = content,
        )
    }
}
