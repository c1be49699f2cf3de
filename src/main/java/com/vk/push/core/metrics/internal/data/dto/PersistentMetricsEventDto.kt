/*
 * Holds a metrics event uuid with the event's serialized bytes as stored; equality and hash cover
 * both fields.
 */
package com.vk.push.core.metrics.internal.data.dto

import com.vk.push.core.metrics.internal.domain.model.MetricsEventUuid

internal class PersistentMetricsEventDto(
    val uuid: MetricsEventUuid,
    val serializedMetricsEvent: ByteArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PersistentMetricsEventDto

        if (uuid != other.uuid) return false
        // Arrays compare by identity by default, so content is compared to match equal bytes held
        // in separate arrays.
        if (!serializedMetricsEvent.contentEquals(other.serializedMetricsEvent)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + serializedMetricsEvent.contentHashCode()
        return result
    }
}
