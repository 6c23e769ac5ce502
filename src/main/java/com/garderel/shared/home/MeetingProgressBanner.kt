package com.garderel.shared.home

/**
 * Плитка-индикатор хода встречи на главной.
 *
 * [progress] — доля выполнения или `null`, если она неизвестна. [contactId] — связь,
 * к которой относится встреча.
 */
data class MeetingProgressBanner(
    val title: String,
    val subtitle: String?,
    val progress: Float? = null,
    val actionTitle: String? = null,
    val contactId: String? = null,
)
