package com.garderel.android.ui.images

/** A cropped image ready to upload: its encoded bytes, a file name and the MIME type. */
class CroppedUpload(val bytes: ByteArray, val fileName: String, val mimeType: String)
