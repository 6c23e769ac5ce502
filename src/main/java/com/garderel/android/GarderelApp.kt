/*
 * Sets up process-wide startup: Coil gets its image loader from this class, and Koin starts once
 * per process with the speech module built from the application context.
 */
package com.garderel.android

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.garderel.android.speech.speechModule
import com.garderel.android.ui.images.garderelImageLoader
import com.garderel.shared.di.initKoinAndroid

/** Application: Koin с Android speech-модулем и ImageLoader для Coil. */
class GarderelApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader = garderelImageLoader(this)

    override fun onCreate() {
        super.onCreate()
        // Koin starts here, before any activity is created, so the activity's code finds its
        // dependencies already registered.
        initKoinAndroid(
            context = applicationContext,
            appModule = speechModule(applicationContext),
        )
    }
}
