/*
 * Immutable row for a queued operation on a contact, with attempt count, next-attempt time and a
 * nullable lastError.
 */
package com.garderel.data.db

public data class PendingOp(
  public val id: kotlin.String,
  public val kind: kotlin.String,
  public val contactId: kotlin.String,
  public val payload: kotlin.String,
  public val clientRef: kotlin.String,
  public val createdAt: kotlin.Long,
  public val attempts: kotlin.Long,
  public val nextAttemptAt: kotlin.Long,
  public val lastError: kotlin.String?,
)
