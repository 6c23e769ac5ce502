package com.garderel.shared.org

/**
 * Company's access to an exhibition. Unknown wire values map to `NONE`.
 */
enum class AccessStatus(val wire: String) {
    NONE("none"),
    REQUESTED("requested"),
    GRANTED("granted");

    companion object {
        /**
         * A null value also yields NONE, since no entry's wire is null.
         */
        fun fromWire(value: String?): AccessStatus =
            entries.firstOrNull { it.wire == value } ?: NONE
    }
}
