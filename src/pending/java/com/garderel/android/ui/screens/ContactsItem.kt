package com.garderel.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.garderel.shared.contacts.Contact

/**
 * Draws one contact card per list index, with a remembered open handler for each item.
 */
class ContactsItem(
    private val items: List<*>,
    private val onOpenContact: (String) -> Unit,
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
            // Throws if the element at this index is not a Contact.
            val contact = items[index] as Contact
            composer.startReplaceGroup(-1444121901)
            sourceInformation(composer, "CN(contact)*347@16241L29,347@16196L75:HomeScreen.kt#xfzrez")
            sourceInformationMarkerStart(composer, 1615984802, "CC(remember):HomeScreen.kt#9igjgp")
            // changedInstance compares by identity, so a new but equal Contact rebuilds the
            // handler.
            val openChanged = composer.changed(onOpenContact) or composer.changedInstance(contact)
            var onOpen = composer.rememberedValue()
            if (openChanged || onOpen === Composer.Empty) {
                onOpen = ContactListOpenAction(
                    onOpenContact,
                    contact
                )
                composer.updateRememberedValue(onOpen)
            }
            sourceInformationMarkerEnd(composer)
            @Suppress("UNCHECKED_CAST")
            HomeContactCard(
                contact = contact,
                onOpen = onOpen as () -> Unit,
                `$composer` = composer,
                `$changed` = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
            return
        }
        // Nothing relevant changed, so the previous output for this item is kept.
        composer.skipToGroupEnd()
    }
}
