package com.garderel.shared.images

/** Crop presets: output aspect ratio, output width, and whether the crop is circular. */
enum class ImageCropTarget(val aspect: Double, val outputWidth: Int, val circular: Boolean) {
    Avatar(1.0, 512, true),
    CompanyLogo(1.0, 512, false),
    /**
     * Aspect 3.0 makes the banner crop three times wider than tall.
     */
    CompanyBanner(3.0, 1_200, false);
}
