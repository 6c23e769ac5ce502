/*
 * Parses visibility wire values by exact match: "contacts" gives CONTACTS, while null or "Public"
 * falls back to PUBLIC.
 */
package com.garderel.shared.materials

/**
 * Видимость материала компании.
 */
enum class MaterialVisibility(val wire: String) {
    PUBLIC("public"),
    CONTACTS("contacts");

    companion object {
        fun fromWire(value: String?): MaterialVisibility = entries.firstOrNull { it.wire == value } ?: PUBLIC
    }
}
