package com.garderel.shared.core

import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.mp.KoinPlatform

/** Resolve a Koin dependency from the root scope. */
internal inline fun <reified T : Any> koinGet(): T =
    KoinPlatform.getKoin().scopeRegistry.rootScope.get<T>()

/** Replace the state's `value` with [reduce] applied to the current value. */
internal fun <T> MutableStateFlow<T>.mutate(reduce: (T) -> T) {
    value = reduce(value)
}
