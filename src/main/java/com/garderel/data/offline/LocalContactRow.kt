package com.garderel.data.offline

/** Строка локальной таблицы контактов. */
data class LocalContactRow(
    val id: String,
    val serverId: String?,
    val exhibitionId: String?,
    val payload: String,
)
