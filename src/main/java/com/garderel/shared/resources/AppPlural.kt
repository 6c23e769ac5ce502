package com.garderel.shared.resources

/** Localized plural strings. None is defined yet (see [resId]). */
enum class AppPlural
