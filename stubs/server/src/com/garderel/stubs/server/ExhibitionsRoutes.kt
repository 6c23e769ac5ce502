// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the exhibitions of the seed (the list
// with paging, filters and search, cities, categories in the asked language, the detail, the participants), the
// participations (an access request of an owner or admin becomes a participation with a stand at once: the organiser's
// approval, which no endpoint gives, is granted on the spot), and opening a chat thread with a participant company
// (the thread record only; the messages are the chats area's).
package com.garderel.stubs.server

import com.garderel.data.dto.CategoryDto
import com.garderel.data.dto.ExhibitionBriefDto
import com.garderel.data.dto.ExhibitionCategoryDto
import com.garderel.data.dto.ExhibitionDetailDto
import com.garderel.data.dto.ExhibitionDto
import com.garderel.data.dto.ExhibitionParticipantDto
import com.garderel.data.dto.ExhibitionParticipantsPageDto
import com.garderel.data.dto.ExhibitionParticipationDto
import com.garderel.data.dto.ExhibitionsPageDto
import com.garderel.data.dto.ManagerDto
import com.garderel.data.dto.ParticipationDto
import com.garderel.data.dto.ThreadCounterpartDto
import com.garderel.data.dto.ThreadDto
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A text of the seed: one string, or a map of translations by language. */
private fun JsonElement?.text(lang: String): String? = when (this) {
    is JsonPrimitive -> contentOrNull
    is JsonObject -> (this[lang] ?: this["ru"] ?: values.firstOrNull())?.jsonPrimitive?.contentOrNull
    else -> null
}

private fun JsonElement?.texts(): List<String> = when (this) {
    is JsonPrimitive -> listOfNotNull(contentOrNull)
    is JsonObject -> values.mapNotNull { it.jsonPrimitive.contentOrNull }
    else -> emptyList()
}

private fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull

private fun JsonObject.ids(key: String) = this[key]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

/** An exhibition of the seed. */
class Exhibition(val json: JsonObject) {
    val id = json.string("id")!!
    val start: LocalDate = LocalDate.parse(json.string("startDate"))
    val end: LocalDate = LocalDate.parse(json.string("endDate"))
    val categoryIds = json.ids("categoryIds")
    fun text(key: String, lang: String) = json[key].text(lang)
}

/** A company's participation in an exhibition; [managers] are the users who staff its stand. */
class Participation(val id: String, val orgId: String, val exhibitionId: String, val role: String, val requestedAt: Instant?) {
    @Volatile var accessStatus = "granted"
    @Volatile var standDescription: String? = null
    val managers = CopyOnWriteArrayList<String>()
}

/** A chat thread between two organisations. */
class ChatThread(val id: String, val orgIds: Set<String>, val createdAt: Instant)

@Serializable class RequestAccessBody(val exhibitionId: String)
@Serializable class OpenThreadBody(val counterpartOrgId: String)

class ExhibitionsState(seed: Seed, private val store: Store) {
    val exhibitions: List<Exhibition> = seed.exhibitions.map(::Exhibition).sortedBy { it.start }
    val categories: List<JsonObject> = seed.categories
    /** The seed's companies by id: their city, description and categories. */
    val companies: Map<String, JsonObject> = seed.companies.associateBy { it.string("id")!! }
    val participations = ConcurrentHashMap<String, Participation>()
    val threads = ConcurrentHashMap<String, ChatThread>()
    @Volatile var pageSize = 20
    @Volatile var participantsPageSize = 24

    init {
        // The seed's companies exhibit (access granted) at the exhibitions they list.
        for ((orgId, company) in companies) for (exhibitionId in company.ids("exhibitionIds")) {
            participations["$orgId:$exhibitionId"] = Participation("$orgId:$exhibitionId", orgId, exhibitionId, "exhibitor", null)
        }
    }

    fun exhibition(id: String) = exhibitions.firstOrNull { it.id == id } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    fun participation(orgId: String, exhibitionId: String) =
        participations.values.firstOrNull { it.orgId == orgId && it.exhibitionId == exhibitionId }

