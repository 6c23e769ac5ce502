/*
 * Shows a search screen whose content comes entirely from SearchViewModel's view state. The given
 * mode starts the view model, and each keystroke in the top-bar field goes back to it through
 * onQueryChange. The collected state then picks one body: a loading skeleton, a prompt, an empty
 * message, bookmarked companies, company results or exhibition cards. Tapping a row passes that
 * item's id to the matching navigation callback.
 */
package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderel.android.ui.components.EmptyListState
import com.garderel.android.ui.components.GarderelListSkeleton
import com.garderel.android.ui.components.GarderelScaffold
import com.garderel.android.ui.components.GarderelSearchField
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.android.ui.theme.GarderelType
import com.garderel.android.ui.theme.spacingM
import com.garderel.android.ui.theme.spacingS
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.search.SearchMode
import com.garderel.shared.search.SearchViewModel

@Composable
fun SearchScreen(
    mode: SearchMode,
    onBack: () -> Unit,
    onOpenCompany: (String) -> Unit,
    onOpenExhibition: (String) -> Unit,
    vm: SearchViewModel = viewModel(),
) {
    // Keyed on mode, so start runs once on entry and again only when mode changes, not on every
    // recomposition.
    LaunchedEffect(mode) { vm.start(mode) }
    // Collection pauses while the lifecycle is below STARTED; reading through the delegate makes
    // each new state recompose the screen.
    val state by vm.viewState.collectAsStateWithLifecycle()
    val labels = state.labels
    val colors = LocalGarderelColors.current
    // The title stays empty while the search field fills the top bar; onSubmit is a no-op, so
    // results change only through onQueryChange.
    GarderelScaffold(
        title = "",
        onBack = onBack,
        topBar = {
            GarderelSearchField(
                value = state.query,
                onValueChange = vm::onQueryChange,
                placeholder = labels.hint,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = spacingS),
                autoFocus = true,
                onSubmit = {},
            )
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Branches are tested in order, so isLoading wins even if showEmpty is also true; the
            // mode check is reached only when no flag is set, and any mode other than COMPANIES
            // shows exhibitions.
            when {
                state.isLoading -> GarderelListSkeleton()

                state.showPrompt -> EmptyListState(
                    text = labels.prompt,
                    icon = GarderelIcon.Search,
                )

                state.showEmpty -> EmptyListState(
                    text = labels.empty,
                    icon = GarderelIcon.Search,
                )

                state.showBookmarks -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys within one LazyColumn must be unique, so a bookmarked company whose id
                    // equals this string would clash with the header.
                    item(key = "bookmarks-title") {
                        Text(
                            labels.bookmarksTitle,
                            modifier = Modifier.padding(horizontal = spacingM, vertical = spacingS),
                            style = GarderelType.label,
                            color = colors.text_secondary,
                        )
                    }
                    // Keying by id keeps each row's state attached to its company as the list
                    // changes; duplicate ids would make LazyColumn throw.
                    items(state.bookmarks, key = { it.id }) { company ->
                        CompanyRow(company = company, onClick = { onOpenCompany(company.id) })
                    }
                }

                state.mode == SearchMode.COMPANIES -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    items(state.companies, key = { it.id }) { company ->
                        CompanyRow(company = company, onClick = { onOpenCompany(company.id) })
                    }
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(spacingM),
                    verticalArrangement = Arrangement.spacedBy(spacingM),
                ) {
                    // Exhibitions are also keyed by id, so the same uniqueness rule applies here.
                    items(state.exhibitions, key = { it.id }) { item ->
                        ExhibitionCard(item, null, null, onClick = { onOpenExhibition(item.id) })
                    }
                }
            }
        }
    }
}
