/*
 * Maps wire strings to places by exact, case-sensitive match, so null or unmatched input yields
 * CATALOG.
 */
package com.garderel.shared.materials

enum class MaterialPlace(val wire: String) {
    CATALOG("catalog"),
    STAND("stand"),
    CONTACT("contact"),
    MEETING("meeting");

    companion object {
        fun from(value: String?): MaterialPlace = entries.firstOrNull { it.wire == value } ?: CATALOG
    }
}
