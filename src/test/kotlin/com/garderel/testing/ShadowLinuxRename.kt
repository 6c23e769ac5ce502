package com.garderel.testing

import android.system.ErrnoException
import android.system.OsConstants
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Robolectric's libcore `Linux` with `rename(2)`, which the host otherwise passes over silently (a native method
 * without a shadow does nothing): `android.system.Os.rename` moves the file atomically, replacing the target, as on a
 * device. Given to every test by `src/test/resources/robolectric.properties`.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    fun rename(oldPath: String, newPath: String) {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            throw ErrnoException("rename", OsConstants.EIO)
        }
    }
}
