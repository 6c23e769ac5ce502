package com.garderel.shared.contacts

import com.garderel.data.dto.ContactDto

/**
 * True confirms the id, false declines it; both return a ContactDto.
 */
private suspend fun ContactViewModel.resolve(confirm: Boolean, id: String): ContactDto =
    if (confirm) contacts.confirm(id) else contacts.decline(id)
