/*
 * Immutable value pairing an id and name with a total count.
 */
package com.garderel.shared.materials

data class MaterialFacet(val id: String, val name: String, val total: Int)
