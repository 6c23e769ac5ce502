/*
 * Holds the push platform, an optional app version and a fresh-UUID generator.
 */
package com.garderel.shared.di

import com.garderel.data.PushPlatform

data class PlatformInfo(
    val platform: PushPlatform,
    val appVersion: String?,
    val newUuid: () -> String,
)
