/*
 * Pairs a stored metrics event with its identifier. Equality and hash code both use the identifier
 * and the event, so two instances match only when both parts are equal.
 */
package com.vk.push.core.metrics.internal.domain.model

import com.vk.push.core.metrics.MetricsEvent

class PersistentMetricsEvent(
    val uuid: MetricsEventUuid,
    val metricsEvent: MetricsEvent
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PersistentMetricsEvent

        if (uuid != other.uuid) return false
        if (metricsEvent != other.metricsEvent) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + metricsEvent.hashCode()
        return result
    }
}
