/*
 * AccessDenied covers 401/403 responses and stale account or session; otherwise Unavailable.
 */
package com.garderel.shared.files

enum class FilePreviewProblem { AccessDenied, Unavailable }
