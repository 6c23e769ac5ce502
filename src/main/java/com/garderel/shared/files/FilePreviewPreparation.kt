/*
 * Result of prepare, which always sets either ticket or problem.
 */
package com.garderel.shared.files

data class FilePreviewPreparation(val ticket: FilePreviewTicket? = null, val problem: FilePreviewProblem? = null)
