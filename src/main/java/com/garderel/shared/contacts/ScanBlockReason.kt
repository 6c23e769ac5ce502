package com.garderel.shared.contacts

/** Причина недоступности карточки компании после сканирования. */
enum class ScanBlockReason {
    NO_ACCESS, NO_EXHIBITION;

    companion object {
        /**
         * Any value other than "no_exhibition", including null, maps to NO_ACCESS.
         */
        fun from(raw: String?): ScanBlockReason =
            if (raw == "no_exhibition") NO_EXHIBITION else NO_ACCESS
    }
}
