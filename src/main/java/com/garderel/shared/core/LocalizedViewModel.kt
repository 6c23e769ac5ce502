package com.garderel.shared.core

import com.rickclephas.kmp.observableviewmodel.ViewModel
import com.rickclephas.kmp.observableviewmodel.coroutineScope
import com.garderel.data.ApiException
import com.garderel.data.isNetworkFailure
import com.garderel.shared.analytics.Analytics
import com.garderel.shared.designsystem.GarderelIcon
import com.garderel.shared.resources.AppString
import com.garderel.shared.resources.ResourceProvider
import com.garderel.shared.resources.UiImage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Base ViewModel with localized error handling, analytics and coroutine helpers.
 *
 * Subclass and use the helpers — [errorFrom], [networkError], [observe], [loadInto], [trackScreen].
 */
abstract class LocalizedViewModel : ViewModel() {
    private val resources: ResourceProvider = KoinPlatform.getKoin().get()

    /** Analytics resolved from the root Koin scope. */
    protected val analytics: Analytics = KoinPlatform.getKoin().get()

    /**
     * For example, LoginViewModel gives "login"; classes without a simple name give "unknown".
     */
    protected open val screenName: String
        get() = this::class.simpleName?.removeSuffix("ViewModel")?.lowercase() ?: "unknown"

    /** Maps a failure to a [UiError]: a connectivity failure becomes a warning, anything else an error. */
    fun errorFrom(e: Throwable): UiError {
        val code = (e as? ApiException)?.code
        // Only a failure without an API code can count as network; an ApiException code always
        // takes precedence.
        val network = code == null && isNetworkFailure(e)
        val title = when {
            code != null -> resources.errorString(code)
            network -> resources.string(AppString.NetworkErrorTitle)
            else -> resources.string(AppString.LoadError)
        }
        // Without an API code this reports "cancelled" or "network", even when isNetworkFailure
        // was false.
        analytics.error(code ?: networkCode(e), screenName)
        return UiError(
            message = title,
            severity = if (network) UiError.Severity.Warning else UiError.Severity.Error,
            icon = if (network) UiImage.Icon(GarderelIcon.Flash) else null,
        )
    }

    /** [errorFrom] in the receiver form the view models call. */
    @JvmName("errorFromReceiver")
    fun Throwable.errorFrom(): UiError = errorFrom(this)

    /**
     * Matches by class name, so any exception whose simple name contains "Cancellation" reports as
     * cancelled.
     */
    private fun networkCode(e: Throwable): String =
        if (e::class.simpleName?.contains("Cancellation") == true) "cancelled" else "network"

    /** A ready-made network warning. */
    protected fun networkError(): UiError =
        UiError(resources.string(AppString.NetworkErrorTitle), UiError.Severity.Warning, UiImage.Icon(GarderelIcon.Flash))

    /** Fire the screen-view event for this ViewModel's screen. */
    protected fun trackScreen() = analytics.screen(screenName)

    /** Fire a CTA-tap event from ViewModel methods (name only — never send the user's input). */
    protected fun trackTap(target: String) = analytics.tap(target, screenName)

    /** Re-run [block] whenever the app language changes (resolve the VM's localized parts there). */
    protected fun onLanguageChange(block: () -> Unit) {
        viewModelScope.coroutineScope.launch {
            resources.language.collect { block() }
        }
    }

    /** Collect a flow for the VM's life; safely cancelled when the VM is. Use for observing repositories. */
    protected fun <T> observe(flow: Flow<T>, on: (T) -> Unit) {
        viewModelScope.coroutineScope.launch { flow.collect(on) }
    }

    /**
     * The Loading → call → Ready/Failed pattern, with the catch/errorFrom block written once.
     * [reduce] applies the loading flag, then the result, into the immutable state.
     */
    protected fun <S, T> loadInto(
        into: MutableStateFlow<S>,
        load: suspend () -> T,
        reduce: S.(Content<T>) -> S,
    ) {
        // Loading is applied synchronously, before launching, so the state shows loading at once.
        into.value = reduce(into.value, Content.Loading)
        viewModelScope.coroutineScope.launch {
            // Any throwable from load, cancellation included, ends as Failed through errorFrom.
            val result = runCatching { Content.Ready(load()) }
                .getOrElse { Content.Failed(errorFrom(it)) }
            // Reduces the current value, not the one read before launch, so state changes made
            // meanwhile are kept.
            into.value = reduce(into.value, result)
        }
    }
}
