/*
 * Maps organisation role wire strings to enum values; null or unknown strings become MEMBER.
 */
package com.garderel.shared.org

/** Role within the organisation. */
enum class OrgRole(val wire: String) {
    OWNER("owner"),
    ADMIN("admin"),
    MEMBER("member");

    companion object {
        fun fromWire(value: String?): OrgRole = entries.firstOrNull { it.wire == value } ?: MEMBER
    }
}
