package com.garderel.data

import com.garderel.data.dto.ContactDto
import com.garderel.data.dto.ContactFoldersDto
import com.garderel.data.dto.PageDto
import com.garderel.data.dto.QrTokenDto
import com.garderel.data.dto.ScanResultDto
import com.garderel.data.offline.OfflineOp
import com.garderel.data.offline.OfflineSync
import com.garderel.data.offline.withPending
import java.util.UUID
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.ListSerializer

/**
 * Контакты (лиды). Сканирование/ссылка создают контакт (`scan`); владелец его
 * подтверждает/отклоняет и ведёт заметками.
 */
class ContactsRepository(
    private val api: GarderelApi,
    private val cache: OfflineCache,
    /** TTL-кэш списков (мгновенные повторные заходы на Контакты). */
    private val fresh: FreshCache = FreshCache(),
    /** Actions made offline wait here until the network is back. */
    private val offline: OfflineSync,
) {
    val baseUrl: String get() = api.baseUrl

    /** Ссылка вида /q/{32 символа base64url}. Проверка формата. */
    fun isQrLink(raw: String): Boolean = raw.trim().matches(QR_LINK_RE)

    suspend fun qrToken(): QrTokenDto = api.qrToken()

    /** Offline, the scan is queued under its client reference and the failure still reaches the caller. */
    suspend fun scan(token: String, exhibitionId: String? = null, clientRef: String? = null): ScanResultDto =
        try {
            api.createContact(token, exhibitionId, clientRef)
        } catch (t: Throwable) {
            if (isNetworkFailure(t)) {
                val ref = clientRef ?: UUID.randomUUID().toString()
                offline.enqueue(OfflineOp.CreateContact(ref, token.trim(), exhibitionId, Clock.System.now().epochSeconds), ref)
            }
            throw t
        }

    /** Папки контактов, через офлайн-кэш. */
    suspend fun folders(): ContactFoldersDto =
        cache.withCache("contacts.folders", ContactFoldersDto.serializer()) { api.contactFolders() }

    suspend fun list(
        page: Int = 1,
        limit: Int = 20,
        exhibitionId: String? = null,
        status: String? = null,
        search: String? = null,
    ): PageDto<ContactDto> {
        // Только первая страница без поиска кэшируется по TTL:
        // поиск и пагинация всегда идут в сеть.
        val fetch: suspend () -> PageDto<ContactDto> = {
            val dto = api.contacts(page = page, limit = limit, exhibitionId = exhibitionId, status = status, search = search)
            // Краткие копии элементов списка по id — для офлайн-fallback в contact(id).
            rememberBriefs(dto.items)
            dto
        }
        if (page == 1 && search.isNullOrBlank()) {
            // The key carries exhibitionId and status, so each filter combination gets its own
            // entry; null maps to "all" or "any".
            val key = "contacts.list.${exhibitionId ?: "all"}.${status ?: "any"}"
            return fresh.get(key) {
                // A FreshCache hit returns with no network call. On a miss, withCache fetches and
                // keeps the page in the offline cache under the same key.
                cache.withCache(key, PageDto.serializer(ContactDto.serializer()), fetch)
            }
        }
        // Pages after the first and any non-blank search bypass both caches, but fetch still
        // stores brief copies of the items.
        return fetch()
    }

    /** Последние N контактов, через TTL- и офлайн-кэш. */
    suspend fun recent(limit: Int = 6): List<ContactDto> =
        fresh.get("contacts.recent.$limit") {
            cache.withCache("contacts.recent", ListSerializer(ContactDto.serializer())) {
                val items = api.recentContacts(limit)
                rememberBriefs(items)
                items
            }
        }

    /** Сброс мгновенного кэша списков контактов. */
    suspend fun invalidateLists() {
        fresh.clear()
    }

    /** The contact with the actions still queued for it laid over. */
    suspend fun contact(id: String): ContactDto = loadContact(id).withPending(offline.pendingFor(id), Clock.System.now().toString())

    /** Ids of the contacts with actions queued offline. */
    fun queuedContactIds(): Set<String> = offline.queuedContactIds()

    private suspend fun loadContact(id: String): ContactDto {
        // Успешный ответ пишем в офлайн-кэш; при потере сети отдаём последнюю копию.
        // Прочие ошибки пробрасываем.
        try {
            val dto = api.contact(id)
            // The full card is stored only after a successful response, so an offline read never
            // returns a half-finished result.
            cache.put("contacts.card.$id", ContactDto.serializer(), dto)
            return dto
        } catch (t: Throwable) {
            // Only network failures fall back to cached copies. Any other error, such as a server
            // rejection, is rethrown unchanged.
            if (!isNetworkFailure(t)) throw t
            // 1) предпочтительно — полная последняя копия карточки.
            cache.get("contacts.card.$id", ContactDto.serializer())?.let { return it }
            // 2) краткая копия, сохранённая при прошлом list()/recent(), с пометкой partial.
            cache.get(briefKey(id), ContactDto.serializer())?.let { return it.copy(partial = true) }
            // Ничего не сохранено — пробрасываем ошибку.
            throw t
        }
    }

    /**
     * Сохранить краткую копию контакта по id для офлайн-fallback в [contact].
     */
    private fun rememberBriefs(items: List<ContactDto>) {
        for (item in items) {
            // A later list() or recent() overwrites the brief copy for the same id.
            cache.put(briefKey(item.id), ContactDto.serializer(), item)
        }
    }

    private fun briefKey(id: String) = "contacts.brief.$id"

    suspend fun confirm(id: String): ContactDto {
        val res = orQueue(id, { offline.enqueue(OfflineOp.Confirm(id)) }) { api.confirmContact(id) }
        // This clears every FreshCache entry, including each "contacts.recent.$limit". Offline
        // cache entries are left untouched.
        fresh.clear()  // статус сменился — мгновенный кэш списков устарел
        return res
    }

    suspend fun decline(id: String): ContactDto {
        val res = orQueue(id, { offline.enqueue(OfflineOp.Decline(id)) }) { api.declineContact(id) }
        fresh.clear()
        return res
    }

    /** Заметка + стадия лида. */
    suspend fun updateNote(id: String, note: String?, leadStatus: String?): ContactDto =
        orQueue(id, { offline.enqueue(OfflineOp.Note(id, note, leadStatus)) }) { api.updateContactNote(id, note, leadStatus) }

    suspend fun setMaterialHidden(id: String, snapshotId: String, hidden: Boolean): ContactDto =
        api.setContactMaterialHidden(id, snapshotId, hidden)

    /** Прикрепить к лиду материалы по их id. */
    suspend fun addAttachments(id: String, materialIds: List<String>, clientRef: String? = null): ContactDto =
        orQueue(id, { offline.enqueue(OfflineOp.AttachCatalog(id, materialIds), clientRef) }) { api.addContactAttachments(id, materialIds, clientRef) }

    /** Загрузить файл с устройства во вложения лида. */
    suspend fun uploadAttachment(id: String, bytes: ByteArray, fileName: String, mimeType: String): ContactDto =
        orQueue(id, { check(offline.enqueueUpload(id, bytes, fileName, mimeType)) }) { api.uploadContactAttachment(id, bytes, fileName, mimeType) }

    /** Убрать вложение. */
    suspend fun removeAttachment(id: String, attachmentId: String): ContactDto =
        api.removeContactAttachment(id, attachmentId)

    /** [call], or — when the network fails — the action [queue]d and the contact as it will be once replayed. */
    private suspend fun orQueue(id: String, queue: () -> Unit, call: suspend () -> ContactDto): ContactDto =
        try {
            call()
        } catch (t: Throwable) {
            if (!isNetworkFailure(t)) throw t
            queue()
            contact(id)
        }

    private companion object {
        // Accepts http or https with a host with no '/', '?' or '#' (or the app's own garderel://),
        // then /q/ and exactly 32 base64url characters. A trailing slash, query or fragment fails the match.
        val QR_LINK_RE = Regex("^(https?://[^/?#]+|garderel:/)/q/[A-Za-z0-9_-]{32}$")
    }
}
