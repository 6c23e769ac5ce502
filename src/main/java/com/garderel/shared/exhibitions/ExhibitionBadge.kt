/*
 * Two badge states an exhibition can show: access granted or requested.
 */
package com.garderel.shared.exhibitions

enum class ExhibitionBadge {
    AccessGranted,

    Requested,
}
