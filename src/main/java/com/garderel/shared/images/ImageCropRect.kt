package com.garderel.shared.images

/** Normalized crop area independent of actual pixels. */
data class ImageCropRect(val left: Double, val top: Double, val width: Double, val height: Double)
