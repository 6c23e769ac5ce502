/*
 * Immutable row for a stored meeting recording linked to a contact by contactId; transcript,
 * serverId, lastError and ownerId may be null, while duration and progress are Doubles.
 */
package com.garderel.data.db

public data class LocalMeeting(
  public val id: kotlin.String,
  public val contactId: kotlin.String,
  public val audioPath: kotlin.String,
  public val startedAt: kotlin.Long,
  public val durationSeconds: kotlin.Double,
  public val stage: kotlin.String,
  public val progress: kotlin.Double,
  public val transcript: kotlin.String?,
  public val doneChunks: kotlin.Long,
  public val serverId: kotlin.String?,
  public val lastError: kotlin.String?,
  public val ownerId: kotlin.String?,
)
