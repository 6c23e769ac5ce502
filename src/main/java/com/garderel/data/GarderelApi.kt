/*
 * Puts the backend's HTTP calls behind one configured Ktor client. Most public methods pick a path
 * from Paths and go through send, or through upload, which builds a multipart body and then calls
 * send; where a value is expected, decoded turns the response into a DTO. Session state is split
 * between tokenStorage, which persists the token pair, and the bearer provider inside the Auth
 * plugin, which caches the pair it last loaded, so signIn, expire and logout change storage first
 * and then call clearToken. Whether a failed call is replayed depends on isRetrySafe, so a
 * mutating method becomes replayable only when a client reference is passed to send. The top-level
 * redactSecrets masks query tokens and Bearer values in any text.
 */
package com.garderel.data

import com.garderel.data.dto.AddContactAttachmentsRequest
import com.garderel.data.dto.AssignThreadRequest
import com.garderel.data.dto.BookmarkResponse
import com.garderel.data.dto.CategoryDto
import com.garderel.data.dto.ChatMessageDto
import com.garderel.data.dto.CompanyCardDto
import com.garderel.data.dto.CompanyMaterialDto
import com.garderel.data.dto.CompanyReportRequest
import com.garderel.data.dto.CompanyReportResult
import com.garderel.data.dto.CompanySummaryDto
import com.garderel.data.dto.ContactDto
import com.garderel.data.dto.ContactFoldersDto
import com.garderel.data.dto.ContactNoteDto
import com.garderel.data.dto.CreateContactRequest
import com.garderel.data.dto.CreateInvitationRequest
import com.garderel.data.dto.CreateLinkMaterialRequest
import com.garderel.data.dto.CreateMeetingRequest
import com.garderel.data.dto.CreateMemberRequest
import com.garderel.data.dto.DeletePushTokenRequest
import com.garderel.data.dto.EmailCodeChallengeDto
import com.garderel.data.dto.EmailCodeRequest
import com.garderel.data.dto.ExhibitionDetailDto
import com.garderel.data.dto.ExhibitionDto
import com.garderel.data.dto.ExhibitionParticipantsPageDto
import com.garderel.data.dto.ExhibitionsPageDto
import com.garderel.data.dto.FilePreviewDto
import com.garderel.data.dto.InvitationResponse
import com.garderel.data.dto.LoginRequest
import com.garderel.data.dto.ManagerDto
import com.garderel.data.dto.MaterialFeedDto
import com.garderel.data.dto.MeetingDto
import com.garderel.data.dto.MeetingRecordingDto
import com.garderel.data.dto.MemberDto
import com.garderel.data.dto.NotificationDto
import com.garderel.data.dto.OrganizationDto
import com.garderel.data.dto.PageDto
import com.garderel.data.dto.ParticipationDto
import com.garderel.data.dto.PushTokenRequest
import com.garderel.data.dto.QrTokenDto
import com.garderel.data.dto.ReadChatRequest
import com.garderel.data.dto.ReadChatResult
import com.garderel.data.dto.RegisterRequest
import com.garderel.data.dto.ScanResultDto
import com.garderel.data.dto.SendChatMessageRequest
import com.garderel.data.dto.SetContactMaterialHiddenRequest
import com.garderel.data.dto.SetManagersRequest
import com.garderel.data.dto.SetOnStandRequest
import com.garderel.data.dto.StandDto
import com.garderel.data.dto.StartMeetingRecordingRequest
import com.garderel.data.dto.SttManifestDto
import com.garderel.data.dto.ThreadDto
import com.garderel.data.dto.TokenResponse
import com.garderel.data.dto.UnreadCountDto
import com.garderel.data.dto.UpdateProfileRequest
import com.garderel.data.dto.UpdateStandRequest
import com.garderel.data.dto.UpdateThreadRequest
import com.garderel.data.dto.UserDto
import com.garderel.data.dto.VerifyEmailCodeRequest
import com.garderel.data.files.FileResourceIdentity
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.content.ProgressListener
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.AuthCircuitBreaker
import io.ktor.client.plugins.auth.authProvider
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.HttpRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.http.escapeIfNeeded
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add

/**
 * Header carrying a client-generated id per logical request. Requests that carry it count as
 * safe to retry.
 */
const val CLIENT_REF_HEADER = "X-Client-Ref"

/** GET and HEAD may always be replayed; any other request only when it carries [CLIENT_REF_HEADER]. */
private val HttpRequestBuilder.isRetrySafe: Boolean
    get() = method == HttpMethod.Get || method == HttpMethod.Head || headers.contains(CLIENT_REF_HEADER)

/**
 * Same rule for a request that is already built. Ktor's retryIf hands over an HttpRequest, while
 * retryOnExceptionIf hands over the HttpRequestBuilder, so both receivers need the check. Keep the
 * two in step, or a request would be replayed after one kind of failure but not after the other.
 */
private val HttpRequest.isRetrySafe: Boolean
    get() = method == HttpMethod.Get || method == HttpMethod.Head || headers.contains(CLIENT_REF_HEADER)

private val sensitiveQuery = Regex("([?&](?:token|access_token|refresh_token)=)[^&\\s]+", RegexOption.IGNORE_CASE)
/**
 * Keeps `Bearer` and the whitespace after it in group 1 and masks the token characters that
 * follow, so `Authorization: Bearer ab.cd` becomes `Authorization: Bearer <redacted>`.
 */
