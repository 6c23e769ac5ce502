package com.garderel.data

import kotlinx.serialization.Serializable

/** Error body returned by the backend, e.g. `{"code":"user_not_found"}`; only the machine error code is read. */
@Serializable
data class ApiErrorBody(val code: String? = null)
