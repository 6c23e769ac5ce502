package com.garderel.shared.company

/**
 * Присутствие компании на выставке: число, заголовок, подзаголовок и
 * id выставки (может отсутствовать).
 */
data class CompanyLivePresence(
    val count: Int,
    val title: String,
    val subtitle: String,
    val exhibitionId: String?,
)
