/*
 * Carries one company entry: required id and name, nullable inn, city and logo URL.
 */
package com.garderel.shared.home

data class CompanyResult(
    val id: String,
    val name: String,
    val inn: String?,
    val city: String?,
    val logoUrl: String?,
)
