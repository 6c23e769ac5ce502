/*
 * Adapts ContactViewModel.setLeadStatus into a (LeadStatus) -> Unit, forwarding the chosen status
 * unchanged on every invocation.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.contacts.ContactViewModel
import com.garderel.shared.contacts.LeadStatus

internal class PrivateBlockSetLeadStatus(private val receiver: ContactViewModel) : (LeadStatus) -> Unit {
    override fun invoke(status: LeadStatus) {
        receiver.setLeadStatus(status)
    }
}
