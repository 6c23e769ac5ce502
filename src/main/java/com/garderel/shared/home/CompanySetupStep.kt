/*
 * Pairs one setup step's label with whether it is finished.
 */
package com.garderel.shared.home

data class CompanySetupStep(
    val label: String,
    val done: Boolean,
)
