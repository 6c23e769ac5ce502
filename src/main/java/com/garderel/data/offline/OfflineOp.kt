package com.garderel.data.offline

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An operation queued offline against one contact, serialized polymorphically
 * by its [SerialName]. [contactId] identifies the contact the op targets.
 */
@Serializable
sealed interface OfflineOp {
    /**
     * Declared on the interface so any op's target can be read without matching on its subtype.
     */
    val contactId: String

    /** First create of a contact. */
    @Serializable
    @SerialName("contact.create")
    data class CreateContact(
        override val contactId: String,
        val token: String,
        val exhibitionId: String?,
        val scannedAtSeconds: Long,
    ) : OfflineOp

    /**
     * Confirm carries nothing but its target. Its serial name is written into each stored op, so
     * renaming "contact.confirm" leaves ops queued before the change unable to decode.
     */
    @Serializable
    @SerialName("contact.confirm")
    data class Confirm(override val contactId: String) : OfflineOp

    /**
     * Decline, like Confirm, has no payload beyond the contact it targets.
     */
    @Serializable
    @SerialName("contact.decline")
    data class Decline(override val contactId: String) : OfflineOp

    /** Note and/or lead status. */
    @Serializable
    @SerialName("contact.note")
    data class Note(
        override val contactId: String,
        val note: String?,
        val leadStatus: String?,
    ) : OfflineOp

    /** Attach chosen catalogs. */
    @Serializable
    @SerialName("contact.attachCatalog")
    data class AttachCatalog(
        override val contactId: String,
        val materialIds: List<String>,
    ) : OfflineOp

    /** One queued attachment. */
    @Serializable
    @SerialName("contact.attachUpload")
    data class UploadAttachment(
        override val contactId: String,
        val path: String,
        val fileName: String,
        val mimeType: String,
    ) : OfflineOp
}
