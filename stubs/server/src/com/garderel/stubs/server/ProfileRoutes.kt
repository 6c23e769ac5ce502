// Stand-in for the Garderel backend, which can't be had (see StubServer.kt): the organisation's profile with its
// categories (names in every language of the seed), logo and banner (uploaded files served back under /files/), the
// team (members, roles, deactivation, members created with a password, invitations by e-mail or link), the stand
// managers of the organisation's participations (up to the limit), and the notifications feed with its read state,
// paging and the `notification.*` realtime events. Other areas add a notification with [Notifications.notify].
package com.garderel.stubs.server

import com.garderel.data.dto.CreateInvitationRequest
import com.garderel.data.dto.CreateMemberRequest
import com.garderel.data.dto.InvitationResponse
import com.garderel.data.dto.ManagerDto
import com.garderel.data.dto.MemberDto
import com.garderel.data.dto.NotificationDto
import com.garderel.data.dto.OrganizationCategoryDto
import com.garderel.data.dto.OrganizationDto
import com.garderel.data.dto.PageDto
import com.garderel.data.dto.UnreadCountDto
import io.ktor.http.ContentType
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
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.days
import kotlin.time.toJavaDuration

/** What an organisation tells about itself beyond its name and INN. */
class OrgProfile {
    @Volatile var city: String? = null
    @Volatile var phone: String? = null
    @Volatile var website: String? = null
    @Volatile var description: String? = null
    @Volatile var categoryIds: List<String> = emptyList()
    /** Paths under /files/ of the uploaded logo and banner, or null. */
    @Volatile var logoPath: String? = null
    @Volatile var bannerPath: String? = null
}

class Invitation(val token: String, val orgId: String, val email: String?, val expiresAt: Instant)

class StubNotification(
    val id: String, val userId: String, val type: String, val title: String, val body: String,
    val deeplink: String?, val createdAt: Instant,
) {
    @Volatile var readAt: Instant? = null
}

@Serializable class RoleBody(val orgRole: String)
@Serializable class StatusBody(val status: String)
@Serializable class ManagersBody(val userIds: List<String>)

/** Profiles, invitations, joining dates and stand-manager limits of the organisations. */
class OrganizationsState(private val server: StubServer) {
    private val profiles = ConcurrentHashMap<String, OrgProfile>()
    val invitations = ConcurrentHashMap<String, Invitation>()
    /** When members created by their organisation joined it. */
    private val joined = ConcurrentHashMap<String, Instant>()
    /** How many stand managers a participation takes. */
    @Volatile var managerLimit = 2

    fun profile(orgId: String): OrgProfile = profiles.getOrPut(orgId) { OrgProfile() }

    fun dto(user: User, call: ApplicationCall): OrganizationDto {
        val profile = profile(user.org.id)
        val manager = user.orgRole == "owner" || user.orgRole == "admin"
        return OrganizationDto(
            id = user.org.id,
            name = user.org.name,
            inn = user.org.inn,
            logoUrl = profile.logoPath?.let { "${call.origin}/files/$it" },
            logoIsCustom = profile.logoPath != null,
            bannerUrl = profile.bannerPath?.let { "${call.origin}/files/$it" },
            bannerIsCustom = profile.bannerPath != null,
            city = profile.city,
            phone = profile.phone,
            website = profile.website,
            description = profile.description,
            categories = profile.categoryIds.mapNotNull(::category),
            canEdit = manager,
            canManageTeam = manager,
            isOwner = user.orgRole == "owner",
        )
    }

    private fun category(id: String): OrganizationCategoryDto? = server.seed.categories
        .firstOrNull { it["id"]?.jsonPrimitive?.contentOrNull == id }
        ?.let { c ->
            OrganizationCategoryDto(
                id, c["slug"]?.jsonPrimitive?.contentOrNull ?: id,
                c["translations"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content },
            )
        }

