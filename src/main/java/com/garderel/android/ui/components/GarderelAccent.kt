package com.garderel.android.ui.components

/**
 * Semantic accent identity. A [GarderelAccent] resolves to a tinted wash /
 * accent color pair from the theme colors via [pair].
 */
enum class GarderelAccent { Blue, Green, Purple, Amber, Red, Teal, Neutral }
