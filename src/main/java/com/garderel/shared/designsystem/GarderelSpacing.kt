/*
 * Spacing steps in dp, all multiples of 4, from 4 up to 64.
 */
package com.garderel.shared.designsystem

/** Spacing scale (dp). */
object GarderelSpacing {
    const val Xxs = 4
    const val Xs = 8
    const val S = 12
    const val M = 16
    const val L = 20
    const val Xl = 24
    /**
     * Equals M but is a separate constant, so screen padding can change without altering M.
     */
    const val ScreenHorizontal = 16 // horizontal screen content padding
    const val Xxl = 32
    const val Xxxl = 40
    const val Huge = 48
    const val Giant = 64
}
