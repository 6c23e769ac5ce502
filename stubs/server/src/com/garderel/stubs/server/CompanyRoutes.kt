// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the company cards, built from the
// organisations (name and INN of the Store, the profile an owner edits, else the seed's texts in the asked language),
// their exhibitions (the granted participations, by phase), the materials the caller may see and the team; bookmarks
// per user; reports on a company (a reason of the known ones and details of 5 to 4000 characters; a second report of
// the same organisation while its first is open gives that one back); company search by name or INN with paging.
package com.garderel.stubs.server

import com.garderel.data.dto.BookmarkResponse
import com.garderel.data.dto.CompanyCardDto
import com.garderel.data.dto.CompanyExhibitionDto
import com.garderel.data.dto.CompanyExhibitionsDto
import com.garderel.data.dto.CompanyMaterialDto
import com.garderel.data.dto.CompanyPersonDto
import com.garderel.data.dto.CompanyReportRequest
import com.garderel.data.dto.CompanyReportResult
import com.garderel.data.dto.CompanySummaryDto
import com.garderel.data.dto.OrganizationCategoryDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A report on [orgId] by [userId] of [reporterOrgId]; open until a moderator (no endpoint here) closes it. */
class CompanyReport(
    val id: String, val orgId: String, val userId: String, val reporterOrgId: String,
    val reason: String, val details: String, val createdAt: Instant,
) {
    @Volatile var status = "open"
}

/** Bookmarks and reports of the companies. */
class CompaniesState(private val server: StubServer) {
    /** The organisations each user bookmarked, by user id. */
    val bookmarks = ConcurrentHashMap<String, MutableSet<String>>()
    val reports = CopyOnWriteArrayList<CompanyReport>()

    private val store get() = server.store
    private val exhibitions get() = server.exhibitions

    fun org(id: String): Org = store.orgs[id] ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    fun bookmarked(user: User, orgId: String) = orgId in bookmarks[user.id].orEmpty()

    fun setBookmark(user: User, orgId: String, value: Boolean): Boolean {
        if (org(orgId).id == user.org.id) throw invalid()
        val set = bookmarks.getOrPut(user.id) { ConcurrentHashMap.newKeySet() }
        if (value) set += orgId else set -= orgId
        return orgId in set
    }

    @Synchronized
    fun report(user: User, orgId: String, body: CompanyReportRequest): Pair<CompanyReport, Boolean> {
        if (org(orgId).id == user.org.id) throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        val details = body.details.trim()
        if (body.reason !in REASONS || details.length !in 5..4000) throw invalid()
        reports.firstOrNull { it.orgId == orgId && it.reporterOrgId == user.org.id && it.status == "open" }?.let { return it to true }
        val report = CompanyReport(UUID.randomUUID().toString(), orgId, user.id, user.org.id, body.reason, details, store.clock.now())
        reports += report
        return report to false
    }

    /** The companies whose name or INN holds [query] (case ignored), by name. */
    fun search(query: String): List<Org> {
        val q = query.trim().lowercase()
        return store.orgs.values.filter { it.name.lowercase().contains(q) || it.inn?.contains(q) == true }.sortedBy { it.name.lowercase() }
    }

    private fun seedText(org: Org, key: String, lang: String): String? = when (val value = exhibitions.companies[org.id]?.get(key)) {
        is JsonPrimitive -> value.contentOrNull
        is JsonObject -> (value[lang] ?: value["ru"] ?: value.values.firstOrNull())?.jsonPrimitive?.contentOrNull
        else -> null
    }

    private fun fileUrl(path: String?, call: ApplicationCall) = path?.let { "${call.origin}/files/$it" }

    private fun categories(org: Org): List<OrganizationCategoryDto> {
        val ids = server.organizations.profile(org.id).categoryIds.ifEmpty {
            exhibitions.companies[org.id]?.get("categoryIds")?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        }
        return exhibitions.categories.filter { it["id"]?.jsonPrimitive?.contentOrNull in ids }.map { c ->
            OrganizationCategoryDto(
                c["id"]!!.jsonPrimitive.content, c["slug"]!!.jsonPrimitive.content,
                c["translations"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content },
            )
        }
    }

    fun summary(org: Org, user: User, call: ApplicationCall): CompanySummaryDto {
        val profile = server.organizations.profile(org.id)
        return CompanySummaryDto(
            id = org.id,
            name = org.name,
            inn = org.inn,
            logoUrl = fileUrl(profile.logoPath, call) ?: seedText(org, "logoUrl", call.lang),
            bannerUrl = fileUrl(profile.bannerPath, call) ?: seedText(org, "bannerUrl", call.lang),
            city = profile.city ?: seedText(org, "city", call.lang),
            website = profile.website ?: seedText(org, "website", call.lang),
            categories = categories(org),
            bookmarked = bookmarked(user, org.id),
        )
    }

