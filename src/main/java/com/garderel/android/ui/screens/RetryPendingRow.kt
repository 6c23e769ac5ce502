/*
 * Turns a chat row into a retry action that hands the pending item's local key to the callback.
 */
package com.garderel.android.ui.screens

internal class RetryPendingRow(
    private val onRetry: (String) -> Unit,
    private val row: ChatRow,
) : () -> Unit {
    override fun invoke() {
        // The row must be ChatRow.Pending, or this cast throws.
        onRetry((row as ChatRow.Pending).item.localKey)
    }
}
