// Stand-in for the KMP-ObservableViewModel library (com.rickclephas.kmp:kmp-observableviewmodel-core), which no
// registry reachable here serves at any version. Only the members this app calls, on Android's ViewModel.
package com.rickclephas.kmp.observableviewmodel

import androidx.lifecycle.viewModelScope as androidViewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as coroutinesLaunch

/** A view-model whose [viewModelScope] ends when the Android view-model is cleared. */
abstract class ViewModel : androidx.lifecycle.ViewModel() {
    val viewModelScope: ViewModelScope = ViewModelScope(androidViewModelScope)
}

/** The scope of a [ViewModel]: its coroutines are cancelled in onCleared. */
class ViewModelScope internal constructor(internal val scope: CoroutineScope)

/** The [CoroutineScope] behind a [ViewModelScope]. */
val ViewModelScope.coroutineScope: CoroutineScope get() = scope

/** Starts [block] in the view-model's coroutine scope. */
fun ViewModelScope.launch(block: suspend CoroutineScope.() -> Unit): Job = scope.coroutinesLaunch(block = block)

/** A state flow owned by a view-model (observable from Swift in the library; a plain flow on Android). */
@Suppress("FunctionName", "UNUSED_PARAMETER")
fun <T> MutableStateFlow(viewModelScope: ViewModelScope, value: T): kotlinx.coroutines.flow.MutableStateFlow<T> =
    kotlinx.coroutines.flow.MutableStateFlow(value)
