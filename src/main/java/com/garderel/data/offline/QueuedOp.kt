package com.garderel.data.offline

/** A queued op with its persistence metadata. */
data class QueuedOp(
    val id: String,
    val op: OfflineOp,
    val clientRef: String,
    val createdAtSeconds: Long,
    val attempts: Int,
    val lastError: String?,
)
