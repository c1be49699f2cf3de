/*
 * Turns a new metrics event into a storable DTO by giving it a random uuid and serializing it to
 * bytes.
 */
package com.vk.push.core.metrics.internal.data.dto

import com.vk.push.core.metrics.MetricsEvent
import com.vk.push.core.metrics.internal.data.serializer.MetricsEventSerializer
import com.vk.push.core.metrics.internal.domain.model.MetricsEventUuid
import com.vk.push.core.utils.UuidFactory

internal class PersistentMetricsEventDtoFactory(
    private val metricsEventSerializer: MetricsEventSerializer,
    private val uuidFactory: UuidFactory,
) {

    /**
     * Each call asks the factory for another random uuid, and the serializer's string is encoded
     * to bytes as UTF-8 by toByteArray.
     */
    fun create(metricsEvent: MetricsEvent): PersistentMetricsEventDto {
        return PersistentMetricsEventDto(
            uuid = MetricsEventUuid(uuidFactory.randomUUID()),
            serializedMetricsEvent = metricsEventSerializer.serialize(metricsEvent).toByteArray(),
        )
    }
}
