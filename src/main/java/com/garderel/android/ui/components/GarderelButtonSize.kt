/*
 * Bundles the height, horizontal padding and icon size of a control button into three fixed steps,
 * each taken from theme constants, so a caller picks one size and gets all three measurements
 * together.
 */
package com.garderel.android.ui.components

import androidx.compose.ui.unit.Dp
import com.garderel.android.ui.theme.controlButtonHeightLarge
import com.garderel.android.ui.theme.controlButtonHeightMedium
import com.garderel.android.ui.theme.controlButtonHeightSmall
import com.garderel.android.ui.theme.controlButtonIconLarge
import com.garderel.android.ui.theme.controlButtonIconMedium
import com.garderel.android.ui.theme.controlButtonIconSmall
import com.garderel.android.ui.theme.controlButtonPaddingLarge
import com.garderel.android.ui.theme.controlButtonPaddingMedium
import com.garderel.android.ui.theme.controlButtonPaddingSmall

/**
 * Each entry passes its values in height, padding, icon order, so a new size must supply all
 * three.
 */
enum class GarderelButtonSize(val height: Dp, val horizontalPadding: Dp, val iconSize: Dp) {
    Small(controlButtonHeightSmall, controlButtonPaddingSmall, controlButtonIconSmall),
    Medium(controlButtonHeightMedium, controlButtonPaddingMedium, controlButtonIconMedium),
    Large(controlButtonHeightLarge, controlButtonPaddingLarge, controlButtonIconLarge),
}
