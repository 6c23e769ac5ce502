/*
 * Wraps GarderelApi calls for company materials: listing, a filtered paged feed, file upload with
 * progress, link creation, update and removal. Only the feed touches OfflineCache: an unfiltered
 * first-page request goes through cache.withCache under CACHE_FEED, and every other call goes
 * straight to the API.
 */
package com.garderel.data

import com.garderel.data.dto.CompanyMaterialDto
import com.garderel.data.dto.MaterialFeedDto

/** Репозиторий «отдела рекламы»: лента с фильтрами, загрузка (с прогрессом), ссылки. */
class MaterialsRepository(
    private val api: GarderelApi,
    private val cache: OfflineCache,
) {
    val baseUrl: String get() = api.baseUrl

    suspend fun list(): List<CompanyMaterialDto> = api.materials()

    /** Лента с серверной фильтрацией. Без фильтров первый экран живёт в кэше. */
    suspend fun feed(
        place: String? = null,
        exhibitionId: String? = null,
        companyId: String? = null,
        kind: String? = null,
        search: String? = null,
        page: Int = 1,
        limit: Int = 30,
    ): MaterialFeedDto {
        // The request is wrapped in a lambda so that withCache, not this method, decides when to
        // run it. The same lambda serves the uncached branch.
        val load: suspend () -> MaterialFeedDto =
            { api.materialsFeed(place, exhibitionId, companyId, kind, search, page, limit) }
        // A blank search counts as no filter. So search = "  " on page 1 is plain and cached,
        // while page = 2 always loads directly. The limit is not checked, so limit 10 and limit 30
        // share one cache entry.
        val plain = place == null && exhibitionId == null && companyId == null && kind == null &&
            search.isNullOrBlank() && page == 1
        return if (plain) cache.withCache(CACHE_FEED, MaterialFeedDto.serializer(), load) else load()
    }

    /**
     * onProgress is handed through unchanged and defaults to a no-op.
     */
    suspend fun upload(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        title: String? = null,
        visibility: String? = null,
        onProgress: (Float) -> Unit = {},
    ): CompanyMaterialDto =
        api.uploadMaterial(bytes, fileName, mimeType, title, visibility, onProgress)

    suspend fun addLink(title: String, url: String, visibility: String? = null): CompanyMaterialDto =
        api.createLinkMaterial(title, url, visibility)

    suspend fun update(id: String, title: String? = null, visibility: String? = null): CompanyMaterialDto =
        api.updateMaterial(id, title, visibility)

    suspend fun remove(id: String) = api.deleteMaterial(id)

    companion object {
        // This is the single cache key for every plain feed request, whatever its limit.
        const val CACHE_FEED = "materials.feed"
    }
}
