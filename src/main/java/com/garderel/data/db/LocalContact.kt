/*
 * Immutable row for a locally stored contact; serverId and exhibitionId may be null.
 */
package com.garderel.data.db

public data class LocalContact(
  public val id: kotlin.String,
  public val serverId: kotlin.String?,
  public val exhibitionId: kotlin.String?,
  public val payload: kotlin.String,
  public val createdAt: kotlin.Long,
)
