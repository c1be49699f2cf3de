/*
 * Stores an incoming metrics event through the persistent repository so a later sending pass can
 * deliver it.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.core.metrics.MetricsEvent
import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository

class EnqueueMetricsEventUseCase(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository
) {
    fun invoke(metricsEvent: MetricsEvent) {
        persistentMetricsEventRepository.insert(metricsEvent)
    }
}
