// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the stand of each participation
// (ExhibitionsRoutes.kt) — its description and its materials: the company's catalogue plus the stand's own uploads and
// links, each on or off the stand, renamed, public or for contacts only, deleted — the company's material catalogue
// (/materials: list, multipart uploads, links, update, delete; files stored under /files/materials/), and the preview
// tickets (/files/preview) through which the app downloads the protected files of /files/materials/ and
// /files/contact-materials/.
package com.garderel.stubs.server

import com.garderel.data.dto.CompanyMaterialDto
import com.garderel.data.dto.CreateLinkMaterialRequest
import com.garderel.data.dto.FilePreviewDto
import com.garderel.data.dto.ManagerDto
import com.garderel.data.dto.SetOnStandRequest
import com.garderel.data.dto.StandCompanyDto
import com.garderel.data.dto.StandDto
import com.garderel.data.dto.StandExhibitionDto
import com.garderel.data.dto.StandMaterialDto
import com.garderel.data.dto.UpdateStandRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.Url
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** `PATCH /materials/{id}`: a null field stays as it is. */
@Serializable class UpdateMaterialBody(val title: String? = null, val visibility: String? = null)

class StandsState(private val server: StubServer) {
    private val store = server.store
    /** The stand's own materials (uploaded or linked on the stand, not in the catalogue), by participation id. */
    val standOnly = ConcurrentHashMap<String, MutableList<CatalogMaterial>>()
    /** The ids of the materials taken off each stand, by participation id. */
    val offStand = ConcurrentHashMap<String, MutableSet<String>>()

    fun participation(id: String): Participation =
        server.exhibitions.participations[id] ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    /** The participation of [id] if [user] may edit its stand: an owner or admin of its company, or one of its managers. */
    fun managed(user: User, id: String): Participation = participation(id).also {
        if (!canManage(user, it)) throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
    }

    private fun canManage(user: User, p: Participation) =
        user.org.id == p.orgId && (user.orgRole == "owner" || user.orgRole == "admin" || user.id in p.managers)

    /** Every material shown on or kept for the stand of [p]: the company's catalogue, then the stand's own. */
    fun materials(p: Participation): List<CatalogMaterial> =
        store.materials.values.filter { it.orgId == p.orgId }.sortedBy { it.createdAt } + standOnly[p.id].orEmpty()

    /** A material of [user]'s company: its catalogue or the own materials of one of its stands. */
    fun own(user: User, id: String): CatalogMaterial =
        (store.materials[id] ?: standOnly.values.firstNotNullOfOrNull { list -> list.firstOrNull { it.id == id } })
            ?.takeIf { it.orgId == user.org.id } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    fun remove(m: CatalogMaterial) {
        store.materials.remove(m.id)
        standOnly.values.forEach { list -> list.removeIf { it.id == m.id } }
        offStand.values.forEach { it.remove(m.id) }
        m.path?.let(store.files::remove)
    }

    /** Whether [user] may see a material of [orgId] with [visibility]: its own company's, a public one, or a contact's. */
    fun canSee(user: User, orgId: String, visibility: String) =
        user.org.id == orgId || visibility != "contacts" ||
            server.contacts.of(user).any { it.sides(user.org)?.second?.user?.org?.id == orgId }

