package com.garderel.android.ui

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Отдельный ViewModelStoreOwner со своим собственным ViewModelStore.
 */
internal class ScopedStoreOwner : ViewModelStoreOwner {
    /**
     * ViewModels here live until viewModelStore.clear() is called; this class never calls it.
     */
    override val viewModelStore = ViewModelStore()
}
