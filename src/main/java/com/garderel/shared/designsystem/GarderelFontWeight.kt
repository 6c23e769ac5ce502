package com.garderel.shared.designsystem

/** Font weights used by the type scale. */
enum class GarderelFontWeight { Regular, Medium, Semibold, Bold, Black }
