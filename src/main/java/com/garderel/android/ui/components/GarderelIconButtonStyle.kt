/*
 * Names three fixed style choices for an icon button.
 */
package com.garderel.android.ui.components

enum class GarderelIconButtonStyle {
    Filled,
    Tonal,
    Plain
}
