/*
 * Corner radii in dp, growing from 4 to 24, plus Full at 999.
 */
package com.garderel.shared.designsystem

/** Corner radius scale (dp). */
object GarderelRadius {
    const val Xs = 4
    const val S = 8
    const val M = 12
    const val L = 16
    const val Xl = 24
    const val Full = 999
}
