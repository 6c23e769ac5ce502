package com.garderel.shared.exhibitions

/** Filter of the exhibitions list. */
enum class ExhibitionsFilter {
    /**
     * Declaration order sets each constant's ordinal and entries order.
     */
    All, Current, Upcoming, Mine
}
