/*
 * Serializable response with one bookmarked flag, which decodes as false when the field is absent.
 */
package com.garderel.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class BookmarkResponse(val bookmarked: Boolean = false)
