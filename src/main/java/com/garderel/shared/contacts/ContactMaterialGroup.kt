/*
 * Groups a titled, optionally subtitled list of material rows under one placement slot.
 */
package com.garderel.shared.contacts

data class ContactMaterialGroup(
    val slot: ContactMaterialPlace,
    val title: String,
    val subtitle: String?,
    val rows: List<ContactMaterialRow>,
)
