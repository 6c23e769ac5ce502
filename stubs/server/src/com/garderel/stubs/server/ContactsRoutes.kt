// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): contacts swapped by QR code. Each user
// gets short-lived QR tokens; scanning another organisation's token makes a pending contact that both sides list (in
// folders per exhibition, with search and paging), the scanned side confirms or declines it, each side keeps its own
// note, lead status and hidden materials, and both attach catalogue materials or upload files (stored under
// /files/contact-materials/). The materials feed gathers what came in through contacts. New contacts and changes
// go out as realtime events.
package com.garderel.stubs.server

import com.garderel.data.CLIENT_REF_HEADER
import com.garderel.data.dto.AddContactAttachmentsRequest
import com.garderel.data.dto.ContactCompanyDto
import com.garderel.data.dto.ContactDto
import com.garderel.data.dto.ContactEventDto
import com.garderel.data.dto.ContactEventFileDto
import com.garderel.data.dto.ContactExhibitionDto
import com.garderel.data.dto.ContactFolderDto
import com.garderel.data.dto.ContactFoldersDto
import com.garderel.data.dto.ContactMaterialDto
import com.garderel.data.dto.ContactNoteDto
import com.garderel.data.dto.ContactPersonDto
import com.garderel.data.dto.CreateContactRequest
import com.garderel.data.dto.MaterialCompanyDto
import com.garderel.data.dto.MaterialExhibitionDto
import com.garderel.data.dto.MaterialFacetDto
import com.garderel.data.dto.MaterialFacetsDto
import com.garderel.data.dto.MaterialFeedDto
import com.garderel.data.dto.MaterialFeedItemDto
import com.garderel.data.dto.MaterialPersonDto
import com.garderel.data.dto.PageDto
import com.garderel.data.dto.QrTokenDto
import com.garderel.data.dto.ScanResultDto
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@Serializable class HiddenBody(val hidden: Boolean)
@Serializable class NoteBody(val note: String? = null, val leadStatus: String? = null)

/** One organisation's side of a contact: who stands for it, and what only it sees. */
class ContactSide(val user: User) {
    @Volatile var note: String? = null
    @Volatile var leadStatus: String? = null
    @Volatile var noteUpdatedAt: Instant? = null
    val hidden: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

/** A file on a contact: uploaded (stored at [path]) or a catalogue material ([materialId]). */
class ContactAttachment(
    val id: String, val orgId: String, val user: User, val materialId: String, val title: String, val kind: String,
    val mime: String?, val sizeBytes: Long?, val path: String?, val at: Instant,
)

/** [scanner] scanned the code of [scanned] at [exhibitionId]; the scanned side resolves it. */
class StubContact(val id: String, val exhibitionId: String, val scanner: ContactSide, val scanned: ContactSide, val at: Instant) {
    @Volatile var status = "pending"
    @Volatile var confirmedAt: Instant? = null
    val attachments = CopyOnWriteArrayList<ContactAttachment>()

    /** The side of [org] and the other one; null when [org] is on neither. */
    fun sides(org: Org): Pair<ContactSide, ContactSide>? = when (org.id) {
        scanner.user.org.id -> scanner to scanned
        scanned.user.org.id -> scanned to scanner
        else -> null
    }
}

class ContactsState(private val server: StubServer) {
    private val store = server.store
    private val random = SecureRandom()
    /** The QR tokens issued, each with its user and expiry. */
    val qrTokens = ConcurrentHashMap<String, Grant>()
    val contacts = ConcurrentHashMap<String, StubContact>()
    /** A create already answered, by the user and the client reference it carried: replays get the same contact. */
    private val created = ConcurrentHashMap<String, String>()

    fun newQrToken(user: User): Pair<String, Instant> {
        val token = ByteArray(24).also(random::nextBytes).let(Base64.getUrlEncoder().withoutPadding()::encodeToString)
        val expiresAt = store.clock.now().plusSeconds(QR_TTL_SECONDS.toLong())
        qrTokens[token] = Grant(user.id, expiresAt)
        return token to expiresAt
    }

