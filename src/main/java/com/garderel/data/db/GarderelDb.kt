/*
 * Declares the database entry point: a Transacter exposing the offline queue queries, plus a
 * companion that supplies the schema and builds an instance from a driver.
 */
package com.garderel.data.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.garderel.data.db.data.newInstance
import com.garderel.data.db.data.schema

public interface GarderelDb : Transacter {
  public val offlineQueueQueries: OfflineQueueQueries

  public companion object {
    /**
     * Each read delegates to the schema extension on the class reference; QueryResult.Value marks
     * it as synchronous.
     */
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = GarderelDb::class.schema

    /**
     * Lets callers write GarderelDb(driver) to build the database on that driver.
     */
    public operator fun invoke(driver: SqlDriver): GarderelDb = GarderelDb::class.newInstance(driver)
  }
}
