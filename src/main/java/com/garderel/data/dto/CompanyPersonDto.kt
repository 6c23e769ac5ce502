/*
 * Holds one company person as a kotlinx-serializable record that needs only an id.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their defaults: null, or false for isStandManager.
 */
@Serializable
data class CompanyPersonDto(
    val id:             String,
    val firstName:      String? = null,
    val lastName:       String? = null,
    val position:       String? = null,
    val avatarUrl:      String? = null,
    val orgRole:        String? = null,
    val isStandManager: Boolean = false,
)
