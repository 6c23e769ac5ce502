@file:JvmName("DatabaseFactoryKt")

package com.garderel.data.offline

/** Имя файла локальной БД. */
const val GARDEREL_DB_NAME = "garderel_production.db"