    fun phase(e: Exhibition): String {
        val today = LocalDate.ofInstant(store.clock.now(), ZoneOffset.UTC)
        return when {
            e.end < today -> "past"
            e.start > today -> "upcoming"
            else -> "current"
        }
    }

    fun categories(e: Exhibition) = categories.filter { it.string("id") in e.categoryIds }.map(::categoryDto)

    fun categoryDto(c: JsonObject) = ExhibitionCategoryDto(
        c.string("id")!!,
        c.string("slug")!!,
        c["translations"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content },
    )

    /** The participation as an exhibition shows it to [user]. */
    fun ownParticipation(p: Participation?, user: User) = p?.let {
        ExhibitionParticipationDto(it.id, it.role, it.accessStatus, it.accessStatus == "granted", user.id in it.managers)
    }

    fun dto(e: Exhibition, user: User, lang: String) = ExhibitionDto(
        id = e.id,
        name = e.text("name", lang)!!,
        categories = categories(e),
        city = e.text("city", lang),
        venueAddress = e.text("venueAddress", lang).orEmpty(),
        startDate = e.start.toString(),
        endDate = e.end.toString(),
        coverUrl = e.json.string("coverUrl"),
        phase = phase(e),
        participation = ownParticipation(participation(user.org.id, e.id), user),
    )

    fun detailDto(e: Exhibition, user: User, lang: String) = dto(e, user, lang).run {
        ExhibitionDetailDto(
            id, name, categories, city, venueAddress, startDate, endDate, coverUrl, phase,
            description = e.text("description", lang),
            organizerName = e.json.string("organizerName"),
            organizerPhone = e.json.string("organizerPhone"),
            organizerEmail = e.json.string("organizerEmail"),
            organizerSite = e.json.string("organizerSite"),
            participation = participation,
        )
    }

    fun participationDto(p: Participation, user: User, lang: String): ParticipationDto {
        val e = exhibition(p.exhibitionId)
        return ParticipationDto(
            id = p.id,
            exhibitionId = e.id,
            role = p.role,
            accessStatus = p.accessStatus,
            accessActive = p.accessStatus == "granted",
            isStandStaff = user.id in p.managers,
            accessRequestedAt = p.requestedAt?.toString(),
            exhibition = ExhibitionBriefDto(e.id, e.text("name", lang)!!, e.text("city", lang), e.start.toString(), e.end.toString(), e.json.string("coverUrl"), phase(e)),
            managers = p.managers.mapNotNull { store.users[it] }.map { ManagerDto(it.id, it.firstName, it.lastName, it.position) },
        )
    }

    /** The thread between the caller's organisation and [counterpartOrgId], made on first use. */
    fun openThread(user: User, counterpartOrgId: String): ChatThread {
        if (counterpartOrgId == user.org.id) throw invalid()
        if (store.orgs[counterpartOrgId] == null) throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        val orgIds = setOf(user.org.id, counterpartOrgId)
        synchronized(threads) {
            return threads.values.firstOrNull { it.orgIds == orgIds }
                ?: ChatThread(UUID.randomUUID().toString(), orgIds, store.clock.now()).also { threads[it.id] = it }
        }
    }

    fun threadDto(t: ChatThread, user: User): ThreadDto {
        val counterpart = t.orgIds.first { it != user.org.id }
        return ThreadDto(t.id, folder = "inbox", counterpart = ThreadCounterpartDto(counterpart, store.orgs[counterpart]?.name))
    }
}

/** The language asked for: `lang`, else the first of Accept-Language, else Russian. */
val ApplicationCall.lang: String
    get() = request.queryParameters["lang"]
        ?: request.headers[HttpHeaders.AcceptLanguage]?.substringBefore(',')?.substringBefore(';')?.substringBefore('-')?.trim()?.ifEmpty { null }
        ?: "ru"

private fun ApplicationCall.page() = request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1

