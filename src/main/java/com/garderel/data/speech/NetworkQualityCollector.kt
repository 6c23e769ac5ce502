package com.garderel.data.speech

import com.garderel.data.NetworkQuality

import kotlinx.coroutines.flow.FlowCollector

internal class NetworkQualityCollector(
    private val pipeline: MeetingPipeline,
) : FlowCollector<NetworkQuality> {
    /**
     * Called on every emitted quality, so each non-OFFLINE value, repeats included, requests
     * another drain.
     */
    override suspend fun emit(quality: NetworkQuality) {
        // Any quality other than OFFLINE can fetch, so drain.
        if (quality != NetworkQuality.OFFLINE) pipeline.requestDrain()
    }
}