    /** [raw] is the token or its link (`…/q/{token}`). */
    @Synchronized
    fun scan(user: User, raw: String, exhibitionId: String?, clientRef: String?, call: ApplicationCall): ScanResultDto {
        val key = clientRef?.let { "${user.id}|$it" }
        key?.let(created::get)?.let(contacts::get)?.let { return ScanResultDto("contact", it.sides(user.org)!!.second.user.org.id, contact = dto(it, user, call)) }
        val grant = qrTokens[raw.trim().substringAfterLast("/q/")] ?: throw ApiError(HttpStatusCode.BadRequest, "QR_INVALID")
        if (grant.expiresAt <= store.clock.now()) throw ApiError(HttpStatusCode.Gone, "QR_EXPIRED")
        val owner = store.users[grant.userId] ?: throw ApiError(HttpStatusCode.BadRequest, "QR_INVALID")
        val company = owner.org.id
        if (company == user.org.id) return ScanResultDto("own_company", company)
        // A contact the scanned company declined blocks the scanner from it.
        if (contacts.values.any { it.status == "declined" && it.scanned.user.org.id == company && it.scanner.user.org.id == user.org.id }) {
            return ScanResultDto("company_card", company, reason = "no_access")
        }
        val common = server.seed.exhibitions.filter { e ->
            val id = e.str("id")
            id in owner.org.exhibitionIds && id in user.org.exhibitionIds
        }
        val chosen = common.firstOrNull { it.str("id") == exhibitionId } ?: common.singleOrNull()
            ?: return if (common.isEmpty()) ScanResultDto("company_card", company, reason = "no_exhibition")
            else ScanResultDto("choose_exhibition", company, candidates = common.map { exhibitionDto(it, call.lang) })
        val exhibition = chosen.str("id")
        val contact = contacts.values.firstOrNull { it.exhibitionId == exhibition && it.sides(user.org)?.second?.user?.org?.id == company }
            ?: StubContact(UUID.randomUUID().toString(), exhibition, ContactSide(user), ContactSide(owner), store.clock.now()).also {
                contacts[it.id] = it
                notify(it, "contact.new", buildJsonObject { put("id", it.id); put("status", it.status) })
            }
        key?.let { created[it] = contact.id }
        return ScanResultDto("contact", company, contact = dto(contact, user, call))
    }

    /** The contacts of [user]'s organisation, newest first. */
    fun of(user: User): List<StubContact> = contacts.values.filter { it.sides(user.org) != null }.sortedByDescending { it.at }

    fun get(user: User, id: String): StubContact =
        contacts[id]?.takeIf { it.sides(user.org) != null } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    fun resolve(user: User, id: String, status: String): StubContact {
        val contact = get(user, id)
        if (contact.scanned.user.org.id != user.org.id) throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        synchronized(contact) {
            if (contact.status != "pending") throw ApiError(HttpStatusCode.Conflict, "CONTACT_ALREADY_RESOLVED")
            contact.status = status
            if (status == "active") contact.confirmedAt = store.clock.now()
        }
        notify(contact, if (status == "active") "contact.confirmed" else "contact.declined", buildJsonObject { put("id", id) })
        return contact
    }

    /** Tells both organisations' users about [contact]. */
    fun notify(contact: StubContact, type: String, payload: JsonObject) {
        val orgs = setOf(contact.scanner.user.org.id, contact.scanned.user.org.id)
        store.users.values.filter { it.org.id in orgs }.forEach { server.publish(it.id, type, payload) }
    }

