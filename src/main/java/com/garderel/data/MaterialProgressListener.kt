/*
 * Passes upload progress to the callback as a fraction: 500 of 2000 bytes gives 0.25. Reports with
 * a null or zero total length are dropped.
 */
package com.garderel.data

import io.ktor.client.content.ProgressListener

internal class MaterialProgressListener(private val callback: (Float) -> Unit) : ProgressListener {

    override suspend fun onProgress(bytesSent: Long, contentLength: Long?) {
        if (contentLength != null && contentLength > 0) {
            callback(bytesSent.toFloat() / contentLength)
        }
    }
}