private fun <T> List<T>.page(page: Int, size: Int) = drop((page - 1) * size).take(size)

fun Route.exhibitionRoutes(server: StubServer) {
    val store = server.store
    val state = server.exhibitions
    get("/exhibitions") {
        val user = call.user(store)
        val q = call.request.queryParameters
        val search = q["search"]?.trim()?.lowercase()
        val cities = q.getAll("city").orEmpty()
        val categoryIds = q.getAll("categoryId").orEmpty()
        val from = q["dateFrom"]?.let(LocalDate::parse)
        val to = q["dateTo"]?.let(LocalDate::parse)
        val found = state.exhibitions.filter { e ->
            (search.isNullOrEmpty() || e.json["name"].texts().any { it.lowercase().contains(search) }) &&
                (q["phase"] == null || state.phase(e) == q["phase"]) &&
                (q["mine"] != "true" || state.participation(user.org.id, e.id) != null) &&
                (cities.isEmpty() || e.json["city"].texts().any { it in cities }) &&
                (categoryIds.isEmpty() || e.categoryIds.any { it in categoryIds }) &&
                (from == null || e.end >= from) && (to == null || e.start <= to)
        }
        val page = call.page()
        call.respond(ExhibitionsPageDto(found.page(page, state.pageSize).map { state.dto(it, user, call.lang) }, found.size, page, state.pageSize))
    }
    get("/exhibitions/cities") {
        call.user(store)
        call.respond(state.exhibitions.mapNotNull { it.text("city", call.lang) }.distinct().sorted())
    }
    get("/categories") {
        call.user(store)
        call.respond(state.categories.map { CategoryDto(it.string("id")!!, it["translations"].text(call.lang) ?: it.string("slug")!!) })
    }
    get("/exhibitions/{id}") {
        val user = call.user(store)
        call.respond(state.detailDto(state.exhibition(call.parameters["id"]!!), user, call.lang))
    }
    get("/exhibitions/{id}/participants") {
        val user = call.user(store)
        val exhibition = state.exhibition(call.parameters["id"]!!)
        val search = call.request.queryParameters["search"]?.trim()?.lowercase()
        val found = state.participations.values
            .filter { it.exhibitionId == exhibition.id && it.role == "exhibitor" && it.accessStatus == "granted" }
            .mapNotNull { store.orgs[it.orgId] }
            .filter { search.isNullOrEmpty() || it.name.lowercase().contains(search) }
            .sortedBy { it.name }
        val page = call.page()
        val items = found.page(page, state.participantsPageSize).map { org ->
            val company = state.companies[org.id]
            ExhibitionParticipantDto(
                orgId = org.id,
                name = org.name,
                logoUrl = company?.string("logoUrl"),
                city = company?.get("city").text(call.lang),
                description = company?.get("description").text(call.lang),
                categories = state.categories.filter { it.string("id") in company?.ids("categoryIds").orEmpty() }.map(state::categoryDto),
                isMine = org.id == user.org.id,
            )
        }
        call.respond(ExhibitionParticipantsPageDto(items, found.size, page, state.participantsPageSize))
    }
    post("/participations") {
        val user = call.user(store)
        val exhibition = state.exhibition(call.receive<RequestAccessBody>().exhibitionId)
        if (user.orgRole != "owner" && user.orgRole != "admin") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        if (state.phase(exhibition) == "past") throw ApiError(HttpStatusCode.BadRequest, "EXHIBITION_NOT_ACTIVE")
        val participation = synchronized(state.participations) {
            state.participation(user.org.id, exhibition.id)
                ?: Participation(UUID.randomUUID().toString(), user.org.id, exhibition.id, "exhibitor", store.clock.now())
                    .also { it.managers += user.id; state.participations[it.id] = it }
        }
        call.respond(state.participationDto(participation, user, call.lang))
    }
    post("/chats/threads") {
        val user = call.user(store)
        call.respond(state.threadDto(state.openThread(user, call.receive<OpenThreadBody>().counterpartOrgId), user))
    }
}
