package com.garderel.data.speech

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class UserIdCollector(
    private val pipeline: MeetingPipeline,
) : FlowCollector<String?> {
    override suspend fun emit(userId: String?) {
        // Owner reconciliation runs under the actions lock and always finishes before any drain
        // request.
        pipeline.actions.withLock { pipeline.reconcileOwner(userId) }
        // Drain only when a signed-in user matches the current session.
        if (userId != null && userId == pipeline.tokens.userId.value) pipeline.requestDrain()
    }
}
