/*
 * Wraps the API client for sign-in, registration and profile calls, and publishes the user
 * returned by each call into a StateFlow for observers. Both login paths publish the login
 * response first, then replace it with a fresh profile fetch when that fetch succeeds. Only
 * currentUser writes the user to the offline cache, and cachedUser reads it back.
 */
package com.garderel.data

import com.garderel.data.dto.EmailCodeChallengeDto
import com.garderel.data.dto.UserDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AuthRepository(private val api: GarderelApi, private val cache: OfflineCache) {
    private val _user = MutableStateFlow<UserDto?>(null)
    val user: StateFlow<UserDto?> = _user.asStateFlow()
    val baseUrl: String get() = api.baseUrl

    suspend fun login(email: String, password: String): UserDto {
        val loginUser = api.login(email, password)
        _user.value = loginUser
        // If the profile fetch fails for any reason, the login response stays as the user instead
        // of the error propagating, so observers may see one or two emissions.
        val resolvedUser = runCatching { api.me() }.getOrDefault(loginUser)
        _user.value = resolvedUser
        return resolvedUser
    }

    suspend fun requestEmailCode(email: String): EmailCodeChallengeDto = api.requestEmailCode(email)

    suspend fun loginWithCode(challengeId: String, code: String): UserDto {
        val loginUser = api.loginWithCode(challengeId, code)
        _user.value = loginUser
        val resolvedUser = runCatching { api.me() }.getOrDefault(loginUser)
        _user.value = resolvedUser
        return resolvedUser
    }

    suspend fun register(email: String, password: String, organizationName: String, inn: String): UserDto {
        val registeredUser = api.register(email, password, organizationName, inn)
        // Unlike the login paths, no follow-up profile fetch is made; the registration response is
        // published as is.
        _user.value = registeredUser
        return registeredUser
    }

    suspend fun currentUser(): UserDto {
        val current = api.me()
        _user.value = current
        // The "user" key must match the one read in cachedUser.
        cache.put("user", UserDto.serializer(), current)
        return current
    }

    /**
     * Returns null and leaves the flow unchanged when nothing is cached.
     */
    fun cachedUser(): UserDto? = cache.get("user", UserDto.serializer())?.also { _user.value = it }

    suspend fun resendConfirmation() = api.resendConfirmation()
    suspend fun requestPasswordReset(email: String) = api.requestPasswordReset(email)
    suspend fun updateProfile(firstName: String, lastName: String, phone: String, position: String): UserDto =
        api.updateProfile(firstName, lastName, phone, position).also { _user.value = it }
    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mimeType: String): UserDto =
        api.uploadAvatar(bytes, fileName, mimeType).also { _user.value = it }
    suspend fun deleteAvatar(): UserDto =
        api.deleteAvatar().also { _user.value = it }

    suspend fun changePassword(currentPassword: String, newPassword: String) =
        api.changePassword(currentPassword, newPassword)

    fun logout() {
        api.logout()
        // Observers see null once the API logout call returns; this method does not remove the
        // cached user entry.
        _user.value = null
    }
}
