package com.vk.push.core.metrics.internal.data.serializer

import com.vk.push.core.metrics.internal.data.dto.RemoteMetricsEventDto
import org.json.JSONObject

/**
 * One element of the backend's "events" array: the event's own JSON with the DTO's "uuid" added.
 */
internal class RemoteMetricsEventDtoSerializer {

    private val metricsEventSerializer = MetricsEventSerializer()

    fun toJsonString(dto: RemoteMetricsEventDto): String =
        JSONObject(metricsEventSerializer.serialize(dto.metricsEvent))
            .put(KEY_UUID, dto.uuid.value)
            .toString()

    private companion object {
        const val KEY_UUID = "uuid"
    }
}
