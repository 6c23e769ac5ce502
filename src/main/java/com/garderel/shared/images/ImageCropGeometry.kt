package com.garderel.shared.images

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/** Shared pan/zoom crop math. */
object ImageCropGeometry {

    /**
     * Returns a normalized source-image crop rectangle constrained to the selector aspect ratio.
     *
     * @param imageWidth source image width.
     * @param imageHeight source image height, in the same unit as [imageWidth].
     * @param aspect selected output aspect ratio.
     * @param zoom visual zoom, clamped to 1x through 8x.
     * @param centerX horizontal preview position, 0 to 1.
     * @param centerY vertical preview position, 0 to 1.
     */
    fun rect(
        imageWidth: Double,
        imageHeight: Double,
        aspect: Double,
        zoom: Double,
        centerX: Double,
        centerY: Double,
    ): ImageCropRect {
        // Rejects zero, negative and non-finite sizes so every ratio below has a finite, positive
        // divisor.
        require(imageWidth.isFinite() && imageWidth > 0.0 && imageHeight.isFinite() && imageHeight > 0.0)
        // NaN would slip through the clamps below unchanged, so non-finite values are rejected
        // here.
        require(aspect > 0.0 && aspect.isFinite() && zoom.isFinite() && centerX.isFinite() && centerY.isFinite())
        val scale = zoom.coerceIn(1.0, 8.0)
        // Crop width in source units; the largest crop of the given aspect that fits, shrunk by the zoom.
        val cropWidth = minOf(imageWidth, imageHeight * aspect) / scale
        // Capped at 1.0 so the range 0..1-width stays non-empty; coerceIn throws on an empty
        // range.
        val width = (cropWidth / imageWidth).coerceAtMost(1.0)
        // Example: 4000x3000 image, aspect 3, zoom 2 gives cropWidth 2000, width 0.5, height about
        // 0.222.
        val height = (cropWidth / aspect / imageHeight).coerceAtMost(1.0)
        return ImageCropRect(
            left = (centerX - width / 2.0).coerceIn(0.0, 1.0 - width),
            top = (centerY - height / 2.0).coerceIn(0.0, 1.0 - height),
            width = width,
            height = height,
        )
    }

    /** [rect] for an image measured in whole pixels. */
    fun rect(imageWidth: Int, imageHeight: Int, aspect: Double, zoom: Double, centerX: Double, centerY: Double): ImageCropRect =
        rect(imageWidth.toDouble(), imageHeight.toDouble(), aspect, zoom, centerX, centerY)
}
