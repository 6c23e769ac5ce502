package com.garderel.shared.stand

/** The two tabs inside a stand screen. */
enum class StandTab { ABOUT, MATERIALS }
