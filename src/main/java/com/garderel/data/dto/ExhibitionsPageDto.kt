/*
 * Serializable page of exhibitions; total, page and limit take defaults when absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class ExhibitionsPageDto(
    val items: List<ExhibitionDto>,
    val total: Int = 0,
    val page: Int = 1,
    val limit: Int = 20,
)
