/*
 * Retries a rejected batch one event at a time, so events the backend refuses can be dropped
 * without losing the others. Each event that the backend accepts, or refuses with a client error,
 * is deleted from storage.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.common.Logger
import com.vk.push.core.metrics.internal.data.network.MetricsBackendClientError
import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.data.repository.RemoteMetricsEventRepository
import com.vk.push.core.metrics.internal.domain.model.PersistentMetricsEvent

class IsolatePoisonMetricsEventUseCase(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository,
    private val remoteMetricsEventRepository: RemoteMetricsEventRepository,
    private val logger: Logger
) {
    operator fun invoke(rejectedEvents: List<PersistentMetricsEvent>) {
        rejectedEvents.forEach { event ->
            runCatching { remoteMetricsEventRepository.send(listOf(event)) }
                .onSuccess {
                    persistentMetricsEventRepository.delete(listOf(event))
                }
                .onFailure { error ->
                    if (error is MetricsBackendClientError) {
                        logger.debug("Discard poison metrics event after backend reject: ${event.uuid}")
                        persistentMetricsEventRepository.delete(listOf(event))
                    } else {
                        // Because forEach is inline, this returns from invoke itself, so the
                        // remaining events stay stored untouched for a later pass.
                        return
                    }
                }
        }
    }
}