    fun update(user: User, body: JsonObject) {
        requireManager(user)
        fun text(key: String) = body[key]?.jsonPrimitive?.contentOrNull?.trim()
        val profile = profile(user.org.id)
        text("name")?.let { user.org.name = it.ifEmpty { throw invalid() } }
        body["categoryIds"]?.let { ids ->
            val list = ids.jsonArray.map { it.jsonPrimitive.content }.distinct()
            if (list.size > MAX_CATEGORIES || list.any { category(it) == null }) throw invalid()
            profile.categoryIds = list
        }
        // A field left out stays as it is; a blank one is cleared.
        if ("city" in body) profile.city = text("city")?.ifEmpty { null }
        if ("phone" in body) profile.phone = text("phone")?.ifEmpty { null }
        if ("website" in body) profile.website = text("website")?.ifEmpty { null }
        if ("description" in body) profile.description = text("description")?.ifEmpty { null }
    }

    /** The organisation's people: the owner first, then admins and members, each group in the order they joined. */
    fun members(user: User): List<User> = server.store.users.values.filter { it.org.id == user.org.id }
        .sortedWith(compareBy<User>({ ROLES.indexOf(it.orgRole) }, { joined[it.id] ?: Instant.EPOCH }, { it.email }))

    fun member(user: User, id: String): User =
        server.store.users[id]?.takeIf { it.org.id == user.org.id } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")

    fun memberDto(member: User, call: ApplicationCall) = MemberDto(
        id = member.id,
        email = member.email,
        firstName = member.firstName,
        lastName = member.lastName,
        status = if (member.active) "active" else "inactive",
        emailVerified = member.emailVerified,
        orgRole = member.orgRole,
        position = member.position,
        avatarUrl = member.avatarPath?.let { "${call.origin}/files/$it" },
        createdAt = joined[member.id]?.toString(),
    )

    /** A member the owner or an admin signs up with a password: the account is confirmed and can sign in at once. */
    @Synchronized
    fun createMember(user: User, email: String, password: String): User {
        requireManager(user)
        val address = normalEmail(email)
        if (!address.contains('@')) throw invalid()
        server.store.checkPassword(password)
        if (server.store.userByEmail(address) != null) throw ApiError(HttpStatusCode.Conflict, "AUTH_EMAIL_TAKEN")
        return User(UUID.randomUUID().toString(), address, server.store.hash(password), user.org, "member").also {
            it.emailVerified = true
            joined[it.id] = server.clock.now()
            server.store.users[it.id] = it
        }
    }

    /** The owner changes another member's role (admin or member) or status (active or inactive). */
    fun changeMember(user: User, id: String, role: String? = null, status: String? = null): User {
        if (user.orgRole != "owner") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        val member = member(user, id)
        if (member.id == user.id || member.orgRole == "owner") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        role?.let { member.orgRole = it.takeIf { r -> r == "admin" || r == "member" } ?: throw invalid() }
        status?.let { member.active = when (it) { "active" -> true; "inactive" -> false; else -> throw invalid() } }
        return member
    }

    fun invite(user: User, email: String?, call: ApplicationCall): Invitation {
        requireManager(user)
        val address = email?.trim()?.ifEmpty { null }?.let(::normalEmail)
        if (address != null && !address.contains('@')) throw invalid()
        val invitation = Invitation(UUID.randomUUID().toString().replace("-", ""), user.org.id, address, server.clock.now() + INVITATION_TTL)
        invitations[invitation.token] = invitation
        address?.let { server.mail.send(Mail(it, link = "${call.origin}/invite/${invitation.token}")) }
        return invitation
    }

    /** The organisation's participations, as [user] sees them, with the manager limit, the materials on each stand and the managers' avatars. */
    fun participations(user: User, call: ApplicationCall) = server.exhibitions.participations.values
        .filter { it.orgId == user.org.id }
        .sortedBy { server.exhibitions.exhibition(it.exhibitionId).start }
        .map { participationDto(it, user, call) }

    private fun participationDto(p: Participation, user: User, call: ApplicationCall) =
        server.exhibitions.participationDto(p, user, call.lang).let { dto ->
            val shown = server.stands.materials(p).count { it.id !in server.stands.offStand[p.id].orEmpty() }
            dto.copy(managerLimit = managerLimit, standMaterialsCount = shown, managers = dto.managers.map { managerDto(it, call) })
        }

