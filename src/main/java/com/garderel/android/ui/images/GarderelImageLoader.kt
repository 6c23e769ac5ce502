package com.garderel.android.ui.images

import android.content.Context
import coil.ImageLoader
import coil.intercept.Interceptor
import com.garderel.data.TokenStorage
import com.garderel.shared.files.ImageCacheIdentity
import okhttp3.OkHttpClient
import org.koin.mp.KoinPlatform

/**
 * Coil's loader for the app: the API's own protected images are fetched with the session's bearer
 * token and cached under [ImageCacheIdentity.key], so one session never reads another's entries.
 */
fun garderelImageLoader(context: Context): ImageLoader = ImageLoader.Builder(context)
    .okHttpClient {
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val token = KoinPlatform.getKoin().get<TokenStorage>().tokens()?.access
            chain.proceed(
                if (token == null || !ImageCacheIdentity.isProtected(request.url.toString())) request
                else request.newBuilder().header("Authorization", "Bearer $token").build(),
            )
        }.build()
    }
    .components {
        add(Interceptor { chain ->
            val source = chain.request.data as? String
            val key = source?.let(ImageCacheIdentity::key)
            chain.proceed(if (key == null) chain.request else chain.request.newBuilder().memoryCacheKey(key).diskCacheKey(key).build())
        })
    }
    .build()
