/*
 * Defines the database schema for the offline queue, locally created contacts and recorded
 * meetings, and builds the database object over a given driver. create lays down the version-2
 * layout in one pass, while migrate moves an existing file forward step by step and runs caller
 * callbacks at the versions they name. The query object and the transaction support share the one
 * driver passed in.
 */
package com.garderel.data.db.data

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.garderel.data.db.OfflineQueueQueries
import com.garderel.data.db.GarderelDb
import kotlin.Unit
import kotlin.reflect.KClass

internal class GarderelDbImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GarderelDb {
  /**
   * Built on the same driver as the transacter, so its statements run through the connection that
   * this instance's transactions use.
   */
  override val offlineQueueQueries: OfflineQueueQueries = OfflineQueueQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create builds this version's layout directly, so migrateInternal has to reach the same end
    // state when it starts from an older file.
    override val version: Long
      get() = 2

    // Meant for an empty database: the statements have no IF NOT EXISTS, so running them a second
    // time on the same file would fail in SQLite.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE pendingOp (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    -- contact.create | contact.confirm | contact.decline | contact.note | contact.attachUpload | contact.attachCatalog
          |    kind TEXT NOT NULL,
          |    -- К какому контакту относится (может быть `local:<uuid>`): по нему держим порядок.
          |    contactId TEXT NOT NULL,
          |    -- JSON операции: у каждого вида свой набор полей (см. OfflineOp).
          |    payload TEXT NOT NULL,
          |    -- Идемпотентный ключ: с ним повтор после обрыва не создаёт второй контакт/вложение.
          |    clientRef TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    attempts INTEGER NOT NULL DEFAULT 0,
          |    -- Когда можно пробовать снова (бэкофф): секунды эпохи.
          |    nextAttemptAt INTEGER NOT NULL DEFAULT 0,
          |    lastError TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE localContact (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    -- Серверный id после успешного синка: до него карточка живёт только на устройстве.
          |    serverId TEXT,
          |    exhibitionId TEXT,
          |    -- Снимок карточки (шапка из самоописания QR) — тем же JSON, что и кэш контакта.
          |    payload TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // ownerId is part of the fresh layout here, while version-1 files get it from
      // migrateInternal instead.
      driver.execute(null, """
          |CREATE TABLE localMeeting (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    contactId TEXT NOT NULL,
          |    audioPath TEXT NOT NULL,
          |    startedAt INTEGER NOT NULL,
          |    durationSeconds REAL NOT NULL DEFAULT 0,
          |    -- recording | recorded | transcribing | transcribed | sending | sent | failed
          |    stage TEXT NOT NULL DEFAULT 'recorded',
          |    progress REAL NOT NULL DEFAULT 0,
          |    transcript TEXT,
          |    -- Сколько кусков уже расшифровано: расшифровку можно продолжить с этого места.
          |    doneChunks INTEGER NOT NULL DEFAULT 0,
          |    serverId TEXT,
          |    lastError TEXT,
          |    ownerId TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX pendingOp_contact ON pendingOp(contactId, createdAt)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE INDEX localMeeting_contact ON localMeeting(contactId, startedAt)
          """.trimMargin(), 0)
      // Same name and columns as the index migrateInternal adds, so fresh and migrated files end
      // up with one matching index.
      driver.execute(null, """
          |CREATE INDEX localMeeting_owner ON localMeeting(ownerId, stage, startedAt)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Records how far the schema has moved, so each step starts where the previous one stopped.
      var lastVersion = oldVersion
      // Only callbacks whose version is at least oldVersion and below newVersion apply, and
      // sorting runs them in ascending order whatever order they were passed in.
      callbacks.filter { it.afterVersion in oldVersion..<newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(driver, lastVersion, callback.afterVersion + 1)
            callback.block(driver)

            lastVersion = callback.afterVersion + 1
          }
      // Covers whatever is left after the last callback, or the whole range when there are none;
      // with old 2 and new 2 nothing runs.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step from version 1 to 2; as a range test it fires for any start at or below 1 with a
      // target above 1.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
                |ALTER TABLE "localMeeting" ADD COLUMN "ownerId" TEXT
                """.trimMargin(), 0)
        driver.execute(null, """
                |CREATE INDEX localMeeting_owner ON localMeeting(ownerId, stage, startedAt)
                """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }
  }
}

/**
 * Gives callers the schema through GarderelDb::class without exposing the internal implementation.
 */
public val KClass<GarderelDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GarderelDbImpl.Schema

/**
 * Each call returns a new instance with its own query object over the given driver.
 */
public fun KClass<GarderelDb>.newInstance(driver: SqlDriver): GarderelDb = GarderelDbImpl(driver)
