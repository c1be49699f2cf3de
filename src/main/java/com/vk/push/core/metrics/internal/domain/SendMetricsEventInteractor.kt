/*
 * Drains stored metrics events batch by batch until nothing is left or a send fails. Sent batches
 * are deleted here, and rejected ones go to event-by-event isolation. The loop then fetches the
 * next batch.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.core.metrics.internal.data.repository.PersistentMetricsEventRepository
import com.vk.push.core.metrics.internal.domain.model.SendingInfo

class SendMetricsEventInteractor(
    private val persistentMetricsEventRepository: PersistentMetricsEventRepository,
    private val sendMetricsEventBatchUseCase: SendMetricsEventBatchUseCase,
    private val isolatePoisonMetricsEventUseCase: IsolatePoisonMetricsEventUseCase
) {
    fun invoke() {
        // Double job safe
        synchronized(monitor) {
            while (true) {
                when (val sendingInfo = sendMetricsEventBatchUseCase.invoke()) {
                    is SendingInfo.Sent -> persistentMetricsEventRepository.delete(sendingInfo.values)
                    SendingInfo.Failed,
                    SendingInfo.NothingToSend -> break
                    is SendingInfo.Rejected -> {
                        isolatePoisonMetricsEventUseCase(sendingInfo.values)
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * This lock lives in the companion, so every instance shares it and concurrent runs cannot
         * send the same stored batch twice.
         */
        val monitor = Object()
    }
}
