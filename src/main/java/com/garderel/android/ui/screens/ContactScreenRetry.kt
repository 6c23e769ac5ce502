/*
 * Adapts ContactViewModel.retry() into a no-argument function; each invocation calls it once.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel

internal class ContactScreenRetry(private val receiver: ContactViewModel) : () -> Unit {
    override fun invoke() = receiver.retry()
}