    /** [contact] as [viewer]'s organisation sees it. */
    fun dto(contact: StubContact, viewer: User, call: ApplicationCall): ContactDto {
        val (own, other) = contact.sides(viewer.org) ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        val exhibition = server.seed.exhibitions.firstOrNull { it.str("id") == contact.exhibitionId }
        val seedCompany = server.seed.companies.firstOrNull { it.str("id") == other.user.org.id }
        return ContactDto(
            id = contact.id,
            status = contact.status,
            exhibitionId = contact.exhibitionId,
            exhibitionName = exhibition?.text("name", call.lang),
            company = ContactCompanyDto(other.user.org.id, other.user.org.name, seedCompany?.text("city", call.lang)),
            person = other.user.person(call),
            ourPerson = own.user.person(call),
            initiatedByUs = own === contact.scanner,
            canResolve = contact.status == "pending" && own === contact.scanned,
            canRecordMeeting = contact.status == "active",
            leadStatus = own.leadStatus,
            hasNote = !own.note.isNullOrBlank(),
            scannedAt = contact.at.toString(),
            confirmedAt = contact.confirmedAt?.toString(),
            createdAt = contact.at.toString(),
            exhibition = exhibition?.let { exhibitionDto(it, call.lang) },
            materials = sharedMaterials(other.user.org).map { m ->
                ContactMaterialDto(
                    id = m.id, sourceMaterialId = m.id, title = m.title, kind = m.kind, mime = m.mime,
                    sizeBytes = m.sizeBytes?.toString(), url = m.url(call), visibility = m.visibility,
                    hidden = m.id in own.hidden, createdAt = m.createdAt.toString(),
                )
            },
            events = contact.attachments.sortedBy { it.at }.map { a ->
                ContactEventDto(
                    id = a.id, type = "file", at = a.at.toString(), isOurs = a.orgId == viewer.org.id, author = a.user.person(call),
                    file = ContactEventFileDto(
                        a.id, a.materialId, a.title, a.kind, a.mime, a.sizeBytes?.toString(),
                        a.path?.let { "${call.origin}/files/$it" } ?: store.materials[a.materialId]?.url(call),
                    ),
                )
            },
            note = ContactNoteDto(own.note, own.leadStatus, own.noteUpdatedAt?.toString()),
        )
    }

    /** The catalogue materials [org] shares with its contacts. */
    fun sharedMaterials(org: Org): List<CatalogMaterial> =
        store.materials.values.filter { it.orgId == org.id && it.visibility in SHARED }.sortedBy { it.createdAt }

    fun exhibitionDto(e: JsonObject, lang: String) =
        ContactExhibitionDto(e.str("id"), e.text("name", lang).orEmpty(), e.text("city", lang), e.str("startDate"), e.str("endDate"))

    /** The folder of each exhibition where [user]'s organisation has contacts. */
    fun folders(user: User, lang: String): ContactFoldersDto {
        val mine = of(user)
        val today = LocalDate.ofInstant(store.clock.now(), ZoneOffset.UTC).toString()
        val folders = mine.groupBy { it.exhibitionId }.mapNotNull { (id, list) ->
            val e = server.seed.exhibitions.firstOrNull { it.str("id") == id } ?: return@mapNotNull null
            val (start, end) = e.str("startDate") to e.str("endDate")
            ContactFolderDto(
                exhibitionId = id, name = e.text("name", lang).orEmpty(), city = e.text("city", lang), startDate = start, endDate = end,
                phase = if (today < start) "upcoming" else if (today > end) "past" else "current", isLive = today in start..end,
                count = list.size, pending = list.count { it.status == "pending" && it.scanned.user.org.id == user.org.id },
                lastContactAt = list.first().at.toString(),
            )
        }
        return ContactFoldersDto(folders, mine.size, mine.count { it.status == "pending" && it.scanned.user.org.id == user.org.id })
    }

    /** What came in through [user]'s contacts: the other sides' files and their shared catalogue, unhidden. */
    fun feed(user: User, call: ApplicationCall): List<MaterialFeedItemDto> = of(user).flatMap { contact ->
        val (own, other) = contact.sides(user.org)!!
        val company = MaterialCompanyDto(other.user.org.id, other.user.org.name)
        val exhibition = MaterialExhibitionDto(contact.exhibitionId, server.seed.exhibitions.firstOrNull { it.str("id") == contact.exhibitionId }?.text("name", call.lang))
        val files = contact.attachments.filter { it.orgId != user.org.id }.map { a ->
            MaterialFeedItemDto(
                id = a.id, title = a.title, kind = a.kind, mime = a.mime, sizeBytes = a.sizeBytes?.toString(),
                url = a.path?.let { "${call.origin}/files/$it" } ?: store.materials[a.materialId]?.url(call), place = "contact",
                companyId = company.id, exhibitionId = contact.exhibitionId, contactId = contact.id, createdAt = a.at.toString(),
                company = company, exhibition = exhibition, person = MaterialPersonDto(a.user.firstName, a.user.lastName),
            )
        }
        val catalog = sharedMaterials(other.user.org).filter { it.id !in own.hidden }.map { m ->
            MaterialFeedItemDto(
                id = m.id, title = m.title, kind = m.kind, mime = m.mime, sizeBytes = m.sizeBytes?.toString(), url = m.url(call),
                visibility = m.visibility, place = "catalog", private = m.visibility == "contacts", companyId = company.id,
                exhibitionId = contact.exhibitionId, contactId = contact.id, createdAt = m.createdAt.toString(),
                company = company, exhibition = exhibition,
            )
        }
        files + catalog
    }.distinctBy { it.id to it.place }

