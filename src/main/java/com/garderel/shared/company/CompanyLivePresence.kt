package com.garderel.shared.company

/**
 * Присутствие компании на выставке: число, заголовок, подзаголовок и
 * id выставки (может отсутствовать).
 */
data class CompanyLivePresence(
    val liveCount: Int,
    val headline: String,
    val subtitle: String,
    val exhibitionId: String?,
)
