/*
 * Gives composable content its own ViewModelStore, keyed by a random id that is saved and kept in
 * a host-scoped ScopedStores. Because the id survives recreation through rememberSaveable, the
 * same store is obtained again. Disposal releases the store unless the activity is changing
 * configuration, and a new scopeKey yields a new id and a fresh store.
 */
package com.garderel.android.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID

/**
 * Даёт содержимому собственный `ViewModelStore`, который переживает смену конфигурации и
 * стирается, когда scope покидает композицию или когда очищается хост.
 */
@Composable
fun ScopedViewModels(
    scopeKey: Any?,
    content: @Composable () -> Unit,
) {
    // Fails at once if no ancestor provides a store owner.
    val host = checkNotNull(LocalViewModelStoreOwner.current)

    val stores = viewModel<ScopedStores>(
        viewModelStoreOwner = host,
        factory = InitializerViewModelFactoryBuilder()
            .apply { addInitializer(ScopedStores::class) { ScopedStores() } }
            .build(),
        extras = if (host is HasDefaultViewModelProviderFactory) {
            host.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )
    // When scopeKey changes, a new id is generated, and disposing the old effect releases the old
    // id's store.
    val id = rememberSaveable(scopeKey) { UUID.randomUUID().toString() }
    val storeOwner = remember(stores, id) { stores.obtain(id) }

    val activity = LocalContext.current.activity()
    DisposableEffect(stores, id, activity) {
        onDispose {
            // If the context chain holds no Activity, this is null and the store is always
            // released.
            if (activity?.isChangingConfigurations == true) {
                // При смене конфигурации scope воссоздаётся с тем же id, стирать стор нельзя.
                return@onDispose
            }
            stores.release(id)
        }
    }

    // Keying by id resets the content's state when the id changes.
    key(id) {
        CompositionLocalProvider(LocalViewModelStoreOwner provides storeOwner, content = content)
    }
}

/**
 * Walks ContextWrapper base contexts until it finds an Activity, or returns null.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}
