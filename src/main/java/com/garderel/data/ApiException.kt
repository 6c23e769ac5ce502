package com.garderel.data

/** Thrown when the backend rejects a call; [code] is the machine error code. */
class ApiException(val code: String, val status: Int? = null) : Exception(code) {
    /** True when the backend answered with 401 or 403. */
    val isAuthRejection: Boolean get() = status == 401 || status == 403
}
