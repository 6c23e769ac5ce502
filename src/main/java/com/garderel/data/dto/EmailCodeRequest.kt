/*
 * Serializable wrapper that holds a single email string as its only field.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailCodeRequest(val email: String)