private val bearerValue = Regex("(Bearer\\s+)[A-Za-z0-9._~-]+", RegexOption.IGNORE_CASE)

/**
 * Applies the query rule first and then the Bearer rule, each across the whole string. Text that
 * matches neither comes back unchanged. Each match keeps its prefix, so the output still shows
 * which parameter or scheme was masked.
 */
internal fun String.redactSecrets(): String =
    this
        .replace(sensitiveQuery) { match -> "${match.groupValues[1]}<redacted>" }
        .replace(bearerValue) { match -> "${match.groupValues[1]}<redacted>" }

/**
 * The backend's REST and realtime client. One OkHttp-backed [HttpClient]: JSON bodies, the bearer
 * token from [tokenStorage] (refreshed through `auth/refresh`), replay of retry-safe requests, error
 * bodies thrown as [ApiException], network quality reported to [network], the app language on
 * every request. Every path it calls is in [Paths].
 */
class GarderelApi(
    val tokenStorage: TokenStorage,
    private val sessionEvents: SessionEvents,
    log: Logger,
    networkState: NetworkState,
    val baseUrl: String,
    webappUrl: String,
    private val langProvider: () -> String,
) {
    /**
     * Public, so code that is handed this instance, such as the plugin callbacks below that
     * receive this@GarderelApi, can reach it; decoded also logs its failures here.
     */
    val logger: Logger = log
    val network: NetworkState = networkState
    val webappBaseUrl: String = webappUrl

    /**
     * Built once per instance, so every call, the websocket included, shares this client's
     * plugins. expectSuccess makes any non-2xx status throw, so a failed call reaches the
     * validator below instead of being decoded as a DTO.
     */
    private val client = HttpClient(OkHttp) {
        expectSuccess = true
        // Keys the DTOs do not declare are skipped, so extra server fields do not break decoding;
        // a missing required field still fails inside decoded.
        install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
        install(WebSockets)
        // The bearer provider caches the pair loadTokens returns and reuses it on later requests
        // until clearToken is called. That is why signIn, expire and logout clear it after
        // changing tokenStorage. refreshTokens runs when a request is answered with 401, and the
        // request is then resent with the new pair.
        install(Auth) {
            bearer {
                loadTokens { loadStoredTokens(this@GarderelApi) }
                refreshTokens { refreshTokens(this, this@GarderelApi) }
            }
        }
        install(HttpRequestRetry) {
            maxRetries = MAX_RETRIES
            // Only 5xx answers are replayed, and only for retry-safe requests. Example: a GET
            // answered with 503 is sent again up to three more times, while a POST without a
            // client reference that gets 503 fails at once. A 4xx answer is never replayed.
            retryIf { request, response -> request.isRetrySafe && response.status.value >= 500 }
            // Thrown errors follow the same rule but are replayed only when isNetworkFailure
            // accepts them; any other exception passes straight through.
            retryOnExceptionIf { request, cause -> request.isRetrySafe && isNetworkFailure(cause) }
            // The wait grows exponentially from the 250 ms base, and its exponential part is
            // capped at 4 s; Ktor's default random jitter is added on top.
            exponentialDelay(baseDelayMs = RETRY_BASE_DELAY_MS, maxDelayMs = RETRY_MAX_DELAY_MS)
        }
        // Hooks the Send stage, so sendWithNetworkStatus is handed every outgoing request together
        // with the hook scope and this api instance.
        install(createClientPlugin("NetworkStatus") {
            on(Send) { request -> sendWithNetworkStatus(this, request, this@GarderelApi) }
        })
        // HEADERS logs request and response lines with their headers but no bodies; each line goes
        // to a ClientLogger built around this instance.
        install(Logging) {
            logger = ClientLogger(this@GarderelApi)
            level = LogLevel.HEADERS
        }
        // Because of expectSuccess, this handler receives each exception raised for a non-2xx
        // response together with the request that caused it, and passes both on with this
        // instance.
        HttpResponseValidator {
            handleResponseExceptionWithRequest { exception, request ->
                handleResponseError(exception, request, this@GarderelApi)
            }
        }
        // langProvider is invoked for each request, so a changed app language reaches the very
        // next call; every request starts out declared as JSON.
        defaultRequest {
            contentType(ContentType.Application.Json)
            header(HttpHeaders.AcceptLanguage, langProvider())
        }
    }

    /** Every endpoint, relative to `{baseUrl}/api/v1/`. */
    private object Paths {
        const val LOGIN = "auth/login"
        const val REGISTER = "auth/register"
        const val EMAIL_CODE = "auth/email-code"
        const val EMAIL_CODE_VERIFY = "auth/email-code/verify"
        const val RESEND_CONFIRMATION = "auth/resend-confirmation"
        const val PASSWORD_RESET = "auth/password-reset"
        const val ME = "me"
        const val AVATAR = "me/avatar"
        const val PASSWORD = "me/password"
        const val PUSH_TOKENS = "push/tokens"
        /**
         * Deletion uses POST to its own path with a body, not the DELETE method; see
         * deletePushToken.
         */
        const val PUSH_TOKENS_DELETE = "push/tokens/delete"
        /**
         * openRealtimeSocket turns the full URL of this path into a ws or wss URL.
         */
        const val WS = "ws"

        const val COMPANIES = "companies"
        const val COMPANY_BOOKMARKS = "companies/bookmarks"
        /**
         * Ids are inserted as given. Example: company("7") yields "companies/7", and endpoint then
         * prefixes it with the trimmed base URL and "/api/v1/".
         */
        fun company(id: String) = "companies/$id"
        fun companyReports(id: String) = "companies/$id/reports"
        fun companyBookmark(id: String) = "companies/$id/bookmark"

        const val QR_TOKEN = "qr/token"
        const val CONTACTS = "contacts"
        const val CONTACT_FOLDERS = "contacts/folders"
        const val RECENT_CONTACTS = "contacts/recent"
        fun contact(id: String) = "contacts/$id"
        fun contactConfirm(id: String) = "contacts/$id/confirm"
        fun contactDecline(id: String) = "contacts/$id/decline"
        fun contactNote(id: String) = "contacts/$id/note"
        /**
         * Example: contactMaterialHidden("c1", "s9") gives "contacts/c1/materials/s9/hidden".
         */
        fun contactMaterialHidden(id: String, snapshotId: String) = "contacts/$id/materials/$snapshotId/hidden"
        fun contactAttachments(id: String) = "contacts/$id/attachments"
        fun contactAttachmentUpload(id: String) = "contacts/$id/attachments/upload"
        fun contactAttachment(id: String, attachmentId: String) = "contacts/$id/attachments/$attachmentId"
        /**
         * Recordings and meeting lists sit under a contact, while meetingRetry addresses a meeting
         * by its own id alone.
         */
        fun meetingRecording(contactId: String) = "contacts/$contactId/meetings/recording"
        fun meetings(contactId: String) = "contacts/$contactId/meetings"
        fun meetingRetry(meetingId: String) = "meetings/$meetingId/retry"

        const val EXHIBITIONS = "exhibitions"
        const val EXHIBITIONS_FEED = "exhibitions/feed"
        const val EXHIBITION_CITIES = "exhibitions/cities"
        fun exhibition(id: String) = "exhibitions/$id"
        fun exhibitionParticipants(id: String) = "exhibitions/$id/participants"
        const val CATEGORIES = "categories"

        const val MATERIALS = "materials"
        const val MATERIALS_FEED = "materials/feed"
        const val MATERIAL_LINKS = "materials/links"
        fun material(id: String) = "materials/$id"

        const val CHAT_THREADS = "chats/threads"
        const val CHAT_SUPPORT = "chats/support"
        const val CHAT_UNREAD = "chats/unread-count"
        fun chatThread(id: String) = "chats/threads/$id"
        fun chatMessages(id: String) = "chats/threads/$id/messages"
        fun chatFiles(id: String) = "chats/threads/$id/files"
        fun chatRead(id: String) = "chats/threads/$id/read"
        fun chatAssign(id: String) = "chats/threads/$id/assign"

        const val NOTIFICATIONS = "notifications"
        const val NOTIFICATIONS_UNREAD = "notifications/unread-count"
        const val NOTIFICATIONS_READ_ALL = "notifications/read-all"
        fun notificationRead(id: String) = "notifications/$id/read"

        const val ORGANIZATION = "organization"
        const val ORGANIZATION_LOGO = "organization/logo"
        const val ORGANIZATION_BANNER = "organization/banner"
        const val MEMBERS = "organization/members"
        const val INVITATIONS = "organization/invitations"
        fun member(userId: String) = "organization/members/$userId"
        fun memberRole(userId: String) = "organization/members/$userId/role"
        fun memberStatus(userId: String) = "organization/members/$userId/status"

        const val PARTICIPATIONS = "participations"
        fun managers(participationId: String) = "participations/$participationId/managers"
        fun stand(participationId: String) = "participations/$participationId/stand"
        fun standMaterials(participationId: String) = "participations/$participationId/stand/materials"
        fun standMaterial(participationId: String, materialId: String) = "participations/$participationId/stand/materials/$materialId"
        fun standLinks(participationId: String) = "participations/$participationId/stand/links"

        const val FILE_PREVIEW = "files/preview"
        const val STT_MANIFEST = "stt/manifest"
    }

    // ---- Session ----

    /** Ends the session: the stored and cached tokens go and [SessionEvents] reports it. Always null. */
    fun expire(): BearerTokens? {
        // Storage is cleared first, then the provider's cache, and only then is the unauthorized
        // event raised, so a listener that reads tokenStorage finds it empty.
        tokenStorage.clear()
        // Without this, the Auth plugin would keep attaching the access token it loaded earlier,
        // even though storage is now empty.
        bearer()?.clearToken()
        sessionEvents.notifyUnauthorized()
        return null
    }

    /**
     * Clears the same state as expire but raises no SessionEvents notification.
     */
    fun logout() {
        tokenStorage.clear()
        bearer()?.clearToken()
    }

    /**
     * Goes through signIn, so the returned pair is stored and the provider cache is reset before
     * the user is returned.
     */
    suspend fun login(email: String, password: String): UserDto =
        signIn(Paths.LOGIN, LoginRequest(email, password))

    suspend fun register(email: String, password: String, organizationName: String, inn: String): UserDto =
        signIn(Paths.REGISTER, RegisterRequest(email, password, organizationName, inn))

    /**
     * Public: the request carries no token, and a 401 answer here cannot start a token refresh.
     */
    suspend fun requestEmailCode(email: String): EmailCodeChallengeDto =
        send(HttpMethod.Post, Paths.EMAIL_CODE, public = true) { setBody(EmailCodeRequest(email)) }.decoded()

    suspend fun loginWithCode(challengeId: String, code: String): UserDto =
        signIn(Paths.EMAIL_CODE_VERIFY, VerifyEmailCodeRequest(challengeId, code))

    /**
     * Not public, so it sends the stored token and may trigger a refresh. The response body is
     * never read.
     */
    suspend fun resendConfirmation() {
        send(HttpMethod.Post, Paths.RESEND_CONFIRMATION)
    }

    suspend fun requestPasswordReset(email: String) {
        // The body is a one-field JSON object built by jsonOf.
        send(HttpMethod.Post, Paths.PASSWORD_RESET, public = true) { setBody(jsonOf("email" to email)) }
    }

    suspend fun me(): UserDto = send(HttpMethod.Get, Paths.ME).decoded()

    suspend fun updateProfile(firstName: String, lastName: String, phone: String, position: String): UserDto =
        send(HttpMethod.Patch, Paths.ME) { setBody(UpdateProfileRequest(firstName, lastName, phone, position)) }.decoded()

    /**
     * Multipart POST through upload; the updated user is decoded from the response.
     */
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String): UserDto =
        upload(Paths.AVATAR, bytes, fileName, mimeType).decoded()

    suspend fun deleteAvatar(): UserDto = send(HttpMethod.Delete, Paths.AVATAR).decoded()

    /**
     * Both passwords go in the JSON body. A non-2xx answer throws through the validator, so a
     * normal return means a 2xx status.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        send(HttpMethod.Post, Paths.PASSWORD) {
            setBody(jsonOf("currentPassword" to currentPassword, "newPassword" to newPassword))
        }
    }

    suspend fun registerPushToken(installId: String, token: String, platform: String, appVersion: String?) {
        // Sent without a client reference, so a failed registration is not replayed.
        send(HttpMethod.Post, Paths.PUSH_TOKENS) { setBody(PushTokenRequest(installId, token, platform, appVersion)) }
    }

    suspend fun deletePushToken(installId: String) {
        send(HttpMethod.Post, Paths.PUSH_TOKENS_DELETE) { setBody(DeletePushTokenRequest(installId)) }
    }

    /** The realtime socket, authorised by the access token in the query (`ws?token=`). */
    suspend fun openRealtimeSocket(): DefaultClientWebSocketSession {
        // Reads the stored pair at call time, not the provider's cache, and sends its access token
        // as the `token` query parameter.
        val access = tokenStorage.tokens()?.access.orEmpty()
        return client.webSocketSession(endpoint(Paths.WS).replaceFirst("http", "ws")) {
            url.parameters.append("token", access)
        }
    }

    // ---- Companies ----

    suspend fun searchCompanies(query: String, limit: Int): List<CompanySummaryDto> =
        send(HttpMethod.Get, Paths.COMPANIES, query = { add("query", query); add("limit", limit) }).decoded()

    suspend fun companyCard(id: String): CompanyCardDto = send(HttpMethod.Get, Paths.company(id)).decoded()

    /**
     * A POST without a client reference, so a 5xx answer or a network failure is not replayed.
     */
    suspend fun reportCompany(id: String, reason: String, details: String): CompanyReportResult =
        send(HttpMethod.Post, Paths.companyReports(id)) { setBody(CompanyReportRequest(reason, details)) }.decoded()

    suspend fun companyBookmarks(): List<CompanySummaryDto> = send(HttpMethod.Get, Paths.COMPANY_BOOKMARKS).decoded()

    /**
     * The body is {"bookmarked": true} or {"bookmarked": false}. PUT is neither GET nor HEAD, and
     * no reference is sent, so it is not replayed either.
     */
    suspend fun setCompanyBookmark(id: String, value: Boolean): BookmarkResponse =
        send(HttpMethod.Put, Paths.companyBookmark(id)) { setBody(buildJsonObject { put("bookmarked", value) }) }.decoded()

    // ---- Contacts and QR ----

    suspend fun qrToken(): QrTokenDto = send(HttpMethod.Get, Paths.QR_TOKEN).decoded()

    /**
     * The client reference goes out twice, as CLIENT_REF_HEADER and inside the body. With a null
     * reference there is no header, and a failed scan is not replayed.
     */
    suspend fun createContact(token: String, exhibitionId: String?, clientRef: String?): ScanResultDto =
        send(HttpMethod.Post, Paths.CONTACTS, clientRef) { setBody(CreateContactRequest(token, exhibitionId, clientRef)) }.decoded()

    /**
     * Internal, so callers outside this module cannot reach it.
     */
    internal suspend fun contactFolders(): ContactFoldersDto = send(HttpMethod.Get, Paths.CONTACT_FOLDERS).decoded()

    /**
     * Null filters are left out of the query. Example: contacts(1, 20, null, "new", null) requests
     * contacts?page=1&limit=20&status=new.
     */
    suspend fun contacts(page: Int, limit: Int, exhibitionId: String?, status: String?, search: String?): PageDto<ContactDto> =
        send(HttpMethod.Get, Paths.CONTACTS, query = {
            add("page", page); add("limit", limit)
            add("exhibitionId", exhibitionId); add("status", status); add("search", search)
        }).decoded()

    suspend fun recentContacts(limit: Int): List<ContactDto> =
        send(HttpMethod.Get, Paths.RECENT_CONTACTS, query = { add("limit", limit) }).decoded()

    suspend fun contact(id: String): ContactDto = send(HttpMethod.Get, Paths.contact(id)).decoded()

    /**
     * State changes such as confirm and decline return the updated contact.
     */
    suspend fun confirmContact(id: String): ContactDto = send(HttpMethod.Post, Paths.contactConfirm(id)).decoded()

    suspend fun declineContact(id: String): ContactDto = send(HttpMethod.Post, Paths.contactDecline(id)).decoded()

    /**
     * Both values are passed inside ContactNoteDto, nulls included; how a null is encoded depends
     * on that DTO.
     */
    suspend fun updateContactNote(id: String, note: String?, leadStatus: String?): ContactDto =
        send(HttpMethod.Put, Paths.contactNote(id)) { setBody(ContactNoteDto(note, leadStatus)) }.decoded()

    suspend fun setContactMaterialHidden(id: String, snapshotId: String, hidden: Boolean): ContactDto =
        send(HttpMethod.Put, Paths.contactMaterialHidden(id, snapshotId)) { setBody(SetContactMaterialHiddenRequest(hidden)) }.decoded()

    /**
     * Attaches existing materials by id. The client reference travels in the header and in the
     * body, as in createContact.
     */
    suspend fun addContactAttachments(id: String, materialIds: List<String>, clientRef: String?): ContactDto =
        send(HttpMethod.Post, Paths.contactAttachments(id), clientRef) {
            setBody(AddContactAttachmentsRequest(materialIds, clientRef))
        }.decoded()

    /**
     * Uploads a new file as an attachment and decodes the updated contact.
     */
    suspend fun uploadContactAttachment(id: String, bytes: ByteArray, fileName: String, mimeType: String): ContactDto =
        upload(Paths.contactAttachmentUpload(id), bytes, fileName, mimeType).decoded()

    suspend fun removeContactAttachment(id: String, attachmentId: String): ContactDto =
        send(HttpMethod.Delete, Paths.contactAttachment(id, attachmentId)).decoded()

    // ---- Exhibitions ----

    suspend fun exhibitionsFeed(): List<ExhibitionDto> = send(HttpMethod.Get, Paths.EXHIBITIONS_FEED).decoded()

    /**
     * Example: exhibitions(2, mine = true, city = listOf("A", "B")) yields
     * page=2&mine=true&city=A&city=B. Null strings are dropped and mine=false is not sent at all.
     * Each list value becomes its own repeated parameter.
     */
    suspend fun exhibitions(
        page: Int,
        search: String? = null,
        phase: String? = null,
        mine: Boolean = false,
        city: List<String> = emptyList(),
        categoryId: List<String> = emptyList(),
        dateFrom: String? = null,
        dateTo: String? = null,
    ): ExhibitionsPageDto =
        send(HttpMethod.Get, Paths.EXHIBITIONS, query = {
            add("page", page); add("search", search); add("phase", phase)
            if (mine) add("mine", true)
            appendAll("city", city); appendAll("categoryId", categoryId)
            add("dateFrom", dateFrom); add("dateTo", dateTo)
        }).decoded()

    suspend fun exhibitionCities(): List<String> = send(HttpMethod.Get, Paths.EXHIBITION_CITIES).decoded()

    suspend fun exhibition(id: String): ExhibitionDetailDto = send(HttpMethod.Get, Paths.exhibition(id)).decoded()

    /**
     * search is omitted when null; page is always sent.
     */
    suspend fun exhibitionParticipants(id: String, page: Int, search: String? = null): ExhibitionParticipantsPageDto =
        send(HttpMethod.Get, Paths.exhibitionParticipants(id), query = { add("page", page); add("search", search) }).decoded()

    /**
     * The language travels as an explicit lang parameter, in addition to the Accept-Language
     * header that defaultRequest adds.
     */
    suspend fun categories(lang: String): List<CategoryDto> =
        send(HttpMethod.Get, Paths.CATEGORIES, query = { add("lang", lang) }).decoded()

    // ---- Materials ----

    suspend fun materials(): List<CompanyMaterialDto> = send(HttpMethod.Get, Paths.MATERIALS).decoded()

    /**
     * Every nullable filter is dropped from the query when null; page and limit are always sent.
     */
    suspend fun materialsFeed(
        place: String?,
        exhibitionId: String?,
        companyId: String?,
        kind: String?,
        search: String?,
        page: Int,
        limit: Int,
    ): MaterialFeedDto =
        send(HttpMethod.Get, Paths.MATERIALS_FEED, query = {
            add("place", place); add("exhibitionId", exhibitionId); add("companyId", companyId)
            add("kind", kind); add("search", search); add("page", page); add("limit", limit)
        }).decoded()

    /**
     * title and visibility become form fields only when non-null. Progress goes to a
     * MaterialProgressListener built around onProgress. No client reference is passed, so the
     * upload is not replayed.
     */
    suspend fun uploadMaterial(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        title: String?,
        visibility: String?,
        onProgress: (Float) -> Unit,
    ): CompanyMaterialDto =
        upload(
            Paths.MATERIALS, bytes, fileName, mimeType, mapOf("title" to title, "visibility" to visibility),
            progress = MaterialProgressListener(onProgress),
        ).decoded()

    suspend fun createLinkMaterial(title: String, url: String, visibility: String?): CompanyMaterialDto =
        send(HttpMethod.Post, Paths.MATERIAL_LINKS) { setBody(CreateLinkMaterialRequest(title, url, visibility)) }.decoded()

    /** Partial update: a null field stays as it is. */
    suspend fun updateMaterial(id: String, title: String?, visibility: String?): CompanyMaterialDto =
        send(HttpMethod.Patch, Paths.material(id)) { setBody(jsonOf("title" to title, "visibility" to visibility)) }.decoded()

    /**
     * Returns nothing: a 2xx answer means success, and anything else throws.
     */
    suspend fun deleteMaterial(id: String) {
        send(HttpMethod.Delete, Paths.material(id))
    }

    // ---- Meetings ----

    suspend fun startMeetingRecording(contactId: String, clientRef: String): MeetingRecordingDto =
        send(HttpMethod.Post, Paths.meetingRecording(contactId), clientRef) {
            // clientRef is required here, so this POST is always replay-safe, and the same
            // reference also goes in the body.
            setBody(StartMeetingRecordingRequest(clientRef))
        }.decoded()

    suspend fun createMeeting(
        contactId: String,
        transcript: String,
        startedAt: String,
        durationSeconds: Int,
        clientRef: String,
        recordedByUserId: String,
    ): MeetingDto =
        send(HttpMethod.Post, Paths.meetings(contactId), clientRef) {
            // Also replay-safe: the non-null clientRef is sent in the header and again inside
            // CreateMeetingRequest, alongside the transcript.
            setBody(CreateMeetingRequest(transcript, startedAt, durationSeconds, clientRef, recordedByUserId))
        }.decoded()

    suspend fun meetings(contactId: String): List<MeetingDto> = send(HttpMethod.Get, Paths.meetings(contactId)).decoded()

    /**
     * No client reference, so a failed retry request is not itself replayed.
     */
    suspend fun retryMeeting(meetingId: String): MeetingDto = send(HttpMethod.Post, Paths.meetingRetry(meetingId)).decoded()

    // ---- Chats ----

    suspend fun chatThreads(folder: String?, favorites: Boolean): List<ThreadDto> =
        send(HttpMethod.Get, Paths.CHAT_THREADS, query = { add("folder", folder); if (favorites) add("favorites", true) }).decoded()

    /**
     * Opens a thread with another organisation through a plain POST, which is not replayed on
     * failure.
     */
    suspend fun openChatThread(counterpartOrgId: String): ThreadDto =
        send(HttpMethod.Post, Paths.CHAT_THREADS) { setBody(jsonOf("counterpartOrgId" to counterpartOrgId)) }.decoded()

    suspend fun supportThread(): ThreadDto = send(HttpMethod.Post, Paths.CHAT_SUPPORT).decoded()

    /**
     * Pages by cursor: before is left out when null, and limit is always sent.
     */
    suspend fun chatMessages(threadId: String, before: String?, limit: Int): List<ChatMessageDto> =
        send(HttpMethod.Get, Paths.chatMessages(threadId), query = { add("before", before); add("limit", limit) }).decoded()

    /**
     * With a non-null clientRef, the message POST becomes replay-safe, and the reference also
     * travels in the body.
     */
    suspend fun sendChatMessage(threadId: String, body: String, clientRef: String?): ChatMessageDto =
        send(HttpMethod.Post, Paths.chatMessages(threadId), clientRef) { setBody(SendChatMessageRequest(body, clientRef)) }.decoded()

    /**
     * body and clientRef become form fields only when non-null. clientRef is also passed to upload
     * as the header, which makes the multipart POST replay-safe.
     */
    suspend fun attachChatFile(
        threadId: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        body: String?,
        clientRef: String?,
        onProgress: (Float) -> Unit,
    ): ChatMessageDto =
        upload(
            Paths.chatFiles(threadId), bytes, filename, mime, mapOf("body" to body, "clientRef" to clientRef),
            clientRef = clientRef, progress = ChatFileProgressListener(onProgress),
        ).decoded()

    /**
     * lastMessageId may be null and is passed inside ReadChatRequest as it is.
     */
    suspend fun markChatThreadRead(threadId: String, lastMessageId: String?): ReadChatResult =
        send(HttpMethod.Post, Paths.chatRead(threadId)) { setBody(ReadChatRequest(lastMessageId)) }.decoded()

    suspend fun chatThread(threadId: String): ThreadDto = send(HttpMethod.Get, Paths.chatThread(threadId)).decoded()

    /**
     * Values are passed to UpdateThreadRequest unchanged, nulls included.
     */
    suspend fun updateChatThread(threadId: String, folder: String?, isFavorite: Boolean?, isMuted: Boolean?): ThreadDto =
        send(HttpMethod.Patch, Paths.chatThread(threadId)) { setBody(UpdateThreadRequest(folder, isFavorite, isMuted)) }.decoded()

    suspend fun assignChatThread(threadId: String, userId: String): ThreadDto =
        send(HttpMethod.Post, Paths.chatAssign(threadId)) { setBody(AssignThreadRequest(userId)) }.decoded()

    suspend fun chatUnreadCount(): UnreadCountDto = send(HttpMethod.Get, Paths.CHAT_UNREAD).decoded()

    // ---- Notifications ----

    suspend fun notifications(limit: Int): PageDto<NotificationDto> =
        send(HttpMethod.Get, Paths.NOTIFICATIONS, query = { add("limit", limit) }).decoded()

    suspend fun notificationsUnreadCount(): UnreadCountDto = send(HttpMethod.Get, Paths.NOTIFICATIONS_UNREAD).decoded()

    suspend fun markNotificationRead(id: String) {
        send(HttpMethod.Post, Paths.notificationRead(id))
    }

    suspend fun markAllNotificationsRead() {
        send(HttpMethod.Post, Paths.NOTIFICATIONS_READ_ALL)
    }

    // ---- Organization, team, access ----

    suspend fun myOrganization(): OrganizationDto = send(HttpMethod.Get, Paths.ORGANIZATION).decoded()

    /** Partial update: a null field stays as it is. */
    suspend fun updateOrganization(
        name: String? = null,
        city: String? = null,
        phone: String? = null,
        website: String? = null,
        description: String? = null,
        categoryIds: List<String>? = null,
    ): OrganizationDto =
        send(HttpMethod.Patch, Paths.ORGANIZATION) {
            // Built by hand because categoryIds is a list, which jsonOf cannot hold.
            setBody(buildJsonObject {
                // The string fields go through jsonOf, which drops nulls, and are then copied into
                // this builder.
                jsonOf("name" to name, "city" to city, "phone" to phone, "website" to website, "description" to description)
                    .forEach { (key, value) -> put(key, value) }
                // Null leaves categoryIds out; an empty list is sent as an empty array. Example:
                // updateOrganization(city = "X", categoryIds = emptyList()) sends
                // {"city":"X","categoryIds":[]}.
                if (categoryIds != null) putJsonArray("categoryIds") { categoryIds.forEach { add(it) } }
            })
        }.decoded()

    /**
     * Same multipart path as the avatar upload; the updated organisation is decoded.
     */
    suspend fun uploadOrganizationLogo(bytes: ByteArray, fileName: String, mimeType: String): OrganizationDto =
        upload(Paths.ORGANIZATION_LOGO, bytes, fileName, mimeType).decoded()

    suspend fun uploadOrganizationBanner(bytes: ByteArray, fileName: String, mimeType: String): OrganizationDto =
        upload(Paths.ORGANIZATION_BANNER, bytes, fileName, mimeType).decoded()

    suspend fun deleteOrganizationLogo(): OrganizationDto = send(HttpMethod.Delete, Paths.ORGANIZATION_LOGO).decoded()

    suspend fun deleteOrganizationBanner(): OrganizationDto = send(HttpMethod.Delete, Paths.ORGANIZATION_BANNER).decoded()

    /**
     * page and limit are both always sent.
     */
    suspend fun members(page: Int, limit: Int): PageDto<MemberDto> =
        send(HttpMethod.Get, Paths.MEMBERS, query = { add("page", page); add("limit", limit) }).decoded()

    suspend fun createMember(email: String, password: String): MemberDto =
        send(HttpMethod.Post, Paths.MEMBERS) { setBody(CreateMemberRequest(email, password)) }.decoded()

    /**
     * One-field JSON via jsonOf; orgRole is non-null, so it is always present.
     */
    suspend fun updateMemberRole(userId: String, orgRole: String): MemberDto =
        send(HttpMethod.Patch, Paths.memberRole(userId)) { setBody(jsonOf("orgRole" to orgRole)) }.decoded()

    suspend fun updateMemberStatus(userId: String, status: String): MemberDto =
        send(HttpMethod.Patch, Paths.memberStatus(userId)) { setBody(jsonOf("status" to status)) }.decoded()

    suspend fun removeMember(userId: String) {
        send(HttpMethod.Delete, Paths.member(userId))
    }

    /**
     * email may be null and is passed inside CreateInvitationRequest.
     */
    suspend fun createInvitation(email: String?): InvitationResponse =
        send(HttpMethod.Post, Paths.INVITATIONS) { setBody(CreateInvitationRequest(email)) }.decoded()

    suspend fun participations(): List<ParticipationDto> = send(HttpMethod.Get, Paths.PARTICIPATIONS).decoded()

    suspend fun requestAccess(exhibitionId: String): ParticipationDto =
        send(HttpMethod.Post, Paths.PARTICIPATIONS) { setBody(jsonOf("exhibitionId" to exhibitionId)) }.decoded()

    /**
     * A PUT carrying the list of user ids; the response is decoded as a list of managers.
     */
    suspend fun setManagers(participationId: String, userIds: List<String>): List<ManagerDto> =
        send(HttpMethod.Put, Paths.managers(participationId)) { setBody(SetManagersRequest(userIds)) }.decoded()

    // ---- Stands ----

    suspend fun stand(participationId: String): StandDto = send(HttpMethod.Get, Paths.stand(participationId)).decoded()

    suspend fun updateStand(participationId: String, description: String): StandDto =
        send(HttpMethod.Patch, Paths.stand(participationId)) { setBody(UpdateStandRequest(description)) }.decoded()

    /**
     * A PUT to the material's stand path with the flag in the body; the whole stand comes back.
     */
    suspend fun setMaterialOnStand(participationId: String, materialId: String, onStand: Boolean): StandDto =
        send(HttpMethod.Put, Paths.standMaterial(participationId, materialId)) { setBody(SetOnStandRequest(onStand)) }.decoded()

    /**
     * Null title or visibility are dropped from the form, as in uploadMaterial, but no progress
     * listener is attached.
     */
    suspend fun uploadStandMaterial(
        participationId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        title: String?,
        visibility: String?,
    ): StandDto =
        upload(
            Paths.standMaterials(participationId), bytes, fileName, mimeType,
            mapOf("title" to title, "visibility" to visibility),
        ).decoded()

    suspend fun addStandLink(participationId: String, title: String, url: String, visibility: String?): StandDto =
        send(HttpMethod.Post, Paths.standLinks(participationId)) { setBody(CreateLinkMaterialRequest(title, url, visibility)) }.decoded()

    suspend fun deleteStandMaterial(participationId: String, materialId: String): StandDto =
        send(HttpMethod.Delete, Paths.standMaterial(participationId, materialId)).decoded()

    // ---- Files and speech models ----

    /** The preview ticket of a protected file of this backend; null for any other URL (used as it is). */
    suspend fun filePreview(source: String): FilePreviewDto? {
        // The check runs before any request, so a URL that is not a protected file of baseUrl
        // costs no network call.
        if (!FileResourceIdentity.isProtected(source, baseUrl)) return null
        // The source URL goes out as a query parameter, which Ktor encodes.
        return send(HttpMethod.Get, Paths.FILE_PREVIEW, query = { add("source", source) }).decoded()
    }

    suspend fun sttManifest(): SttManifestDto = send(HttpMethod.Get, Paths.STT_MANIFEST).decoded()

    /** A manifest file URL made absolute against [baseUrl]. */
    fun sttFileUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url else "${baseUrl.trimEnd('/')}/${url.trimStart('/')}"

    // ---- Plumbing ----

    private fun endpoint(path: String) = "${baseUrl.trimEnd('/')}/api/v1/$path"

    /**
     * authProvider returns the installed bearer provider, or null when none is installed; the
     * client above configures one.
     */
    private fun bearer(): BearerAuthProvider? = client.authProvider<BearerAuthProvider>()

    /** Stores the token pair of a login or registration and returns its user. */
    private suspend inline fun <reified B : Any> signIn(path: String, body: B): UserDto {
        // public keeps any old token off this request and stops a 401 for wrong credentials from
        // starting a refresh.
        val tokens: TokenResponse = send(HttpMethod.Post, path, public = true) { setBody(body) }.decoded()
        // Saves the pair together with the user's id, which also updates the userId flow of
        // tokenStorage.
        tokenStorage.save(tokens.accessToken, tokens.refreshToken, tokens.user.id)
        // The Auth plugin keeps the tokens it loaded last; drop them so the next call loads these.
        bearer()?.clearToken()
        return tokens.user
    }

    /**
     * One call. [clientRef] goes out as [CLIENT_REF_HEADER], which makes a non-GET call safe to
     * replay; a [public] call carries no token and never triggers a refresh.
     */
    private suspend inline fun send(
        method: HttpMethod,
        path: String,
        clientRef: String? = null,
        public: Boolean = false,
        crossinline query: ParametersBuilder.() -> Unit = {},
        crossinline block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse =
        client.request(endpoint(path)) {
            // Steps run in order: method, query, optional header, circuit breaker, and the
            // caller's block last, so a block can add headers or set the body after these.
            this.method = method
            // Runs the query builder on the URL's parameters; through the add helper, null values
            // never appear.
            url.parameters.query()
            if (clientRef != null) header(CLIENT_REF_HEADER, clientRef)
            // AuthCircuitBreaker makes the Auth plugin skip this request, so no Authorization
            // header is added and a 401 starts no refresh.
            if (public) attributes.put(AuthCircuitBreaker, Unit)
            block()
        }

    private suspend inline fun upload(
        path: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        fields: Map<String, String?> = emptyMap(),
        clientRef: String? = null,
        progress: ProgressListener? = null,
    ): HttpResponse =
        send(HttpMethod.Post, path, clientRef) {
            // All parts go into one multipart/form-data body: the fields first, then the file part
            // named "file".
            setBody(MultiPartFormDataContent(formData {
                // Null fields are skipped rather than sent empty.
                fields.forEach { (name, value) -> if (value != null) append(name, value) }
                append("file", bytes, Headers.build {
                    append(HttpHeaders.ContentType, mimeType)
                    // escapeIfNeeded quotes a name that contains separators, so "my file.pdf" is
                    // sent wrapped in quotes, while "a.pdf" stays bare.
                    append(HttpHeaders.ContentDisposition, "filename=${fileName.escapeIfNeeded()}")
                })
            }))
            // Registers the listener for upload progress of this request's body only.
            if (progress != null) onUpload(progress)
        }

    /** The body as [T]; a body that does not decode is logged (URL redacted) and rethrown. */
    private suspend inline fun <reified T> HttpResponse.decoded(): T =
        try {
            // Decodes into the reified T with the client's JSON settings.
            body()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logs and then rethrows, so callers still see the original exception.
            logger.e(TAG, e, DecodeFailureMessage(this))
            throw e
        }

    private fun ParametersBuilder.add(name: String, value: Any?) {
        // Example: add("limit", 20) appends limit=20, add("mine", true) appends mine=true, and
        // add("search", null) appends nothing.
        if (value != null) append(name, value.toString())
    }

    /** A JSON object of the non-null string fields. */
    private fun jsonOf(vararg fields: Pair<String, String?>): JsonObject = buildJsonObject {
        // Example: jsonOf("title" to "A", "visibility" to null) yields {"title":"A"}; this is how
        // updateMaterial leaves out an unset field.
        fields.forEach { (key, value) -> if (value != null) put(key, value) }
    }

    private companion object {
        const val TAG = "GarderelApi"
        /**
         * Counts replays after the first attempt, so a retry-safe call is sent at most four times.
         */
        const val MAX_RETRIES = 3
        /**
         * Base of the exponential wait between replays, in milliseconds.
         */
        const val RETRY_BASE_DELAY_MS = 250L
        /**
         * Cap on the exponential part of that wait, in milliseconds.
         */
        const val RETRY_MAX_DELAY_MS = 4_000L
    }
}