    private companion object {
        const val QR_TTL_SECONDS = 60
        const val QR_REFRESH_SECONDS = 45
        val SHARED = setOf("public", "contacts")
    }

    fun qrDto(user: User, call: ApplicationCall): QrTokenDto {
        val (token, expiresAt) = newQrToken(user)
        return QrTokenDto(token, "${call.origin}/q/$token", expiresAt.minusSeconds(QR_TTL_SECONDS.toLong()).toString(), QR_TTL_SECONDS, QR_REFRESH_SECONDS)
    }
}

fun JsonObject.str(key: String): String = this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

/** A seed text: a plain string, or an object of translations (the [lang] one, else Russian). */
fun JsonObject.text(key: String, lang: String): String? = when (val value = this[key]) {
    null -> null
    is JsonObject -> (value[lang] ?: value["ru"])?.jsonPrimitive?.contentOrNull
    else -> value.jsonPrimitive.contentOrNull
}

fun User.person(call: ApplicationCall) =
    ContactPersonDto(id, email, firstName, lastName, position, avatarPath?.let { "${call.origin}/files/$it" })

fun CatalogMaterial.url(call: ApplicationCall): String? = link ?: path?.let { "${call.origin}/files/$it" }

/** The material kind of a file by its type and name. */
fun kindOf(mime: String?, name: String): String {
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        mime == "application/pdf" || ext == "pdf" -> "pdf"
        mime?.startsWith("image/") == true -> "image"
        ext in setOf("doc", "docx", "odt", "rtf", "txt") -> "document"
        ext in setOf("xls", "xlsx", "ods", "csv") -> "spreadsheet"
        ext in setOf("ppt", "pptx", "odp", "key") -> "presentation"
        else -> "other"
    }
}

