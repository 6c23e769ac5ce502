package com.garderel.shared.core

/**
 * Covariant T lets data-less Loading and Failed stand in for any Content<T>.
 */
sealed interface Content<out T> {
    data object Loading : Content<Nothing>
    data class Ready<T>(val data: T) : Content<T>
    data class Failed(val error: UiError) : Content<Nothing>
}
