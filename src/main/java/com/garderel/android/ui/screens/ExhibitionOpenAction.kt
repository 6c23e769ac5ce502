/*
 * Binds one exhibition item to the detail callback, as a no-argument handler that passes on the
 * item's id.
 */
package com.garderel.android.ui.screens

import com.garderel.shared.exhibitions.ExhibitionItem

internal class ExhibitionOpenAction(
    private val onOpenExhibitionDetail: (String) -> Unit,
    private val item: ExhibitionItem,
) : () -> Unit {
    override fun invoke() {
        onOpenExhibitionDetail(item.id)
    }
}