fun Route.contactsRoutes(server: StubServer) {
    val store = server.store
    val state = server.contacts
    suspend fun ApplicationCall.respondContact(contact: StubContact) = respond(state.dto(contact, user(store), this))

    get("/qr/token") { call.respond(state.qrDto(call.user(store), call)) }
    post("/contacts") {
        val user = call.user(store)
        val body = call.receive<CreateContactRequest>()
        call.respond(state.scan(user, body.token, body.exhibitionId, body.clientRef ?: call.request.headers[CLIENT_REF_HEADER], call))
    }
    get("/contacts") {
        val user = call.user(store)
        val q = call.request.queryParameters
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val search = q["search"]?.trim()?.lowercase().orEmpty()
        val all = state.of(user).filter { c ->
            (q["exhibitionId"] == null || c.exhibitionId == q["exhibitionId"]) && (q["status"] == null || c.status == q["status"])
        }.map { state.dto(it, user, call) }.filter { c ->
            search.isEmpty() || listOfNotNull(c.company.name, c.person?.firstName, c.person?.lastName, c.person?.email, c.person?.position)
                .any { it.lowercase().contains(search) }
        }
        call.respond(PageDto(all.drop((page - 1) * limit).take(limit), all.size, page, page * limit < all.size))
    }
    get("/contacts/folders") { call.respond(state.folders(call.user(store), call.lang)) }
    get("/contacts/recent") {
        val user = call.user(store)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 6
        call.respond(state.of(user).take(limit).map { state.dto(it, user, call) })
    }
    get("/contacts/{id}") { call.respondContact(state.get(call.user(store), call.parameters["id"]!!)) }
    post("/contacts/{id}/confirm") { call.respondContact(state.resolve(call.user(store), call.parameters["id"]!!, "active")) }
    post("/contacts/{id}/decline") { call.respondContact(state.resolve(call.user(store), call.parameters["id"]!!, "declined")) }
    put("/contacts/{id}/note") {
        val user = call.user(store)
        val contact = state.get(user, call.parameters["id"]!!)
        val body = call.receive<NoteBody>()
        val own = contact.sides(user.org)!!.first
        // A null field stays as it is; a blank note is cleared.
        body.note?.let { own.note = it.trim().ifEmpty { null } }
        body.leadStatus?.let { own.leadStatus = it }
        own.noteUpdatedAt = store.clock.now()
        call.respondContact(contact)
    }
    put("/contacts/{id}/materials/{snapshotId}/hidden") {
        val user = call.user(store)
        val contact = state.get(user, call.parameters["id"]!!)
        val snapshot = call.parameters["snapshotId"]!!
        val own = contact.sides(user.org)!!.first
        if (call.receive<HiddenBody>().hidden) own.hidden += snapshot else own.hidden -= snapshot
        call.respondContact(contact)
    }
    post("/contacts/{id}/attachments") {
        val user = call.user(store)
        val contact = state.get(user, call.parameters["id"]!!)
        val ids = call.receive<AddContactAttachmentsRequest>().materialIds
        val materials = ids.map { id -> store.materials[id]?.takeIf { it.orgId == user.org.id } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND") }
        materials.filter { m -> contact.attachments.none { it.materialId == m.id } }.forEach { m ->
            contact.attachments += ContactAttachment(UUID.randomUUID().toString(), user.org.id, user, m.id, m.title, m.kind, m.mime, m.sizeBytes, null, store.clock.now())
        }
        state.notify(contact, "contact.updated", buildJsonObject { put("id", contact.id) })
        call.respondContact(contact)
    }
    post("/contacts/{id}/attachments/upload") {
        val user = call.user(store)
        val contact = state.get(user, call.parameters["id"]!!)
        var upload: Pair<String, StoredFile>? = null
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file") {
                val name = part.originalFileName ?: "file"
                upload = name to StoredFile(part.provider().toByteArray(), (part.contentType ?: ContentType.Application.OctetStream).toString())
            }
            part.dispose()
        }
        val (name, file) = upload?.takeIf { it.second.bytes.isNotEmpty() } ?: throw invalid()
        val id = UUID.randomUUID().toString()
        val path = "contact-materials/${contact.id}/$id-${name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_")}"
        store.files[path] = file
        contact.attachments += ContactAttachment(
            id, user.org.id, user, id, name, kindOf(file.contentType, name), file.contentType, file.bytes.size.toLong(), path, store.clock.now(),
        )
        state.notify(contact, "contact.updated", buildJsonObject { put("id", contact.id) })
        call.respondContact(contact)
    }
    delete("/contacts/{id}/attachments/{attachmentId}") {
        val user = call.user(store)
        val contact = state.get(user, call.parameters["id"]!!)
        val attachment = contact.attachments.firstOrNull { it.id == call.parameters["attachmentId"] }
            ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        if (attachment.orgId != user.org.id) throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        contact.attachments -= attachment
        attachment.path?.let(store.files::remove)
        state.notify(contact, "contact.updated", buildJsonObject { put("id", contact.id) })
        call.respondContact(contact)
    }
    get("/materials/feed") {
        val user = call.user(store)
        val q = call.request.queryParameters
        val search = q["search"]?.trim()?.lowercase().orEmpty()
        // Each facet counts under the other filters, not its own.
        val base = state.feed(user, call).filter { m ->
            (q["companyId"] == null || m.companyId == q["companyId"]) && (q["kind"] == null || m.kind == q["kind"]) &&
                (search.isEmpty() || listOfNotNull(m.title, m.company?.name, m.exhibition?.name).any { it.lowercase().contains(search) })
        }
        val byPlace = base.filter { q["exhibitionId"] == null || it.exhibitionId == q["exhibitionId"] }
        val byExhibition = base.filter { q["place"] == null || it.place == q["place"] }
        val items = byPlace.filter { q["place"] == null || it.place == q["place"] }
        val page = q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val facets = MaterialFacetsDto(
            catalog = byPlace.count { it.place == "catalog" }, stand = byPlace.count { it.place == "stand" },
            contact = byPlace.count { it.place == "contact" }, meeting = byPlace.count { it.place == "meeting" },
            exhibitions = byExhibition.groupBy { it.exhibitionId }.mapNotNull { (id, list) ->
                id?.let { MaterialFacetDto(it, list.first().exhibition?.name ?: it, list.size) }
            },
            companies = base.groupBy { it.companyId }.mapNotNull { (id, list) ->
                id?.let { MaterialFacetDto(it, list.first().company?.name ?: it, list.size) }
            },
        )
        call.respond(MaterialFeedDto(items.sortedByDescending { it.createdAt }.drop((page - 1) * limit).take(limit), facets))
    }
}
