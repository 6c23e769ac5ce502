/*
 * Wraps an SQL driver with typed reads and writes over three tables: localMeeting, a pendingOp
 * retry queue, and localContact. Each read returns a Query that binds its arguments when executed,
 * hands every cursor row to a mapper in SELECT column order, and listens on its table. Each write
 * runs one statement and then notifies that table, so listening queries re-run. Meeting statements
 * are scoped by ownerId and switch between IS and = so that a null owner matches rows whose owner
 * is NULL. For the queue, nextReady yields the oldest op whose nextAttemptAt has passed,
 * markFailed bumps attempts and pushes that time forward, and deleteOp removes an op.
 */
package com.garderel.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies notifyQueries and transaction support; every statement
 * below runs on the driver passed here.
 */
public class OfflineQueueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a Query over one owner's meetings, newest startedAt first. The lambda reads columns 0
   * to 11 in the SELECT's order and applies !! to every column except transcript, serverId,
   * lastError and ownerId, so a NULL in one of those columns throws while mapping instead of
   * reaching the mapper. Passing null for ownerId selects the meetings that have no owner.
   */
  public fun <T : Any> localMeetings(
    ownerId: String?,
    mapper: (
      id: String,
      contactId: String,
      audioPath: String,
      startedAt: Long,
      durationSeconds: Double,
      stage: String,
      progress: Double,
      transcript: String?,
      doneChunks: Long,
      serverId: String?,
      lastError: String?,
      ownerId: String?,
    ) -> T,
  ): Query<T> = LocalMeetingsQuery(ownerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * ownerId_ is named so it does not shadow the ownerId argument; for every returned row it equals
   * that argument, because the filter only matches rows with that owner (or NULL when null is
   * passed).
   */
  public fun localMeetings(ownerId: String?): Query<LocalMeeting> = localMeetings(ownerId) { id,
      contactId, audioPath, startedAt, durationSeconds, stage, progress, transcript, doneChunks,
      serverId, lastError, ownerId_ ->
    LocalMeeting(
      id,
      contactId,
      audioPath,
      startedAt,
      durationSeconds,
      stage,
      progress,
      transcript,
      doneChunks,
      serverId,
      lastError,
      ownerId_
    )
  }

  /**
   * Same columns and mapping as localMeetings, narrowed to one contact and ordered newest first;
   * contactId is compared with = and is non-null by type.
   */
  public fun <T : Any> localMeetingsForContact(
    contactId: String,
    ownerId: String?,
    mapper: (
      id: String,
      contactId: String,
      audioPath: String,
      startedAt: Long,
      durationSeconds: Double,
      stage: String,
      progress: Double,
      transcript: String?,
      doneChunks: Long,
      serverId: String?,
      lastError: String?,
      ownerId: String?,
    ) -> T,
  ): Query<T> = LocalMeetingsForContactQuery(contactId, ownerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * contactId_ and ownerId_ carry the underscore to avoid clashing with this function's own
   * parameters of the same names.
   */
  public fun localMeetingsForContact(contactId: String, ownerId: String?): Query<LocalMeeting> =
      localMeetingsForContact(contactId, ownerId) { id, contactId_, audioPath, startedAt,
      durationSeconds, stage, progress, transcript, doneChunks, serverId, lastError, ownerId_ ->
    LocalMeeting(
      id,
      contactId_,
      audioPath,
      startedAt,
      durationSeconds,
      stage,
      progress,
      transcript,
      doneChunks,
      serverId,
      lastError,
      ownerId_
    )
  }

  /**
   * Looks up a meeting by id only within the given owner's rows, so an id held by another owner
   * yields no row; the SELECT has no LIMIT, so uniqueness of id is left to the table.
   */
  public fun <T : Any> localMeetingById(
    id: String,
    ownerId: String?,
    mapper: (
      id: String,
      contactId: String,
      audioPath: String,
      startedAt: Long,
      durationSeconds: Double,
      stage: String,
      progress: Double,
      transcript: String?,
      doneChunks: Long,
      serverId: String?,
      lastError: String?,
      ownerId: String?,
    ) -> T,
  ): Query<T> = LocalMeetingByIdQuery(id, ownerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * id_ keeps the row value apart from the id argument it is matched against.
   */
  public fun localMeetingById(id: String, ownerId: String?): Query<LocalMeeting> =
      localMeetingById(id, ownerId) { id_, contactId, audioPath, startedAt, durationSeconds, stage,
      progress, transcript, doneChunks, serverId, lastError, ownerId_ ->
    LocalMeeting(
      id_,
      contactId,
      audioPath,
      startedAt,
      durationSeconds,
      stage,
      progress,
      transcript,
      doneChunks,
      serverId,
      lastError,
      ownerId_
    )
  }

  /**
   * Lists the owner's meetings whose stage is anything other than 'sent', oldest startedAt first,
   * the reverse of localMeetings; a meeting leaves this list once markMeetingSent has run on it.
   */
  public fun <T : Any> unfinishedMeetings(
    ownerId: String?,
    mapper: (
      id: String,
      contactId: String,
      audioPath: String,
      startedAt: Long,
      durationSeconds: Double,
      stage: String,
      progress: Double,
      transcript: String?,
      doneChunks: Long,
      serverId: String?,
      lastError: String?,
      ownerId: String?,
    ) -> T,
  ): Query<T> = UnfinishedMeetingsQuery(ownerId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Default mapping of the unfinished rows into LocalMeeting, same field order as the other
   * meeting reads.
   */
  public fun unfinishedMeetings(ownerId: String?): Query<LocalMeeting> = unfinishedMeetings(ownerId)
      { id, contactId, audioPath, startedAt, durationSeconds, stage, progress, transcript,
      doneChunks, serverId, lastError, ownerId_ ->
    LocalMeeting(
      id,
      contactId,
      audioPath,
      startedAt,
      durationSeconds,
      stage,
      progress,
      transcript,
      doneChunks,
      serverId,
      lastError,
      ownerId_
    )
  }

  /**
   * Finds an owner's meeting when meetingId is either its local id or its serverId, binding the
   * same value to both slots. With LIMIT 1 and no ORDER BY, if one row matches by id and another
   * by serverId, which row comes back is up to the database.
   */
  public fun <T : Any> meetingForPlayback(
    ownerId: String?,
    meetingId: String,
    mapper: (
      id: String,
      contactId: String,
      audioPath: String,
      startedAt: Long,
      durationSeconds: Double,
      stage: String,
      progress: Double,
      transcript: String?,
      doneChunks: Long,
      serverId: String?,
      lastError: String?,
      ownerId: String?,
    ) -> T,
  ): Query<T> = MeetingForPlaybackQuery(ownerId, meetingId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getString(5)!!,
      cursor.getDouble(6)!!,
      cursor.getString(7),
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  public fun meetingForPlayback(ownerId: String?, meetingId: String): Query<LocalMeeting> =
      meetingForPlayback(ownerId, meetingId) { id, contactId, audioPath, startedAt, durationSeconds,
      stage, progress, transcript, doneChunks, serverId, lastError, ownerId_ ->
    LocalMeeting(
      id,
      contactId,
      audioPath,
      startedAt,
      durationSeconds,
      stage,
      progress,
      transcript,
      doneChunks,
      serverId,
      lastError,
      ownerId_
    )
  }

  /**
   * Yields at most one op: the one with the smallest createdAt among those whose nextAttemptAt is
   * at or before now. A freshly enqueued op has nextAttemptAt 0, so any now of 0 or more picks it
   * up; after markFailed(5000, ...), now = 4999 skips it and now = 5000 returns it.
   */
  public fun <T : Any> nextReady(now: Long, mapper: (
    id: String,
    kind: String,
    contactId: String,
    payload: String,
    clientRef: String,
    createdAt: Long,
    attempts: Long,
    nextAttemptAt: Long,
    lastError: String?,
  ) -> T): Query<T> = NextReadyQuery(now) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * Maps the single ready row, if there is one, into PendingOp.
   */
  public fun nextReady(now: Long): Query<PendingOp> = nextReady(now) { id, kind, contactId, payload,
      clientRef, createdAt, attempts, nextAttemptAt, lastError ->
    PendingOp(
      id,
      kind,
      contactId,
      payload,
      clientRef,
      createdAt,
      attempts,
      nextAttemptAt,
      lastError
    )
  }

  /**
   * Reads every queued op, oldest createdAt first, regardless of nextAttemptAt; it binds no
   * arguments, so it is built directly with the library's Query factory and fixed SQL, listening
   * on pendingOp.
   */
  public fun <T : Any> allOps(mapper: (
    id: String,
    kind: String,
    contactId: String,
    payload: String,
    clientRef: String,
    createdAt: Long,
    attempts: Long,
    nextAttemptAt: Long,
    lastError: String?,
  ) -> T): Query<T> = Query(-781521084, arrayOf("pendingOp"), driver, "OfflineQueue.sq", "allOps",
      "SELECT pendingOp.id, pendingOp.kind, pendingOp.contactId, pendingOp.payload, pendingOp.clientRef, pendingOp.createdAt, pendingOp.attempts, pendingOp.nextAttemptAt, pendingOp.lastError FROM pendingOp ORDER BY createdAt") {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  public fun allOps(): Query<PendingOp> = allOps { id, kind, contactId, payload, clientRef,
      createdAt, attempts, nextAttemptAt, lastError ->
    PendingOp(
      id,
      kind,
      contactId,
      payload,
      clientRef,
      createdAt,
      attempts,
      nextAttemptAt,
      lastError
    )
  }

  /**
   * All ops for one contact, oldest first; after remapContact rewrites a local contact id to a
   * server id, these ops are found only under the new id.
   */
  public fun <T : Any> opsForContact(contactId: String, mapper: (
    id: String,
    kind: String,
    contactId: String,
    payload: String,
    clientRef: String,
    createdAt: Long,
    attempts: Long,
    nextAttemptAt: Long,
    lastError: String?,
  ) -> T): Query<T> = OpsForContactQuery(contactId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * contactId_ avoids shadowing the contactId argument; it always equals it for returned rows.
   */
  public fun opsForContact(contactId: String): Query<PendingOp> = opsForContact(contactId) { id,
      kind, contactId_, payload, clientRef, createdAt, attempts, nextAttemptAt, lastError ->
    PendingOp(
      id,
      kind,
      contactId_,
      payload,
      clientRef,
      createdAt,
      attempts,
      nextAttemptAt,
      lastError
    )
  }

  /**
   * count(*) always returns exactly one row, so the !! holds, and an empty table gives 0.
   */
  public fun countOps(): Query<Long> = Query(-1577908138, arrayOf("pendingOp"), driver,
      "OfflineQueue.sq", "countOps", "SELECT count(*) FROM pendingOp") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts ops for one contact; the listener is per table, so it re-runs on any pendingOp change,
   * not only on changes to this contact's ops.
   */
  public fun countOpsForContact(contactId: String): Query<Long> = CountOpsForContactQuery(contactId)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Lists every local contact, newest createdAt first; serverId and exhibitionId may be NULL,
   * while id, payload and createdAt are read with !!.
   */
  public fun <T : Any> localContacts(mapper: (
    id: String,
    serverId: String?,
    exhibitionId: String?,
    payload: String,
    createdAt: Long,
  ) -> T): Query<T> = Query(-1565597813, arrayOf("localContact"), driver, "OfflineQueue.sq",
      "localContacts",
      "SELECT localContact.id, localContact.serverId, localContact.exhibitionId, localContact.payload, localContact.createdAt FROM localContact ORDER BY createdAt DESC")
      {
      cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun localContacts(): Query<LocalContact> = localContacts { id, serverId, exhibitionId,
      payload, createdAt ->
    LocalContact(
      id,
      serverId,
      exhibitionId,
      payload,
      createdAt
    )
  }

  /**
   * Fetches one contact by its local id; a serverId passed here will not match.
   */
  public fun <T : Any> localContactById(id: String, mapper: (
    id: String,
    serverId: String?,
    exhibitionId: String?,
    payload: String,
    createdAt: Long,
  ) -> T): Query<T> = LocalContactByIdQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  /**
   * id_ keeps the row value apart from the id argument.
   */
  public fun localContactById(id: String): Query<LocalContact> = localContactById(id) { id_,
      serverId, exhibitionId, payload, createdAt ->
    LocalContact(
      id_,
      serverId,
      exhibitionId,
      payload,
      createdAt
    )
  }

  /**
   * Writes a full meeting row with INSERT OR REPLACE, so a row that conflicts on a unique key is
   * removed and replaced by this one instead of the insert failing. Every column, nullable ones
   * included, is overwritten, and null arguments are bound as SQL NULL.
   */
  public fun putLocalMeeting(
    id: String,
    contactId: String,
    audioPath: String,
    startedAt: Long,
    durationSeconds: Double,
    stage: String,
    progress: Double,
    transcript: String?,
    doneChunks: Long,
    serverId: String?,
    lastError: String?,
    ownerId: String?,
  ): QueryResult<Long> {
    // The returned QueryResult holds the driver's affected-row count for the statement.
    val result = driver.execute(-294736788,
        """
        |INSERT OR REPLACE INTO localMeeting(
        |    id, contactId, audioPath, startedAt, durationSeconds, stage, progress, transcript, doneChunks, serverId, lastError, ownerId
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 12) {
          bindString(0, id)
          bindString(1, contactId)
          bindString(2, audioPath)
          bindLong(3, startedAt)
          bindDouble(4, durationSeconds)
          bindString(5, stage)
          bindDouble(6, progress)
          bindString(7, transcript)
          bindLong(8, doneChunks)
          bindString(9, serverId)
          bindString(10, lastError)
          bindString(11, ownerId)
        }
    // Notifies after the statement so queries listening on localMeeting re-execute and see the new
    // row; inside a transaction, TransacterImpl holds the notification until the transaction ends.
    notifyQueries(-294736788) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Updates stage, progress and lastError of one meeting, matched by id and owner together, so
   * passing a different owner updates nothing and the result holds 0.
   */
  public fun updateMeetingStage(
    stage: String,
    progress: Double,
    lastError: String?,
    id: String,
    ownerId: String?,
  ): QueryResult<Long> {
    // The identifier is null because the SQL text differs with ownerId (IS versus =), so no single
    // fixed statement stands behind this call; the other owner-scoped statements do the same.
    val result = driver.execute(null,
        "UPDATE localMeeting SET stage = ?, progress = ?, lastError = ? WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?",
        5) {
          bindString(0, stage)
          bindDouble(1, progress)
          bindString(2, lastError)
          bindString(3, id)
          // A null ownerId binds NULL; paired with IS this matches ownerless rows, whereas "=
          // NULL" would match none.
          bindString(4, ownerId)
        }
    notifyQueries(-1191466401) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Stores transcript and doneChunks together with stage and progress in one UPDATE, so the four
   * values change together.
   */
  public fun updateMeetingTranscript(
    transcript: String?,
    doneChunks: Long,
    stage: String,
    progress: Double,
    id: String,
    ownerId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(null,
        "UPDATE localMeeting SET transcript = ?, doneChunks = ?, stage = ?, progress = ? WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?",
        6) {
          bindString(0, transcript)
          bindLong(1, doneChunks)
          bindString(2, stage)
          bindDouble(3, progress)
          bindString(4, id)
          bindString(5, ownerId)
        }
    notifyQueries(-1049393931) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Sets durationSeconds and stage for one owned meeting, leaving progress and transcript
   * untouched.
   */
  public fun updateMeetingDuration(
    durationSeconds: Double,
    stage: String,
    id: String,
    ownerId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(null,
        "UPDATE localMeeting SET durationSeconds = ?, stage = ? WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?",
        4) {
          bindDouble(0, durationSeconds)
          bindString(1, stage)
          bindString(2, id)
          bindString(3, ownerId)
        }
    notifyQueries(-368959853) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Only audioPath changes; stage and progress are kept, so the meeting stays in or out of
   * unfinishedMeetings exactly as before.
   */
  public fun updateMeetingAudioPath(
    audioPath: String,
    id: String,
    ownerId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(null,
        "UPDATE localMeeting SET audioPath = ? WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?",
        3) {
          bindString(0, audioPath)
          bindString(1, id)
          bindString(2, ownerId)
        }
    notifyQueries(-1036916740) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Sets stage to the literal 'sent' and progress to 1.0 in SQL, which removes the meeting from
   * unfinishedMeetings. A null serverId is stored as NULL, and meetingForPlayback can then find
   * the meeting only by its local id.
   */
  public fun markMeetingSent(
    serverId: String?,
    id: String,
    ownerId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(null,
        "UPDATE localMeeting SET stage = 'sent', serverId = ?, progress = 1.0 WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?",
        3) {
          bindString(0, serverId)
          bindString(1, id)
          bindString(2, ownerId)
        }
    notifyQueries(-672454957) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Deletes a meeting only if it belongs to the given owner; an id owned by someone else stays in
   * place and the result holds 0.
   */
  public fun deleteLocalMeeting(id: String, ownerId: String?): QueryResult<Long> {
    val result = driver.execute(null,
        "DELETE FROM localMeeting WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?",
        2) {
          bindString(0, id)
          bindString(1, ownerId)
        }
    notifyQueries(-350493938) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Removes every meeting of one owner; with null it removes only ownerless meetings, not every
   * row.
   */
  public fun clearLocalMeetings(ownerId: String?): QueryResult<Long> {
    val result = driver.execute(null,
        "DELETE FROM localMeeting WHERE ownerId ${ if (ownerId == null) "IS" else "=" } ?", 1) {
          bindString(0, ownerId)
        }
    notifyQueries(-1521757623) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Assigns ownerId to meetings that have no owner yet and whose serverId matches; rows that
   * already carry an owner are never changed. With serverId null the filter becomes "serverId IS
   * NULL", so every ownerless meeting without a serverId is claimed at once.
   */
  public fun bindLegacyMeetingOwner(ownerId: String?, serverId: String?): QueryResult<Long> {
    val result = driver.execute(null,
        "UPDATE localMeeting SET ownerId = ? WHERE serverId ${ if (serverId == null) "IS" else "=" } ? AND ownerId IS NULL",
        2) {
          bindString(0, ownerId)
          bindString(1, serverId)
        }
    notifyQueries(1304383153) { emit ->
      emit("localMeeting")
    }
    return result
  }

  /**
   * Adds an op with attempts 0, nextAttemptAt 0 and no lastError, which makes it eligible for
   * nextReady at once. It is a plain INSERT, so, unlike putLocalMeeting and putLocalContact, a
   * unique-key conflict is not resolved by replacing the old row.
   */
  public fun enqueue(
    id: String,
    kind: String,
    contactId: String,
    payload: String,
    clientRef: String,
    createdAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(860695157,
        """
        |INSERT INTO pendingOp(id, kind, contactId, payload, clientRef, createdAt, attempts, nextAttemptAt, lastError)
        |VALUES (?, ?, ?, ?, ?, ?, 0, 0, NULL)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, kind)
          bindString(2, contactId)
          bindString(3, payload)
          bindString(4, clientRef)
          bindLong(5, createdAt)
        }
    notifyQueries(860695157) { emit ->
      emit("pendingOp")
    }
    return result
  }

  /**
   * Removes one op by id; an unknown id deletes nothing and the result holds 0.
   */
  public fun deleteOp(id: String): QueryResult<Long> {
    val result = driver.execute(-386153953, "DELETE FROM pendingOp WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-386153953) { emit ->
      emit("pendingOp")
    }
    return result
  }

  /**
   * Drops every op of one contact; once remapContact has run, the server id must be passed here,
   * because the local id no longer appears in pendingOp.
   */
  public fun deleteOpsForContact(contactId: String): QueryResult<Long> {
    val result = driver.execute(-1599268757, "DELETE FROM pendingOp WHERE contactId = ?", 1) {
          bindString(0, contactId)
        }
    notifyQueries(-1599268757) { emit ->
      emit("pendingOp")
    }
    return result
  }

  /**
   * Increments attempts inside SQL rather than taking a count from the caller, and sets the time
   * before which nextReady skips the op. For example, attempts 2 with nextAttemptAt 9000 becomes
   * attempts 3, and the op stays hidden while now < 9000.
   */
  public fun markFailed(
    nextAttemptAt: Long,
    lastError: String?,
    id: String,
  ): QueryResult<Long> {
    val result = driver.execute(1016588765,
        "UPDATE pendingOp SET attempts = attempts + 1, nextAttemptAt = ?, lastError = ? WHERE id = ?",
        3) {
          bindLong(0, nextAttemptAt)
          bindString(1, lastError)
          bindString(2, id)
        }
    notifyQueries(1016588765) { emit ->
      emit("pendingOp")
    }
    return result
  }

  /**
   * Moves ops from a local contact id to a server id. Only pendingOp changes:
   * localMeeting.contactId and the localContact row keep the old id, and the contact gets its
   * serverId through linkLocalContact.
   */
  public fun remapContact(serverId: String, localId: String): QueryResult<Long> {
    val result = driver.execute(1116397898,
        "UPDATE pendingOp SET contactId = ? WHERE contactId = ?", 2) {
          bindString(0, serverId)
          bindString(1, localId)
        }
    notifyQueries(1116397898) { emit ->
      emit("pendingOp")
    }
    return result
  }

  /**
   * INSERT OR REPLACE, so a row conflicting on a unique key is replaced wholesale, serverId and
   * exhibitionId included, even when they are passed as null.
   */
  public fun putLocalContact(
    id: String,
    serverId: String?,
    exhibitionId: String?,
    payload: String,
    createdAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-285243823,
        """
        |INSERT OR REPLACE INTO localContact(id, serverId, exhibitionId, payload, createdAt)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, serverId)
          bindString(2, exhibitionId)
          bindString(3, payload)
          bindLong(4, createdAt)
        }
    notifyQueries(-285243823) { emit ->
      emit("localContact")
    }
    return result
  }

  /**
   * Sets or clears (with null) the serverId of one contact, matched by its local id.
   */
  public fun linkLocalContact(serverId: String?, id: String): QueryResult<Long> {
    val result = driver.execute(-821843582, "UPDATE localContact SET serverId = ? WHERE id = ?", 2)
        {
          bindString(0, serverId)
          bindString(1, id)
        }
    notifyQueries(-821843582) { emit ->
      emit("localContact")
    }
    return result
  }

  /**
   * Deletes the contact row only; pendingOp rows and meetings that refer to it are left as they
   * are.
   */
  public fun deleteLocalContact(id: String): QueryResult<Long> {
    val result = driver.execute(-341000973, "DELETE FROM localContact WHERE id = ?", 1) {
          bindString(0, id)
        }
    notifyQueries(-341000973) { emit ->
      emit("localContact")
    }
    return result
  }

  /**
   * Empties pendingOp only; localMeeting and localContact keep their rows and are cleared by
   * clearLocalMeetings and clearLocalContacts.
   */
  public fun clearAll(): QueryResult<Long> {
    // No placeholders, so the parameter count is 0 and no binder lambda is passed.
    val result = driver.execute(-415597241, """DELETE FROM pendingOp""", 0)
    notifyQueries(-415597241) { emit ->
      emit("pendingOp")
    }
    return result
  }

  /**
   * Deletes every contact, whatever its serverId, and wakes queries listening on localContact.
   */
  public fun clearLocalContacts(): QueryResult<Long> {
    val result = driver.execute(-1227475708, """DELETE FROM localContact""", 0)
    notifyQueries(-1227475708) { emit ->
      emit("localContact")
    }
    return result
  }

  /**
   * Keeps the ownerId for a localMeetings read; both the operator in the SQL and the bound value
   * are derived from it on each execute.
   */
  private inner class LocalMeetingsQuery<out T : Any>(
    public val ownerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are registered per table name, so any write that emits localMeeting re-runs this
     * query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("localMeeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localMeeting", listener = listener)
    }

    /**
     * The SQL is built on every execute; with ownerId "a" the clause reads "ownerId = ?" bound to
     * "a", and with null it reads "ownerId IS ?" bound to NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT localMeeting.id, localMeeting.contactId, localMeeting.audioPath, localMeeting.startedAt, localMeeting.durationSeconds, localMeeting.stage, localMeeting.progress, localMeeting.transcript, localMeeting.doneChunks, localMeeting.serverId, localMeeting.lastError, localMeeting.ownerId FROM localMeeting WHERE ownerId ${ if (ownerId == null) "IS" else "=" } ? ORDER BY startedAt DESC""",
        mapper, 1) {
      bindString(0, ownerId)
    }

    /**
     * Labels the query by file and name, which is the text shown when the Query is printed.
     */
    override fun toString(): String = "OfflineQueue.sq:localMeetings"
  }

  /**
   * Holds contactId and ownerId, bound in that order to match the placeholders in the WHERE
   * clause.
   */
  private inner class LocalMeetingsForContactQuery<out T : Any>(
    public val contactId: String,
    public val ownerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localMeeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localMeeting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT localMeeting.id, localMeeting.contactId, localMeeting.audioPath, localMeeting.startedAt, localMeeting.durationSeconds, localMeeting.stage, localMeeting.progress, localMeeting.transcript, localMeeting.doneChunks, localMeeting.serverId, localMeeting.lastError, localMeeting.ownerId FROM localMeeting WHERE contactId = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ? ORDER BY startedAt DESC""",
        mapper, 2) {
      bindString(0, contactId)
      bindString(1, ownerId)
    }

    override fun toString(): String = "OfflineQueue.sq:localMeetingsForContact"
  }

  /**
   * Holds the id and owner that a single-meeting lookup is filtered by; both must match.
   */
  private inner class LocalMeetingByIdQuery<out T : Any>(
    public val id: String,
    public val ownerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localMeeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localMeeting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT localMeeting.id, localMeeting.contactId, localMeeting.audioPath, localMeeting.startedAt, localMeeting.durationSeconds, localMeeting.stage, localMeeting.progress, localMeeting.transcript, localMeeting.doneChunks, localMeeting.serverId, localMeeting.lastError, localMeeting.ownerId FROM localMeeting WHERE id = ? AND ownerId ${ if (ownerId == null) "IS" else "=" } ?""",
        mapper, 2) {
      bindString(0, id)
      bindString(1, ownerId)
    }

    override fun toString(): String = "OfflineQueue.sq:localMeetingById"
  }

  /**
   * stage != 'sent' is a literal, case-sensitive comparison, so any other stage value counts as
   * unfinished.
   */
  private inner class UnfinishedMeetingsQuery<out T : Any>(
    public val ownerId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localMeeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localMeeting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT localMeeting.id, localMeeting.contactId, localMeeting.audioPath, localMeeting.startedAt, localMeeting.durationSeconds, localMeeting.stage, localMeeting.progress, localMeeting.transcript, localMeeting.doneChunks, localMeeting.serverId, localMeeting.lastError, localMeeting.ownerId FROM localMeeting WHERE stage != 'sent' AND ownerId ${ if (ownerId == null) "IS" else "=" } ? ORDER BY startedAt""",
        mapper, 1) {
      bindString(0, ownerId)
    }

    override fun toString(): String = "OfflineQueue.sq:unfinishedMeetings"
  }

  /**
   * The three placeholders are bound as ownerId, meetingId, meetingId, because the owner filter
   * comes before the id-or-serverId pair in the SQL.
   */
  private inner class MeetingForPlaybackQuery<out T : Any>(
    public val ownerId: String?,
    public val meetingId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localMeeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localMeeting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT localMeeting.id, localMeeting.contactId, localMeeting.audioPath, localMeeting.startedAt, localMeeting.durationSeconds, localMeeting.stage, localMeeting.progress, localMeeting.transcript, localMeeting.doneChunks, localMeeting.serverId, localMeeting.lastError, localMeeting.ownerId FROM localMeeting WHERE ownerId ${ if (ownerId == null) "IS" else "=" } ? AND (id = ? OR serverId = ?) LIMIT 1""",
        mapper, 3) {
      bindString(0, ownerId)
      bindString(1, meetingId)
      bindString(2, meetingId)
    }

    override fun toString(): String = "OfflineQueue.sq:meetingForPlayback"
  }

  /**
   * Queue-head query with now fixed at construction. It listens on pendingOp, so enqueue,
   * markFailed and deleteOp re-run it, but the passage of time alone does not; an op whose
   * nextAttemptAt passes later is seen only after a new query or another table change.
   */
  private inner class NextReadyQuery<out T : Any>(
    public val now: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pendingOp", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pendingOp", listener = listener)
    }

    /**
     * now is bound as the upper limit; ties in createdAt have no second sort key, so which op wins
     * among equals is up to the database.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1817349219,
        """SELECT pendingOp.id, pendingOp.kind, pendingOp.contactId, pendingOp.payload, pendingOp.clientRef, pendingOp.createdAt, pendingOp.attempts, pendingOp.nextAttemptAt, pendingOp.lastError FROM pendingOp WHERE nextAttemptAt <= ? ORDER BY createdAt LIMIT 1""",
        mapper, 1) {
      bindLong(0, now)
    }

    override fun toString(): String = "OfflineQueue.sq:nextReady"
  }

  /**
   * Holds the contactId for opsForContact; it is compared with = and listens on pendingOp.
   */
  private inner class OpsForContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pendingOp", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pendingOp", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1183771114,
        """SELECT pendingOp.id, pendingOp.kind, pendingOp.contactId, pendingOp.payload, pendingOp.clientRef, pendingOp.createdAt, pendingOp.attempts, pendingOp.nextAttemptAt, pendingOp.lastError FROM pendingOp WHERE contactId = ? ORDER BY createdAt""",
        mapper, 1) {
      bindString(0, contactId)
    }

    override fun toString(): String = "OfflineQueue.sq:opsForContact"
  }

  /**
   * Holds the contactId for countOpsForContact; a contact with no ops still yields one row with 0.
   */
  private inner class CountOpsForContactQuery<out T : Any>(
    public val contactId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("pendingOp", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("pendingOp", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(747887629, """SELECT count(*) FROM pendingOp WHERE contactId = ?""",
        mapper, 1) {
      bindString(0, contactId)
    }

    override fun toString(): String = "OfflineQueue.sq:countOpsForContact"
  }

  /**
   * Listens on localContact, so putLocalContact, linkLocalContact, deleteLocalContact and
   * clearLocalContacts re-run this lookup.
   */
  private inner class LocalContactByIdQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("localContact", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("localContact", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1675920934,
        """SELECT localContact.id, localContact.serverId, localContact.exhibitionId, localContact.payload, localContact.createdAt FROM localContact WHERE id = ?""",
        mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "OfflineQueue.sq:localContactById"
  }
}
