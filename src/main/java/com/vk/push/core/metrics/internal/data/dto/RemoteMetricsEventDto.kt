/*
 * Pairs an event uuid with the deserialized event for sending; equality compares both fields,
 * relying on MetricsEvent's own equals.
 */
package com.vk.push.core.metrics.internal.data.dto

import com.vk.push.core.metrics.MetricsEvent
import com.vk.push.core.metrics.internal.domain.model.MetricsEventUuid

internal class RemoteMetricsEventDto(
    val uuid: MetricsEventUuid,
    val metricsEvent: MetricsEvent,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RemoteMetricsEventDto

        if (uuid != other.uuid) return false
        if (metricsEvent != other.metricsEvent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        // Standard 31-multiplier combination of the same two fields equals compares, which keeps
        // equal DTOs hashing alike.
        result = 31 * result + metricsEvent.hashCode()
        return result
    }
}