    private fun managerDto(m: ManagerDto, call: ApplicationCall) =
        m.copy(avatarUrl = server.store.users[m.userId]?.avatarPath?.let { "${call.origin}/files/$it" })

    /** Sets the stand managers of the caller's participation: active members of the organisation, at most [managerLimit]. */
    fun setManagers(user: User, participationId: String, userIds: List<String>, call: ApplicationCall): List<ManagerDto> {
        requireManager(user)
        val participation = server.exhibitions.participations[participationId]?.takeIf { it.orgId == user.org.id }
            ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        if (participation.accessStatus != "granted" || participation.role != "exhibitor") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
        val ids = userIds.distinct()
        if (ids.size > managerLimit) throw ApiError(HttpStatusCode.BadRequest, "MANAGER_LIMIT_REACHED")
        if (ids.any { id -> server.store.users[id]?.takeIf { it.org.id == user.org.id && it.active } == null }) throw invalid()
        val added = synchronized(participation) {
            (ids - participation.managers.toSet()).also {
                participation.managers.retainAll(ids.toSet())
                participation.managers.addAll(it)
            }
        }
        val exhibition = server.exhibitions.exhibition(participation.exhibitionId)
        for (id in added) if (id != user.id) {
            // In the language the stub speaks when none is asked for; the app shows the texts as given.
            server.notifications.notify(
                id, "system", "Вы назначены менеджером стенда",
                "${exhibition.text("name", "ru")} · ${user.org.name}", "garderel://access",
            )
        }
        return server.exhibitions.participationDto(participation, user, call.lang).managers.map { managerDto(it, call) }
    }

    private fun requireManager(user: User) {
        if (user.orgRole != "owner" && user.orgRole != "admin") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
    }

    private companion object {
        const val MAX_CATEGORIES = 5
        val ROLES = listOf("owner", "admin", "member")
        val INVITATION_TTL = 7.days.toJavaDuration()
    }
}

/** The in-app notifications of every user, newest first. */
class Notifications(private val server: StubServer) {
    private val items = CopyOnWriteArrayList<StubNotification>()

    /**
     * Adds a notification for [userId] (type as the app knows it: contact_pending, contact_confirmed, message,
     * meeting_ready, meeting_failed, access_granted, access_rejected, or another for a plain one) and sends it
     * to the user's open sockets as `notification.new`.
     */
    fun notify(userId: String, type: String, title: String, body: String = "", deeplink: String? = null): StubNotification {
        val notification = StubNotification(UUID.randomUUID().toString(), userId, type, title, body, deeplink, server.clock.now())
        items += notification
        server.publish(userId, "notification.new", StubJson.encodeToJsonElement(NotificationDto.serializer(), dto(notification)).jsonObject)
        return notification
    }

    fun of(userId: String): List<StubNotification> = items.filter { it.userId == userId }.asReversed()

    fun dto(n: StubNotification) = NotificationDto(n.id, n.type, n.title, n.body, n.deeplink, n.readAt?.toString(), n.createdAt.toString())

    fun markRead(userId: String, id: String) {
        val notification = items.firstOrNull { it.id == id && it.userId == userId } ?: throw ApiError(HttpStatusCode.NotFound, "NOT_FOUND")
        if (notification.readAt == null) notification.readAt = server.clock.now()
        server.publish(userId, "notification.read", buildJsonObject { put("id", id) })
    }

    fun markAllRead(userId: String) {
        val now = server.clock.now()
        of(userId).filter { it.readAt == null }.forEach { it.readAt = now }
        server.publish(userId, "notification.read_all")
    }
}

/** The `file` part of a multipart upload, with the extension of its file name (".jpg"), or 400. */
private suspend fun ApplicationCall.receiveFile(): Pair<StoredFile, String> {
    var file: StoredFile? = null
    var extension = ""
    receiveMultipart().forEachPart { part ->
        if (part is PartData.FileItem && part.name == "file") {
            file = StoredFile(part.provider().toByteArray(), (part.contentType ?: ContentType.Application.OctetStream).toString())
            extension = part.originalFileName?.substringAfterLast('.', "")?.let { if (it.isEmpty()) "" else ".$it" }.orEmpty()
        }
        part.dispose()
    }
    return (file?.takeIf { it.bytes.isNotEmpty() } ?: throw invalid()) to extension
}

