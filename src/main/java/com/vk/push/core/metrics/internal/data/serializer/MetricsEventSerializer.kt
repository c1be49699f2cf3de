package com.vk.push.core.metrics.internal.data.serializer

import com.vk.push.core.metrics.MetricsEvent
import com.vk.push.core.metrics.internal.toMap
import org.json.JSONObject

/**
 * JSON form of an event, as stored and as sent: {"name": ..., "params": {...}}.
 */
internal class MetricsEventSerializer {

    fun serialize(metricsEvent: MetricsEvent): String =
        JSONObject()
            .put(KEY_NAME, metricsEvent.name)
            .put(KEY_PARAMS, JSONObject(metricsEvent.params))
            .toString()

    fun deserialize(value: String): MetricsEvent {
        val json = JSONObject(value)
        return MetricsEvent(
            name = json.getString(KEY_NAME),
            params = json.getJSONObject(KEY_PARAMS).toMap(),
        )
    }

    private companion object {
        const val KEY_NAME = "name"
        const val KEY_PARAMS = "params"
    }
}