    fun card(org: Org, user: User, call: ApplicationCall): CompanyCardDto {
        val profile = server.organizations.profile(org.id)
        val mine = org.id == user.org.id
        val manager = mine && (user.orgRole == "owner" || user.orgRole == "admin")
        val own = exhibitions.participations.values.filter { it.orgId == org.id && it.accessStatus == "granted" }
        val byPhase = own.map { exhibitions.exhibition(it.exhibitionId) to it }.groupBy { exhibitions.phase(it.first) }
        fun dtos(phase: String) = byPhase[phase].orEmpty().map { (e, p) ->
            CompanyExhibitionDto(
                id = e.id, name = e.text("name", call.lang)!!, city = e.text("city", call.lang),
                startDate = e.start.toString(), endDate = e.end.toString(), coverUrl = e.json["coverUrl"]?.jsonPrimitive?.contentOrNull,
                phase = phase, role = p.role, standDescription = p.standDescription, accessStatus = p.accessStatus,
            )
        }
        val past = dtos("past").sortedByDescending { it.endDate }
        val people = store.users.values.firstOrNull { it.org.id == org.id }?.let(server.organizations::members).orEmpty().filter { it.active }
        val managers = own.flatMap { it.managers }.toSet()
        return CompanyCardDto(
            id = org.id,
            name = org.name,
            inn = org.inn,
            logoUrl = fileUrl(profile.logoPath, call) ?: seedText(org, "logoUrl", call.lang),
            bannerUrl = fileUrl(profile.bannerPath, call) ?: seedText(org, "bannerUrl", call.lang),
            city = profile.city ?: seedText(org, "city", call.lang),
            website = profile.website ?: seedText(org, "website", call.lang),
            phone = profile.phone ?: seedText(org, "phone", call.lang),
            description = profile.description ?: seedText(org, "description", call.lang),
            categories = categories(org),
            bookmarked = bookmarked(user, org.id),
            isMine = mine,
            canReport = !mine,
            canBookmark = !mine,
            canWrite = !mine,
            canManageMaterials = mine,
            canManageTeam = manager,
            memberSince = seedText(org, "memberSince", call.lang),
            exhibitions = CompanyExhibitionsDto(
                current = dtos("current").sortedBy { it.startDate },
                upcoming = dtos("upcoming").sortedBy { it.startDate },
                past = past.take(PAST_SHOWN),
                pastCount = past.size,
            ),
            people = people.map { p ->
                CompanyPersonDto(p.id, p.firstName, p.lastName, p.position, fileUrl(p.avatarPath, call), p.orgRole, p.id in managers)
            },
            materials = store.materials.values
                .filter { it.orgId == org.id && server.stands.canSee(user, org.id, it.visibility) }
                .sortedByDescending { it.createdAt }
                .map {
                    CompanyMaterialDto(
                        id = it.id, title = it.title, kind = it.kind, mime = it.mime, sizeBytes = it.sizeBytes?.toString(),
                        url = it.url(call), visibility = it.visibility, createdAt = it.createdAt.toString(),
                    )
                },
        )
    }

    private companion object {
        val REASONS = setOf("spam", "fraud", "inappropriate", "inaccurate", "other")
        const val PAST_SHOWN = 5
    }
}

private val companiesStates: MutableMap<StubServer, CompaniesState> = Collections.synchronizedMap(WeakHashMap())

/** The bookmarks and reports of [this] server's companies (kept across [StubServer.restart]). */
val StubServer.companies: CompaniesState get() = companiesStates.getOrPut(this) { CompaniesState(this) }

fun Route.companyRoutes(server: StubServer) {
    val store = server.store
    val state = server.companies
    get("/companies") {
        val user = call.user(store)
        val q = call.request.queryParameters
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val found = state.search(q["query"] ?: q["search"].orEmpty())
        call.respond(found.drop((page - 1) * limit).take(limit).map { state.summary(it, user, call) })
    }
    get("/companies/bookmarks") {
        val user = call.user(store)
        val ids = state.bookmarks[user.id].orEmpty()
        call.respond(ids.mapNotNull { store.orgs[it] }.sortedBy { it.name.lowercase() }.map { state.summary(it, user, call) })
    }
    get("/companies/{id}") {
        val user = call.user(store)
        call.respond(state.card(state.org(call.parameters["id"]!!), user, call))
    }
    put("/companies/{id}/bookmark") {
        val user = call.user(store)
        val value = call.receive<JsonObject>()["bookmarked"]?.jsonPrimitive?.booleanOrNull ?: throw invalid()
        call.respond(BookmarkResponse(state.setBookmark(user, call.parameters["id"]!!, value)))
    }
    post("/companies/{id}/reports") {
        val user = call.user(store)
        val (report, alreadyOpen) = state.report(user, call.parameters["id"]!!, call.receive<CompanyReportRequest>())
        call.respond(CompanyReportResult(report.id, report.status, alreadyOpen))
    }
}
