/*
 * Fronts the organization area of the backend: every method calls GarderelApi, and the
 * organization and participation reads have two cache layers in front. Reads go to FreshCache
 * first, and its loader falls back to OfflineCache.withCache under the same key, so both layers
 * use the names in the companion object. Organization writes and requestAccess call the API first,
 * then invalidate the matching FreshCache key, then return what the API sent back. Member,
 * category, invitation and manager calls go straight to the API with no caching.
 */
package com.garderel.data

import com.garderel.data.dto.CategoryDto
import com.garderel.data.dto.InvitationResponse
import com.garderel.data.dto.ManagerDto
import com.garderel.data.dto.MemberDto
import com.garderel.data.dto.OrganizationDto
import com.garderel.data.dto.PageDto
import com.garderel.data.dto.ParticipationDto
import kotlinx.serialization.builtins.ListSerializer

/**
 * Repositório da área da organização.
 *
 * - `myOrganization` e `participations` usam cache-first leve.
 * - Escritas exigem rede e invalidam a respectiva entrada do [FreshCache], para
 *   a próxima leitura refletir a mudança.
 * - `members` NÃO é cacheado.
 */
class OrgRepository(
    private val api: GarderelApi,
    private val cache: OfflineCache,
    private val fresh: FreshCache = FreshCache(),
) {

    /** Base pública do backend. */
    val baseUrl: String get() = api.baseUrl

    /**
     * The force flag is handed to FreshCache; when it loads, the lambda asks OfflineCache under
     * the same key with the DTO serializer, and OfflineCache in turn calls the API.
     */
    suspend fun myOrganization(force: Boolean = false): OrganizationDto =
        fresh.get(CACHE_ORGANIZATION, force) {
            cache.withCache(CACHE_ORGANIZATION, OrganizationDto.serializer()) {
                api.myOrganization()
            }
        }

    suspend fun updateOrganization(
        name: String? = null,
        city: String? = null,
        phone: String? = null,
        website: String? = null,
        description: String? = null,
        categoryIds: List<String>? = null,
    ): OrganizationDto {
        // The API call runs before the invalidation, so if it throws, the FreshCache entry stays
        // as it was and the exception reaches the caller.
        val updated = api.updateOrganization(
            name = name, city = city, phone = phone,
            website = website, description = description, categoryIds = categoryIds,
        )
        fresh.invalidate(CACHE_ORGANIZATION)
        return updated
    }

    /**
     * Logo and banner uploads and deletions follow the same order: API call, then invalidate
     * CACHE_ORGANIZATION, then return the organization the API sent back.
     */
    suspend fun uploadLogo(bytes: ByteArray, fileName: String, mimeType: String): OrganizationDto {
        val updated = api.uploadOrganizationLogo(bytes, fileName, mimeType)
        fresh.invalidate(CACHE_ORGANIZATION)
        return updated
    }

    suspend fun uploadBanner(bytes: ByteArray, fileName: String, mimeType: String): OrganizationDto {
        val updated = api.uploadOrganizationBanner(bytes, fileName, mimeType)
        fresh.invalidate(CACHE_ORGANIZATION)
        return updated
    }

    suspend fun deleteLogo(): OrganizationDto {
        val updated = api.deleteOrganizationLogo()
        fresh.invalidate(CACHE_ORGANIZATION)
        return updated
    }

    suspend fun deleteBanner(): OrganizationDto {
        val updated = api.deleteOrganizationBanner()
        fresh.invalidate(CACHE_ORGANIZATION)
        return updated
    }

    suspend fun categories(lang: String): List<CategoryDto> = api.categories(lang)

    /**
     * Membros são live (não cacheados). Por padrão usa uma página grande.
     */
    suspend fun members(page: Int = 1, limit: Int = MEMBERS_PAGE_LIMIT): PageDto<MemberDto> =
        api.members(page, limit)

    /**
     * Member writes invalidate nothing, since members() always reads from the API.
     */
    suspend fun createMember(email: String, password: String): MemberDto =
        api.createMember(email, password)

    suspend fun updateMemberRole(userId: String, orgRole: String): MemberDto =
        api.updateMemberRole(userId, orgRole)

    suspend fun updateMemberStatus(userId: String, status: String): MemberDto =
        api.updateMemberStatus(userId, status)

    suspend fun removeMember(userId: String) = api.removeMember(userId)

    suspend fun createInvitation(email: String? = null): InvitationResponse =
        api.createInvitation(email)

    /**
     * Trailing slashes are trimmed from the web app base, so a base ending in "app/" with token
     * "abc" yields "app/invite/abc" with a single slash.
     */
    fun invitationUrl(token: String): String =
        "${api.webappBaseUrl.trimEnd('/')}/invite/$token"

    // ---- Participações ----

    suspend fun participations(force: Boolean = false): List<ParticipationDto> =
        fresh.get(CACHE_PARTICIPATIONS, force) {
            // The cached value is a list, so the element serializer is wrapped in ListSerializer
            // for OfflineCache.
            cache.withCache(CACHE_PARTICIPATIONS, ListSerializer(ParticipationDto.serializer())) {
                api.participations()
            }
        }

    suspend fun requestAccess(exhibitionId: String): ParticipationDto {
        val created = api.requestAccess(exhibitionId)
        // Mutação: invalida o FreshCache para que a próxima leitura vá à rede
        // e reflita a nova participação.
        fresh.invalidate(CACHE_PARTICIPATIONS)
        return created
    }

    suspend fun setManagers(participationId: String, userIds: List<String>): List<ManagerDto> =
        api.setManagers(participationId, userIds)

    companion object {
        // Namespaces do FreshCache / OfflineCache.
        const val CACHE_ORGANIZATION = "organization"
        const val CACHE_PARTICIPATIONS = "participations"
        // Tamanho de página padrão da listagem de membros.
        const val MEMBERS_PAGE_LIMIT = 100
    }
}
