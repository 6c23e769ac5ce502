/*
 * Reports send progress as bytesSent divided by contentLength, so 250 of 1000 bytes gives 0.25,
 * and skips reports whose total is unknown or zero.
 */
package com.garderel.data

import io.ktor.client.content.ProgressListener

internal class ChatFileProgressListener(private val callback: (Float) -> Unit) : ProgressListener {

    override suspend fun onProgress(bytesSent: Long, contentLength: Long?) {
        if (contentLength != null && contentLength > 0) {
            callback(bytesSent.toFloat() / contentLength)
        }
    }
}
