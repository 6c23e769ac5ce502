/*
 * Holds one of three states: loading, ready with data, or failed with a UiError. The accessors
 * below return the data or the error only in the matching state, and null otherwise.
 */
package com.garderel.shared.core

/**
 * The covariant out T lets Loading and Failed, which are Content<Nothing>, stand in for any
 * Content<T>.
 */
sealed interface Content<out T> {
    data object Loading : Content<Nothing>
    data class Ready<T>(val data: T) : Content<T>
    data class Failed(val error: UiError) : Content<Nothing>
}

val <T> Content<T>.dataOrNull: T? get() = (this as? Content.Ready)?.data
val Content<*>.isLoading: Boolean get() = this is Content.Loading
val Content<*>.errorOrNull: UiError? get() = (this as? Content.Failed)?.error

/** [dataOrNull] and [errorOrNull] in the call form the UI states use. */
@JvmName("dataOrNullOf")
fun <T> Content<T>.getDataOrNull(): T? = dataOrNull
@JvmName("errorOrNullOf")
fun Content<*>.getErrorOrNull(): UiError? = errorOrNull
