package com.garderel.android.ui.components

import androidx.compose.ui.graphics.Color

/** Tinted-surface color and the foreground color drawn on it. */
data class AccentPair(val tint: Color, val fg: Color)
