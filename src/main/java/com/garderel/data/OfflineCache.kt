package com.garderel.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Last-known-good copies of server answers, kept as JSON in [TokenStorage]'s snapshot cache (so
 * under the signed-in account). [withCache] serves the cached copy when the network fails.
 */
class OfflineCache(private val storage: TokenStorage) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun <T> put(key: String, serializer: KSerializer<T>, value: T) {
        storage.cache(key, json.encodeToString(serializer, value))
    }

    /** Null when nothing is cached under [key] or the copy no longer decodes. */
    fun <T> get(key: String, serializer: KSerializer<T>): T? =
        storage.cached(key)?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }

    /** Loads through [block] and keeps the answer; on a network failure returns the last copy, else rethrows. */
    suspend fun <T> withCache(key: String, serializer: KSerializer<T>, block: suspend () -> T): T =
        try {
            block().also { put(key, serializer, it) }
        } catch (t: Throwable) {
            if (!isNetworkFailure(t)) throw t
            get(key, serializer) ?: throw t
        }
}
