@file:JvmName("AttachmentStoreKt")

package com.garderel.data.offline

/**
 * Subfolder of filesDir. Renaming it orphans attachments that were already saved.
 */
const val ATTACHMENTS_DIR = "garderel_outbox"
