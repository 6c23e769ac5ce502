package com.garderel.android.ui.components

import androidx.compose.runtime.Composable
import com.garderel.android.ui.theme.LocalGarderelColors
import com.garderel.shared.designsystem.accentIndexFor
import com.garderel.shared.designsystem.materialAccentIndex

/**
 * Semantic accent identity. A [GarderelAccent] resolves to a tinted wash /
 * accent color pair from the theme colors via [pair].
 */
enum class GarderelAccent { Blue, Green, Purple, Amber, Red, Teal, Neutral }

/**
 * Order matters: shared indices select from this list, so reordering recolors every entity.
 * Neutral is absent, so these helpers never return it. An index outside 0..5 throws.
 */
private val ENTITY_ACCENTS = listOf(
    GarderelAccent.Blue,
    GarderelAccent.Purple,
    GarderelAccent.Teal,
    GarderelAccent.Green,
    GarderelAccent.Amber,
    GarderelAccent.Red,
)

/**
 * Deterministic per-entity accent: the same seed always lands on the same
 * accent. The index comes from the shared design-system `accentIndexFor`.
 */
fun accentForSeed(seed: String): GarderelAccent =
    ENTITY_ACCENTS[accentIndexFor(seed)]

/** Accent for a material `kind`, via the shared design-system `materialAccentIndex`. */
fun accentForMaterial(kind: String): GarderelAccent =
    ENTITY_ACCENTS[materialAccentIndex(kind)]

/** Cycles accents by position; negative indices wrap around as well. */
fun accentForIndex(index: Int): GarderelAccent =
    ENTITY_ACCENTS[index.mod(ENTITY_ACCENTS.size)]

/** Tinted-wash / accent color pair for this accent from the current theme colors. */
@Composable
fun GarderelAccent.pair(): AccentPair {
    val c = LocalGarderelColors.current
    // The when is exhaustive, so a new enum value fails to compile until it gets a pair here.
    return when (this) {
        GarderelAccent.Blue -> AccentPair(c.blue_light, c.primary)
        GarderelAccent.Green -> AccentPair(c.green_light, c.secondary_dark)
        GarderelAccent.Purple -> AccentPair(c.purple_light, c.ai)
        GarderelAccent.Amber -> AccentPair(c.yellow_light, c.lead_deferred)
        GarderelAccent.Red -> AccentPair(c.red_light, c.error)
        GarderelAccent.Teal -> AccentPair(c.teal_light, c.secondary)
        GarderelAccent.Neutral -> AccentPair(c.gray200, c.text_secondary)
    }
}