fun Route.organizationRoutes(server: StubServer) {
    val store = server.store
    val state = server.organizations
    get("/organization") {
        val user = call.user(store)
        call.respond(state.dto(user, call))
    }
    patch("/organization") {
        val user = call.user(store)
        state.update(user, call.receive<JsonObject>())
        call.respond(state.dto(user, call))
    }
    for (kind in listOf("logo", "banner")) {
        post("/organization/$kind") {
            val user = call.user(store)
            if (user.orgRole != "owner" && user.orgRole != "admin") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
            val (file, extension) = call.receiveFile()
            val profile = state.profile(user.org.id)
            val path = "organizations/${user.org.id}/$kind-${UUID.randomUUID()}$extension"
            store.files[path] = file
            val old = if (kind == "logo") profile.logoPath.also { profile.logoPath = path } else profile.bannerPath.also { profile.bannerPath = path }
            old?.let(store.files::remove)
            call.respond(state.dto(user, call))
        }
        delete("/organization/$kind") {
            val user = call.user(store)
            if (user.orgRole != "owner" && user.orgRole != "admin") throw ApiError(HttpStatusCode.Forbidden, "ORG_FORBIDDEN")
            val profile = state.profile(user.org.id)
            val old = if (kind == "logo") profile.logoPath.also { profile.logoPath = null } else profile.bannerPath.also { profile.bannerPath = null }
            old?.let(store.files::remove)
            call.respond(state.dto(user, call))
        }
    }
    get("/organization/members") {
        val user = call.user(store)
        val page = call.request.queryParameters["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 50
        val all = state.members(user)
        val items = all.drop((page - 1) * limit).take(limit).map { state.memberDto(it, call) }
        call.respond(PageDto(items, all.size, page, all.size > page * limit))
    }
    post("/organization/members") {
        val user = call.user(store)
        val body = call.receive<CreateMemberRequest>()
        call.respond(state.memberDto(state.createMember(user, body.email, body.password), call))
    }
    patch("/organization/members/{id}/role") {
        val user = call.user(store)
        val member = state.changeMember(user, call.parameters["id"]!!, role = call.receive<RoleBody>().orgRole)
        call.respond(state.memberDto(member, call))
    }
    patch("/organization/members/{id}/status") {
        val user = call.user(store)
        val member = state.changeMember(user, call.parameters["id"]!!, status = call.receive<StatusBody>().status)
        call.respond(state.memberDto(member, call))
    }
    post("/organization/invitations") {
        val user = call.user(store)
        val invitation = state.invite(user, call.receive<CreateInvitationRequest>().email, call)
        call.respond(InvitationResponse(invitation.token, invitation.expiresAt.toString(), emailSent = invitation.email != null))
    }
    get("/participations") {
        val user = call.user(store)
        call.respond(state.participations(user, call))
    }
    put("/participations/{id}/managers") {
        val user = call.user(store)
        call.respond(state.setManagers(user, call.parameters["id"]!!, call.receive<ManagersBody>().userIds, call))
    }
    get("/notifications") {
        val user = call.user(store)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 30
        val all = server.notifications.of(user.id)
        call.respond(PageDto(all.take(limit).map(server.notifications::dto), all.size, 1, all.size > limit))
    }
    get("/notifications/unread-count") {
        val user = call.user(store)
        call.respond(UnreadCountDto(server.notifications.of(user.id).count { it.readAt == null }))
    }
    post("/notifications/read-all") {
        server.notifications.markAllRead(call.user(store).id)
        call.respond(HttpStatusCode.NoContent)
    }
    post("/notifications/{id}/read") {
        server.notifications.markRead(call.user(store).id, call.parameters["id"]!!)
        call.respond(HttpStatusCode.NoContent)
    }
}
