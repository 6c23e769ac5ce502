package com.garderel.data

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Device-local session state behind an injectable [Settings]. Keys are prefixed with
 * [namespace] when it is not empty.
 */
class TokenStorage(
    private val settings: Settings,
    private val namespace: String = "",
) {
    data class Tokens(val access: String, val refresh: String)

    /**
     * The signed-in user's id. The stored id is only restored when both tokens are present.
     */
    private val _userId = MutableStateFlow<String?>(
        settings.getStringOrNull(scopedKey(KEY_USER_ID)).takeIf { tokens() != null },
    )
    val userId: StateFlow<String?> = _userId.asStateFlow()

    /**
     * With namespace "a", "garderel.token.access" becomes "a.garderel.token.access".
     */
    private fun scopedKey(key: String): String =
        if (namespace.isEmpty()) key else "$namespace.$key"

    /** Null when either token is missing. */
    fun tokens(): Tokens? {
        // Either key missing yields null, so a half-written pair reads as signed out.
        val access = settings.getStringOrNull(scopedKey(KEY_ACCESS)) ?: return null
        val refresh = settings.getStringOrNull(scopedKey(KEY_REFRESH)) ?: return null
        return Tokens(access, refresh)
    }

    /**
     * The user id defaults to the current one, so storing refreshed tokens keeps the signed-in id.
     */
    fun save(access: String, refresh: String, userId: String? = _userId.value) {
        settings.putString(scopedKey(KEY_ACCESS), access)
        settings.putString(scopedKey(KEY_REFRESH), refresh)
        setUserId(userId)
    }

    /**
     * Records (or clears, on `null`) the signed-in user's id.
     */
    fun setUserId(id: String?) {
        val key = scopedKey(KEY_USER_ID)
        if (id == null) {
            settings.remove(key)
        } else {
            settings.putString(key, id)
        }
        _userId.value = id
    }

    /**
     * The account the cache is scoped to, or [ANON] when none is set.
     */
    fun account(): String = settings.getStringOrNull(scopedKey(KEY_ACCOUNT)) ?: ANON

    /** Scopes the snapshot cache to [id]; `null` or blank drops back to `anon`. */
    fun setAccount(id: String?) {
        // Blank ids count as unset, so a whitespace-only id never becomes a cache scope.
        if (id.isNullOrBlank()) {
            settings.remove(scopedKey(KEY_ACCOUNT))
        } else {
            settings.putString(scopedKey(KEY_ACCOUNT), id)
        }
    }

    /**
     * Caches [json] for [key] under the current account (or `anon`).
     */
    fun cache(key: String, json: String) {
        // With account "42" and key "stand", this is "garderel.cache.42.stand" before namespacing.
        settings.putString(scopedKey("garderel.cache.${account()}.$key"), json)
    }

    /** The cached snapshot for [key] under the current account, or `null` when never cached. */
    fun cached(key: String): String? =
        settings.getStringOrNull(scopedKey("garderel.cache.${account()}.$key"))

    /**
     * Cached snapshots are kept. Resetting the account to anon only stops reads from reaching them
     * until that account is set again.
     */
    fun clear() {
        settings.remove(scopedKey(KEY_ACCESS))
        settings.remove(scopedKey(KEY_REFRESH))
        setAccount(null)
        setUserId(null)
    }

    private companion object {
        const val KEY_ACCESS = "garderel.token.access"
        const val KEY_REFRESH = "garderel.token.refresh"
        const val KEY_ACCOUNT = "garderel.account"
        const val KEY_USER_ID = "garderel.user_id"
        const val ANON = "anon"
    }
}
