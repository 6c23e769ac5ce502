@file:JvmName("GarderelDbImplKt")

package com.garderel.data.db.data

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.garderel.data.db.GarderelDb

import kotlin.Unit
import kotlin.reflect.KClass

/**
 * Gives callers the schema through GarderelDb::class without exposing the internal implementation.
 */
public val KClass<GarderelDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GarderelDbImpl.Schema

public fun KClass<GarderelDb>.newInstance(driver: SqlDriver): GarderelDb = GarderelDbImpl(driver)
