/*
 * Turns a file link into a preview ticket tied to the current account and notification session, or
 * into a problem. prepare reads the account and session first, asks the API for preview metadata,
 * builds the ticket, then calls isCurrent to confirm neither changed. A 401 or 403 response
 * becomes AccessDenied, any other failure becomes Unavailable, and coroutine cancellation is
 * rethrown.
 */
package com.garderel.shared.files

import com.garderel.data.ApiException
import com.garderel.data.GarderelApi
import com.garderel.data.TokenStorage
import com.garderel.shared.notifications.NativeNotifications
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/** Shared, platform-neutral preview admission. */
object FilePreviewAccess {
    suspend fun prepare(source: String, fileName: String): FilePreviewPreparation {
        val storage = KoinPlatform.getKoin().get<TokenStorage>()
        val api = KoinPlatform.getKoin().get<GarderelApi>()
        val accountId = storage.userId.value
        val sessionId = NativeNotifications.currentSession()
        return try {
            // Only http(s) links reach the API; anything else, such as a relative path, is
            // Unavailable at once.
            if (!source.startsWith("https://") && !source.startsWith("http://")) return FilePreviewPreparation(problem = FilePreviewProblem.Unavailable)
            val preview = api.filePreview(source)
            val identity = "${accountId ?: "anonymous"}|${if (preview != null) source.substringBefore('?') else source}"
            val target = preview?.let { api.baseUrl.trimEnd('/') + it.url } ?: source
            val ticket = FilePreviewTicket(
                accountId = accountId,
                sessionId = sessionId,
                identity = identity,
                url = target,
                fileName = preview?.fileName ?: fileName,
                mime = preview?.mime,
                etag = preview?.etag,
                sizeBytes = preview?.sizeBytes ?: -1L,
            )
            // The request may suspend; reject the ticket if the account or session changed meanwhile.
            if (isCurrent(ticket)) FilePreviewPreparation(ticket = ticket) else FilePreviewPreparation(problem = FilePreviewProblem.AccessDenied)
        } catch (error: CancellationException) {
            // Rethrown so the general catch cannot turn cancellation into Unavailable.
            throw error
        } catch (error: Exception) {
            FilePreviewPreparation(problem = (error as? ApiException)?.let { if (it.status in listOf(401, 403)) FilePreviewProblem.AccessDenied else FilePreviewProblem.Unavailable } ?: FilePreviewProblem.Unavailable)
        }
    }

    /** True while the ticket's account and session are still the active ones. */
    fun isCurrent(ticket: FilePreviewTicket): Boolean = NativeNotifications.currentSession() == ticket.sessionId && KoinPlatform.getKoin().get<TokenStorage>().userId.value == ticket.accountId
}
