/*
 * Lists the five placements a ContactMaterialGroup slot can take.
 */
package com.garderel.shared.contacts

enum class ContactMaterialPlace { SHARED, MEETING, STAND, CATALOG, HIDDEN }
