package com.garderel.data

import com.garderel.data.dto.StandDto

/**
 * Thin facade over the stand endpoints of [GarderelApi].
 */
class StandsRepository(
    private val api: GarderelApi,
) {
    /** Absolute server root, used to resolve a material's relative download endpoint. */
    val baseUrl: String get() = api.baseUrl

    /** Loads the participation's stand. */
    suspend fun stand(participationId: String): StandDto = api.stand(participationId)

    /** Rewrites the stand description; returns the updated stand. */
    suspend fun updateDescription(participationId: String, description: String): StandDto =
        api.updateStand(participationId, description)

    /** Puts a material on or off the stand; returns the updated stand. */
    suspend fun setOnStand(participationId: String, materialId: String, onStand: Boolean): StandDto =
        api.setMaterialOnStand(participationId, materialId, onStand)

    /** Uploads a file; returns the updated stand carrying the new row. */
    suspend fun uploadMaterial(
        participationId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        title: String? = null,
        visibility: String? = null,
    ): StandDto = api.uploadStandMaterial(participationId, bytes, fileName, mimeType, title, visibility)

    /** Adds a link material; returns the updated stand carrying the new row. */
    suspend fun addLink(participationId: String, title: String, url: String, visibility: String? = null): StandDto =
        api.addStandLink(participationId, title, url, visibility)

    /** Deletes a material; returns the updated stand without it. */
    suspend fun deleteMaterial(participationId: String, materialId: String): StandDto =
        api.deleteStandMaterial(participationId, materialId)

    /**
     * Renames a material, then re-fetches the stand to return the same shape every other
     * mutation does.
     */
    suspend fun renameMaterial(participationId: String, materialId: String, title: String): StandDto {
        // Any result of the update is dropped. If it throws, the re-fetch never runs and the
        // caller sees that failure.
        api.updateMaterial(materialId, title = title, visibility = null)
        // Runs only after the update returns, so the stand it loads carries the new title. If this
        // call throws, the rename has already been applied.
        return api.stand(participationId)
    }

    /** Sets a material's visibility; re-fetches the stand like [renameMaterial]. */
    suspend fun setVisibility(participationId: String, materialId: String, visibility: String): StandDto {
        // Any result of the update is dropped. If it throws, the re-fetch never runs.
        api.updateMaterial(materialId, title = null, visibility = visibility)
        // Runs only after the update returns, so the loaded stand shows the new visibility. If
        // this call fails, the change has already been applied.
        return api.stand(participationId)
    }
}