    /** A new material of [user]'s company from an upload or a link; not stored yet. */
    fun newMaterial(user: User, upload: Upload?, link: CreateLinkMaterialRequest?): CatalogMaterial {
        val id = UUID.randomUUID().toString()
        val visibility = (upload?.fields?.get("visibility") ?: link?.visibility)?.also(::checkVisibility) ?: "public"
        if (link != null) {
            if (link.title.isBlank() || link.url.isBlank()) throw invalid()
            return CatalogMaterial(id, user.org.id, link.title.trim(), "video_link", null, null, null, link.url.trim(), visibility, store.clock.now())
        }
        val file = upload?.file?.takeIf { it.bytes.isNotEmpty() } ?: throw invalid()
        val path = "materials/${user.org.id}/$id-${upload.name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_")}"
        store.files[path] = file
        val title = upload.fields["title"]?.trim()?.ifEmpty { null } ?: upload.name
        return CatalogMaterial(
            id, user.org.id, title, kindOf(file.contentType, upload.name), file.contentType, file.bytes.size.toLong(), path, null,
            visibility, store.clock.now(),
        )
    }

    fun standDto(p: Participation, user: User, call: ApplicationCall): StandDto {
        val e = server.exhibitions.exhibition(p.exhibitionId)
        val org = store.orgs[p.orgId] ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        val mine = user.org.id == p.orgId
        val off = offStand[p.id].orEmpty()
        val own = standOnly[p.id].orEmpty().map { it.id }.toSet()
        return StandDto(
            participationId = p.id,
            role = p.role,
            accessStatus = p.accessStatus,
            description = p.standDescription,
            isMine = mine,
            canManage = canManage(user, p),
            company = StandCompanyDto(org.id, org.name, server.exhibitions.companies[org.id]?.text("city", call.lang)),
            exhibition = StandExhibitionDto(e.id, e.text("name", call.lang).orEmpty(), e.text("city", call.lang), e.start.toString(), e.end.toString(), e.json.str("coverUrl").ifEmpty { null }),
            // Visitors see only what is on the stand; a contacts-only material stays locked (no url) until a contact.
            materials = materials(p).filter { mine || it.id !in off }.map { m ->
                val locked = !canSee(user, m.orgId, m.visibility)
                StandMaterialDto(
                    id = m.id, title = m.title, kind = m.kind, mime = m.mime, sizeBytes = m.sizeBytes?.toString(),
                    url = if (locked) null else m.url(call), visibility = m.visibility, standOnly = m.id in own,
                    onStand = m.id !in off, locked = locked, createdAt = m.createdAt.toString(),
                )
            },
            managers = p.managers.mapNotNull { store.users[it] }.map {
                ManagerDto(it.id, it.firstName, it.lastName, it.position, it.avatarPath?.let { path -> "${call.origin}/files/$path" })
            },
        )
    }

    /** The preview ticket of a protected file of this server, if [user] may read it. */
    fun preview(user: User, source: String): FilePreviewDto {
        val path = runCatching { Url(source).segments }.getOrNull()?.takeIf { it.firstOrNull() == "files" }?.drop(1)?.joinToString("/")
            ?: throw invalid()
        val file = store.files[path] ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        val allowed = when {
            path.startsWith("materials/") -> (store.materials.values + standOnly.values.flatten()).firstOrNull { it.path == path }
                ?.let { canSee(user, it.orgId, it.visibility) } ?: false
            // A contact's files: for both of its sides.
            path.startsWith("contact-materials/") -> runCatching { server.contacts.get(user, path.split('/')[1]) }.isSuccess
            else -> true
        }
        if (!allowed) throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        val etag = MessageDigest.getInstance("SHA-256").digest(file.bytes).joinToString("") { "%02x".format(it) }
        return FilePreviewDto("/files/$path", "\"$etag\"", file.bytes.size.toLong(), path.substringAfterLast('/').substringAfter('-'), file.contentType)
    }
}

/** A multipart upload: the `file` part (its name and bytes) and the other form fields. */
class Upload(val name: String, val file: StoredFile?, val fields: Map<String, String>)

private suspend fun ApplicationCall.receiveUpload(): Upload {
    var name = "file"
    var file: StoredFile? = null
    val fields = mutableMapOf<String, String>()
    receiveMultipart().forEachPart { part ->
        when (part) {
            is PartData.FileItem -> if (part.name == "file") {
                name = part.originalFileName ?: name
                file = StoredFile(part.provider().toByteArray(), (part.contentType ?: ContentType.Application.OctetStream).toString())
            }
            is PartData.FormItem -> part.name?.let { fields[it] = part.value }
            else -> Unit
        }
        part.dispose()
    }
    return Upload(name, file, fields)
}

