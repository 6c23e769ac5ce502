/*
 * Builds image cache keys, and gives protected sources the current notification session as a
 * prefix so their keys differ per session.
 */
package com.garderel.shared.files

import com.garderel.data.GarderelApi
import com.garderel.data.files.FileResourceIdentity
import com.garderel.shared.notifications.NativeNotifications
import org.koin.mp.KoinPlatform

/** Session-bound deterministic cache identity for protected images. */
object ImageCacheIdentity {
    fun isProtected(source: String): Boolean = FileResourceIdentity.isProtected(source, KoinPlatform.getKoin().get<GarderelApi>().baseUrl)
    /**
     * An unprotected source is its own key; for a protected one, session 7 and canonical key c
     * give "7|c".
     */
    fun key(source: String): String = FileResourceIdentity.imageKey(source, KoinPlatform.getKoin().get<GarderelApi>().baseUrl).let { canonical -> if (isProtected(source)) "${NativeNotifications.currentSession()}|$canonical" else source }
}
