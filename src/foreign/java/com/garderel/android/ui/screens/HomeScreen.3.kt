/*
 * Builds the home screen by collecting HomeViewModel's uiState and laying out a search entry above
 * a pull-to-refresh feed that renders that state. Refresh, search text, filter, paging and retry
 * events go straight to the view model's methods, and the new state comes back through uiState.
 * Clicks that leave the screen, such as sign-in, favourites, banners, notifications and profile,
 * are passed up through the caller's callbacks. The preview builds a view model from preview
 * repositories with seeded offers and featured items and shows the screen inside GarderelTheme.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderel.android.ui.components.GarderelSearchEntry
import com.garderel.android.ui.theme.GarderelTheme
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeUiState
import com.garderel.shared.home.HomeViewModel

@Composable
fun HomeScreen(
    model: HomeViewModel,
    categories: List<AppCategory>,
    displayName: String,
    isSignedIn: Boolean,
    pendingNotifications: Int,
    labels: HomeLabels,
    onSearch: () -> Unit,
    onCategorySelected: (AppCategory) -> Unit,
    onSignIn: () -> Unit,
    onItemClick: (AppItem, AppCategory) -> Unit,
    onFavoritesClick: () -> Unit,
    onServiceSelected: (ServiceItem) -> Unit,
    onBannerClick: (ProductItem) -> Unit,
    onNotificationsClick: (Int) -> Unit,
    onProfileClick: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission recomposes whatever reads uiState below.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // innerPadding is applied to the column so the content is laid out inside the area the
    // Scaffold reserves.
    Scaffold { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The search entry sits outside PullToRefreshBox, so it stays in place while the feed
            // is pulled; tapping it only calls onSearch, and no text is typed here.
            GarderelSearchEntry(
                hint = labels.searchHint,
                onClick = onSearch,
                modifier = Modifier.padding(horizontal = spacingM, vertical = spacingS),
            )
            // The indicator follows uiState.isRefreshing, so after onRefresh it stays visible
            // until the model emits a state with isRefreshing set to false.
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = model::onRefresh,
                modifier = Modifier.fillMaxSize(),
            ) {
                // Each method reference is bound to this model instance, so feed events change the
                // same state that is being collected above.
                HomeFeed(
                    state = uiState,
                    onCategorySelected = onCategorySelected,
                    onSignIn = onSignIn,
                    onQueryChange = model::onSearchChanged,
                    onFilterChange = model::onFilterSelected,
                    onProductClick = onItemClick,
                    onFavoritesClick = onFavoritesClick,
                    onServiceSelected = onServiceSelected,
                    onBannerClick = onBannerClick,
                    onNotificationsClick = onNotificationsClick,
                    onProfileClick = onProfileClick,
                    onLoadMore = model::onLoadMore,
                    onRetry = model::onRetry,
                )
            }
        }
    }
}

@Preview
@Composable
fun HomePreview() {
    // The coroutine scope comes from rememberCoroutineScope, so coroutines the model starts in it
    // are cancelled when the preview leaves the composition.
    val model = HomeViewModel(
        scope = rememberCoroutineScope(),
        categoryRepository = DeveloperCategoryPreviewRepository,
        developerMediaRepository = DeveloperMediaPreviewRepository,
        adminRepository = AdminPreviewRepository,
        debounceMs = preview_searchDebounceMs ,
        initialState = HomeUiState(
            offers = preview_homeOffers,
            featured = preview_homeFeatured,
        ),
    )

    // The theme wraps the screen so that the theme values the components read are available.
    GarderelTheme {
        // Only the greeting labels carry text; the other labels are empty strings and every
        // callback does nothing.
        HomeScreen(
            model = model,
            categories = preview_homeCategories,
            displayName = "",
            isSignedIn = false,
            pendingNotifications = 0,
            labels = HomeLabels(
                greetingPrefix = "Hellooo, ",
                greetingFallback = "Garderel!",
                blockedDetail = "",
                updateTitle = "",
                notificationsSR = "",
                supportSR = "",
                searchHint = "",
                tileDescriptionsById = emptyMap(),
            ),
            onSearch = {},
            onCategorySelected = {},
            onSignIn = {},
            onItemClick = { _, _ -> },
            onFavoritesClick = {},
            onServiceSelected = {},
            onBannerClick = {},
            onNotificationsClick = {},
            onProfileClick = {},
        )
    }
}
