package com.garderel.data.offline

/** A locally-captured, not-yet-uploaded file attachment. */
data class PendingFile(
    val opId: String,
    val fileName: String,
    val mimeType: String,
    val atSeconds: Long,
)
