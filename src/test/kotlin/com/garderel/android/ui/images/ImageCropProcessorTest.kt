package com.garderel.android.ui.images

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garderel.shared.images.ImageCropGeometry
import com.garderel.shared.images.ImageCropTarget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The crop applied before an upload: each target gets its own shape and size, cut where the user framed it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageCropProcessorTest {
    @Test fun eachTargetIsExportedAsAJpegOfItsShapeAndSize() {
        val photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (target in ImageCropTarget.entries) {
            // Zoomed twice, framed at the right edge: the crop stays inside the photo.
            val rect = ImageCropGeometry.rect(photo.width, photo.height, target.aspect, 2.0, 1.0, 0.5)
            assertEquals(1.0, rect.left + rect.width, 1e-9)
            val upload = ImageCropProcessor.export(photo, rect, target)
            assertEquals("image/jpeg", upload.mimeType)
            assertEquals("${target.name.lowercase()}.jpg", upload.fileName)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(upload.bytes, 0, upload.bytes.size, bounds)
            assertEquals(target.outputWidth, bounds.outWidth)
            assertEquals((target.outputWidth / target.aspect).toInt(), bounds.outHeight)
        }
        // Turned a quarter: the sides swap.
        val turned = ImageCropProcessor.rotate(photo)
        assertEquals(300 to 400, turned.width to turned.height)
    }
}
