/*
 * Converts between stored DTOs and domain PersistentMetricsEvent by passing the event through the
 * serializer, keeping the uuid unchanged both ways.
 */
package com.vk.push.core.metrics.internal.data.mapper

import com.vk.push.core.metrics.internal.data.dto.PersistentMetricsEventDto
import com.vk.push.core.metrics.internal.data.serializer.MetricsEventSerializer
import com.vk.push.core.metrics.internal.domain.model.PersistentMetricsEvent

internal class PersistentMetricsEventMapper(
    private val metricsEventSerializer: MetricsEventSerializer,
) {

    fun toModel(dto: PersistentMetricsEventDto): PersistentMetricsEvent {
        return PersistentMetricsEvent(
            uuid = dto.uuid,
            metricsEvent = metricsEventSerializer.deserialize(dto.serializedMetricsEvent.decodeToString()),
        )
    }

    fun toDto(model: PersistentMetricsEvent): PersistentMetricsEventDto {
        return PersistentMetricsEventDto(
            uuid = model.uuid,
            serializedMetricsEvent = metricsEventSerializer.serialize(model.metricsEvent).toByteArray(),
        )
    }
}
