/*
 * Maps string ids to ScopedStoreOwner instances inside a ViewModel, so they outlive configuration
 * changes and are cleared together with it.
 */
package com.garderel.android.ui

import androidx.lifecycle.ViewModel

/** Владелец сторанов жизненного цикла; переживает повороты и удаления composable-групп. */
internal class ScopedStores : ViewModel() {
    private val stores = LinkedHashMap<String, ScopedStoreOwner>()

    fun obtain(id: String): ScopedStoreOwner =
        stores.getOrPut(id) { ScopedStoreOwner() }

    fun release(id: String) {
        // An unknown id does nothing; clearing the owner's store also clears the ViewModels it
        // holds.
        stores.remove(id)?.viewModelStore?.clear()
    }

    override fun onCleared() {
        stores.values.forEach { it.viewModelStore.clear() }
        stores.clear()
    }
}
