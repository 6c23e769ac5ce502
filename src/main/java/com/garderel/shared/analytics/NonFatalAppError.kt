package com.garderel.shared.analytics

/**
 * A non-fatal, expected error reported to Crashlytics.
 */
internal class NonFatalAppError(message: String) : Exception(message)
