package com.garderel.shared.access

/** Тексты экрана доступов. */
data class AccessLabels(
    val title: String,
    val subtitle: String,
    val empty: String,
    val statusRequested: String,
    val statusGranted: String,
    val managersTitle: String,
    val addManager: String,
    val noCandidates: String,
    val save: String,
    val cancel: String,
    val retry: String,
    val dismiss: String,
)
