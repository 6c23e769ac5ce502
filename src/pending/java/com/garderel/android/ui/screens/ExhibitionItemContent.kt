package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.garderel.shared.exhibitions.ExhibitionItem
import com.garderel.shared.home.HomeLabels

/**
 * Draws one compact exhibition card per list index. Every item gets the same "current" badge
 * label.
 */
class ExhibitionItemContent(
    private val items: List<*>,
    private val labels: HomeLabels,
    private val onOpenExhibitionDetail: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma"
        )
        // Dirty flags: skip the item when neither scope nor index changed.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        // Bits 0x30 describe the index: 32 means changed and 16 means unchanged.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipped only when the masked flags equal 146 (128 + 16 + 2): scope and index unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
            // Throws if the element at this index is not an ExhibitionItem.
            val item = items[index] as ExhibitionItem
            composer.startReplaceGroup(-456076858)
            sourceInformation(composer, "CN(item)*398@18518L35,395@18341L239:HomeScreen.kt#xfzrez")
            val statusLabel = labels.exhibitionsBadgeCurrent
            sourceInformationMarkerStart(composer, 1924955953, "CC(remember):HomeScreen.kt#9igjgp")
            // The handler is rebuilt when the callback changes or a different item instance
            // arrives, even an equal one.
            val openChanged = composer.changed(onOpenExhibitionDetail) or composer.changedInstance(item)
            var onOpen = composer.rememberedValue()
            if (openChanged || onOpen === Composer.Empty) {
                onOpen = ExhibitionOpenAction(
                    onOpenExhibitionDetail,
                    item
                )
                composer.updateRememberedValue(onOpen)
            }
            sourceInformationMarkerEnd(composer)
            // $default 4 leaves the card's third parameter at its default value.
            @Suppress("UNCHECKED_CAST")
            ExhibitionCardCompact(
                item = item,
                statusLabel = statusLabel,
                onOpen = onOpen as () -> Unit,
                `$composer` = composer,
                `$changed` = 0,
                `$default` = 4
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
            return
        }
        composer.skipToGroupEnd()
    }
}
