package com.vk.push.core.metrics.internal.data.repository

import com.vk.push.core.metrics.internal.data.dto.RemoteMetricsEventDto
import com.vk.push.core.metrics.internal.data.source.RemoteMetricsEventDataSource
import com.vk.push.core.metrics.internal.domain.model.PersistentMetricsEvent

/**
 * Sends stored events in one request, each with its UUID so the backend can tell a resent event
 * from a new one.
 */
class RemoteMetricsEventRepository internal constructor(
    private val remoteMetricsEventDataSource: RemoteMetricsEventDataSource,
) {

    fun send(events: List<PersistentMetricsEvent>) {
        remoteMetricsEventDataSource.send(
            events.map { event -> RemoteMetricsEventDto(uuid = event.uuid, metricsEvent = event.metricsEvent) }
        )
    }
}
