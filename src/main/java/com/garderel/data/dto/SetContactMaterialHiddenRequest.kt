/*
 * Serializable request body that carries one Boolean field, hidden.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SetContactMaterialHiddenRequest(
    val hidden: Boolean,
)
