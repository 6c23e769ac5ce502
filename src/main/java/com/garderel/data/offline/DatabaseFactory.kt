package com.garderel.data.offline

import android.content.Context

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

import com.garderel.data.db.GarderelDb

/**
 * Платформенный [SqlDriver] для локальной БД [GarderelDb] с именем файла [name]
 * (по умолчанию [GARDEREL_DB_NAME]).
 */
class DatabaseFactory(private val context: Context, private val name: String = GARDEREL_DB_NAME) {
    /**
     * Each call returns a new driver on the same file, and the caller owns closing it.
     */
    fun createDriver(): SqlDriver = AndroidSqliteDriver(GarderelDb.Schema, context, name)
}

/** Имя файла локальной БД. */
const val GARDEREL_DB_NAME = "garderel_production.db"
