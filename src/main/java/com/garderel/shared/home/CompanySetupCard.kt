/*
 * Bundles a setup card's texts, numeric progress, ordered steps, and labels for the action and
 * hide controls.
 */
package com.garderel.shared.home

data class CompanySetupCard(
    val title: String,
    val subtitle: String,
    val progressLabel: String,
    val progress: Float,
    val steps: List<CompanySetupStep>,
    val actionLabel: String,
    val hideLabel: String,
)
