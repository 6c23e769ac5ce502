package com.garderel.android.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.garderel.android.ui.theme.spacingM
import com.garderel.shared.contacts.Contact
import com.garderel.shared.home.HomeLabels
import com.garderel.shared.home.HomeUiState

/**
 * Draws one pending-contact card per list index, with open, confirm and decline handlers
 * remembered per item.
 */
class PendingContactsItem(
    private val items: List<*>,
    private val labels: HomeLabels,
    private val state: HomeUiState,
    private val onOpenContact: (String) -> Unit,
    private val onConfirmContact: (String) -> Unit,
    private val onDeclineContact: (String) -> Unit,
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
        // Bits 0x30 describe the index: 32 means changed and 16 means unchanged, so it is checked
        // only when the caller left them unset.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146 (128 + 16 + 2): scope and index
        // unchanged and bit 1 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
            // Throws if items holds anything other than Contact at this index.
            val contact = items[index] as Contact
            // Every path through here must reach endReplaceGroup, or the slot table is left
            // unbalanced.
            composer.startReplaceGroup(-24082610)
            sourceInformation(composer, "CN(contact)*257@11953L29,258@12016L32,259@12082L32,252@11717L488:HomeScreen.kt#xfzrez")
            val offline = state.offline
            // Only the card whose id equals busyContactId is marked busy.
            val isBusy = state.busyContactId == contact.id
            sourceInformationMarkerStart(composer, -554959094, "CC(remember):HomeScreen.kt#9igjgp")
            // changedInstance compares by identity, so a new but equal Contact still rebuilds the
            // handler. Reusing it otherwise lets the card skip.
            val openChanged = composer.changed(onOpenContact) or composer.changedInstance(contact)
            var onOpen = composer.rememberedValue()
            // Composer.Empty means no value is stored yet, as on first composition.
            if (openChanged || onOpen === Composer.Empty) {
                onOpen = ContactOpenAction(
                    onOpenContact,
                    contact
                )
                composer.updateRememberedValue(onOpen)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -554957075, "CC(remember):HomeScreen.kt#9igjgp")
            // Remembered values are read in slot order, so these three blocks must keep their
            // sequence.
            val confirmChanged = composer.changed(onConfirmContact) or composer.changedInstance(contact)
            var onConfirm = composer.rememberedValue()
            if (confirmChanged || onConfirm === Composer.Empty) {
                onConfirm = ContactConfirmAction(
                    onConfirmContact,
                    contact
                )
                composer.updateRememberedValue(onConfirm)
            }
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -554954963, "CC(remember):HomeScreen.kt#9igjgp")
            val declineChanged = composer.changed(onDeclineContact) or composer.changedInstance(contact)
            var onDecline = composer.rememberedValue()
            if (declineChanged || onDecline === Composer.Empty) {
                onDecline = ContactDeclineAction(
                    onDeclineContact,
                    contact
                )
                composer.updateRememberedValue(onDecline)
            }
            sourceInformationMarkerEnd(composer)
            // $changed 0 leaves the card to compare every argument itself.
            @Suppress("UNCHECKED_CAST")
            HomePendingContactCard(
                contact = contact,
                labels = labels,
                offline = offline,
                isBusy = isBusy,
                onOpen = onOpen as () -> Unit,
                onConfirm = onConfirm as () -> Unit,
                onDecline = onDecline as () -> Unit,
                modifier = Modifier.padding(horizontal = spacingM),
                `$composer` = composer,
                `$changed` = 0,
                `$default` = 0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
            return
        }
        // Nothing relevant changed, so the previous output for this item is kept.
        composer.skipToGroupEnd()
    }
}