private fun checkVisibility(value: String) {
    if (value != "public" && value != "contacts") throw invalid()
}

private fun CatalogMaterial.dto(call: ApplicationCall) = CompanyMaterialDto(
    id = id, title = title, kind = kind, mime = mime, sizeBytes = sizeBytes?.toString(), url = url(call),
    visibility = visibility, createdAt = createdAt.toString(),
)

fun Route.standsRoutes(server: StubServer) {
    val store = server.store
    val state = server.stands
    suspend fun ApplicationCall.respondStand(p: Participation) = respond(state.standDto(p, user(store), this))
    fun ApplicationCall.pid() = parameters["id"]!!

    get("/participations/{id}/stand") {
        call.user(store)
        call.respondStand(state.participation(call.pid()))
    }
    patch("/participations/{id}/stand") {
        val p = state.managed(call.user(store), call.pid())
        p.standDescription = call.receive<UpdateStandRequest>().description.trim().ifEmpty { null }
        call.respondStand(p)
    }
    put("/participations/{id}/stand/materials/{materialId}") {
        val p = state.managed(call.user(store), call.pid())
        val id = call.parameters["materialId"]!!
        if (state.materials(p).none { it.id == id }) throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        val off = state.offStand.computeIfAbsent(p.id) { ConcurrentHashMap.newKeySet() }
        if (call.receive<SetOnStandRequest>().onStand) off.remove(id) else off.add(id)
        call.respondStand(p)
    }
    post("/participations/{id}/stand/materials") {
        val user = call.user(store)
        val p = state.managed(user, call.pid())
        val material = state.newMaterial(user, call.receiveUpload(), null)
        // One change at a time on a stand: each takes its participation's lock.
        synchronized(p) { state.standOnly.computeIfAbsent(p.id) { CopyOnWriteArrayList() } += material }
        call.respondStand(p)
    }
    post("/participations/{id}/stand/links") {
        val user = call.user(store)
        val p = state.managed(user, call.pid())
        val material = state.newMaterial(user, null, call.receive<CreateLinkMaterialRequest>())
        state.standOnly.computeIfAbsent(p.id) { CopyOnWriteArrayList() } += material
        call.respondStand(p)
    }
    delete("/participations/{id}/stand/materials/{materialId}") {
        val p = state.managed(call.user(store), call.pid())
        val material = state.materials(p).firstOrNull { it.id == call.parameters["materialId"] }
            ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        state.remove(material)
        call.respondStand(p)
    }

    // The company's catalogue, newest first.
    get("/materials") {
        val user = call.user(store)
        call.respond(store.materials.values.filter { it.orgId == user.org.id }.sortedByDescending { it.createdAt }.map { it.dto(call) })
    }
    post("/materials") {
        val user = call.user(store)
        val material = state.newMaterial(user, call.receiveUpload(), null)
        // One change at a time on a company's catalogue: each takes its organisation's lock.
        synchronized(user.org) { store.materials[material.id] = material }
        call.respond(material.dto(call))
    }
    post("/materials/links") {
        val user = call.user(store)
        val material = state.newMaterial(user, null, call.receive<CreateLinkMaterialRequest>())
        store.materials[material.id] = material
        call.respond(material.dto(call))
    }
    patch("/materials/{id}") {
        val material = state.own(call.user(store), call.parameters["id"]!!)
        val body = call.receive<UpdateMaterialBody>()
        body.title?.let { material.title = it.trim().ifEmpty { throw invalid() } }
        body.visibility?.let { checkVisibility(it); material.visibility = it }
        call.respond(material.dto(call))
    }
    delete("/materials/{id}") {
        state.remove(state.own(call.user(store), call.parameters["id"]!!))
        call.respond(HttpStatusCode.NoContent)
    }

    get("/files/preview") {
        call.respond(state.preview(call.user(store), call.request.queryParameters["source"] ?: throw invalid()))
    }
}
