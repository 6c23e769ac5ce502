package com.garderel.shared.chat

/** A file waiting to be opened by the platform. */
data class PendingFileOpen(val url: String, val fileName: String, val mime: String?, val isImage: Boolean)
