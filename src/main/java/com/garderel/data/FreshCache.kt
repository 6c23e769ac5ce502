package com.garderel.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * Кэш «свежести» для read-only каталогов: отдаёт закэшированное мгновенно в пределах TTL,
 * по истечении — догружает заново.
 *
 * - **Дедуп in-flight** по ключу: при параллельных запросах один ключ — один вызов блока (остальные
 *   ждут его результат).
 * - [invalidate]/[clear] сбрасывают закэшированные значения; запросы в полёте не отменяются.
 * - Ошибки не кэшируются — следующий вызов снова выполнит блок.
 * - [get]`(force=true)` минует кэш, но всё равно дедупит в полёте и кэширует результат.
 */
class FreshCache(
    private val ttlMs: Long = DEFAULT_TTL_MS,
) {
    private val lock = Mutex()
    private val fresh = mutableMapOf<String, Entry>()
    private val inFlight = mutableMapOf<String, CompletableDeferred<Any?>>()

    suspend fun <T : Any> get(key: String, force: Boolean = false, block: suspend () -> T): T {
        val now = Clock.System.now().toEpochMilliseconds()
        val existing: CompletableDeferred<Any?>? = lock.withLock {
            // withLock is inline, so this returns from get and releases the lock. Age equal to
            // ttlMs counts as stale, e.g. 30_000 ms reloads.
            if (!force) fresh[key]?.let { e -> if (now - e.at < ttlMs) @Suppress("UNCHECKED_CAST") return e.value as T }
            // null — этот вызов стал лидером и зарегистрировал свой deferred
            inFlight[key].also { if (it == null) inFlight[key] = CompletableDeferred() }
        }
        // Another caller is already loading this key. If that load throws, including on
        // cancellation, await rethrows the same error here.
        if (existing != null) {
            @Suppress("UNCHECKED_CAST")
            return existing.await() as T
        }
        val deferred = lock.withLock { inFlight.getValue(key) }
        try {
            val result = block()
            lock.withLock {
                // The timestamp is taken after block finishes, so the TTL runs from completion,
                // not from the request.
                fresh[key] = Entry(Clock.System.now().toEpochMilliseconds(), result)
                inFlight.remove(key)
            }
            deferred.complete(result)
            return result
        } catch (t: Throwable) {
            // Removed before completing, so the next call starts a fresh load instead of joining
            // this failure.
            withContext(NonCancellable) { lock.withLock { inFlight.remove(key) } }
            deferred.completeExceptionally(t)
            throw t
        }
    }

    suspend fun invalidate(key: String) { lock.withLock { fresh.remove(key) } }
    suspend fun clear() { lock.withLock { fresh.clear() } }

    private class Entry(val at: Long, val value: Any)

    companion object {
        const val DEFAULT_TTL_MS = 30_000L
    }
}
