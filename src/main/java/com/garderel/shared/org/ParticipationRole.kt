/*
 * Maps participation role wire strings to enum values; null or unknown strings become VISITOR.
 */
package com.garderel.shared.org

/** Role in an exhibition participation. */
enum class ParticipationRole(val wire: String) {
    EXHIBITOR("exhibitor"),
    VISITOR("visitor");

    companion object {
        fun fromWire(value: String?): ParticipationRole = entries.firstOrNull { it.wire == value } ?: VISITOR
    }
}
