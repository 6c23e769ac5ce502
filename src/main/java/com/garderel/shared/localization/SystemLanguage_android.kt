package com.garderel.shared.localization

import java.util.Locale

/**
 * An empty language means no usable locale; null sends load to Lang.Default.
 */
fun currentSystemLanguageCode(): String? =
    Locale.getDefault().language.takeIf { it.isNotBlank() }
