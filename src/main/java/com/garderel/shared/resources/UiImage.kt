package com.garderel.shared.resources

import com.garderel.shared.designsystem.GarderelIcon

/** An image as data: a remote URL or a design-system icon. */
sealed class UiImage {
    /** A remote (network) image. */
    data class Url(val url: String) : UiImage()

    /** A design-system icon. */
    data class Icon(val icon: GarderelIcon) : UiImage()
}
