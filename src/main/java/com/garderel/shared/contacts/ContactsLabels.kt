/*
 * Bundles twenty-one text strings into one immutable value, so a caller can pass the whole set
 * together rather than one string at a time.
 */
package com.garderel.shared.contacts

/**
 * No field has a default and none is nullable, so every string must be given at construction; copy
 * can replace single strings while keeping the rest.
 */
data class ContactsLabels(
    val title: String,
    val foldersTitle: String,
    val allFolder: String,
    val pendingTitle: String,
    val empty: String,
    val emptyHint: String,
    val searchHint: String,
    val live: String,
    val createdByYou: String,
    val confirm: String,
    val decline: String,
    val declineTitle: String,
    val declineBody: String,
    val statusPending: String,
    val statusWaiting: String,
    val statusDeclined: String,
    val cancel: String,
    val retry: String,
    val offlineHint: String,
    val noResults: String,
    val loadMore: String,
)
