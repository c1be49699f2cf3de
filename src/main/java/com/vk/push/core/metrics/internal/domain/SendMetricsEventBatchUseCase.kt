/*
 * Reads up to ten stored events, sends them as one request and maps the outcome to a SendingInfo.
 * It deletes nothing, so the caller must act on the result.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.core.metrics.internal.data.network.MetricsBackendClientError
import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.data.repository.RemoteMetricsEventRepository
import com.vk.push.core.metrics.internal.domain.model.SendingInfo

class SendMetricsEventBatchUseCase(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository,
    private val remoteMetricsEventRepository: RemoteMetricsEventRepository
) {
    fun invoke(): SendingInfo {
        val metricsEvents = persistentMetricsEventRepository.getFirst(batchSize = BATCH_SIZE)
        // Empty storage returns early, so no empty request is sent.
        if (metricsEvents.isEmpty()) {
            return SendingInfo.NothingToSend
        }

        return runCatching { remoteMetricsEventRepository.send(metricsEvents) }
            .fold(
                onSuccess = {
                    SendingInfo.Sent(metricsEvents)
                },
                onFailure = { error ->
                    if (error is MetricsBackendClientError) {
                        // A client error means the backend refused this batch, so its events are
                        // returned for per-event isolation.
                        SendingInfo.Rejected(metricsEvents)
                    } else {
                        // Any other failure carries no events, so the caller stops and storage
                        // stays as it is.
                        SendingInfo.Failed
                    }
                }
            )
    }

    private companion object {
        const val BATCH_SIZE = 10
    }
}
