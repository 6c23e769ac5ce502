/*
 * Playback snapshot in seconds; defaults describe a stopped, empty player.
 */
package com.garderel.data.speech

data class AudioPosition(
    val seconds: Double = 0.0,
    val duration: Double = 0.0,
    val playing: Boolean = false,
)
