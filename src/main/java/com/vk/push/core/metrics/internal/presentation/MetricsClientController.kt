package com.vk.push.core.metrics.internal.presentation

import com.vk.push.common.Logger
import com.vk.push.core.metrics.MetricsEvent
import com.vk.push.core.metrics.MetricsException
import com.vk.push.core.metrics.internal.domain.EnqueueMetricsEventUseCase
import com.vk.push.core.metrics.internal.domain.SendMetricsEventInteractor
import ru.rustore.sdk.reactive.core.Dispatcher

/**
 * Takes events from [com.vk.push.core.metrics.MetricsClient]. Sending to the backend is left to the
 * job that [backgroundScheduler] schedules; that job runs the same [SendMetricsEventInteractor] the
 * locator hands in here.
 */
internal class MetricsClientController(
    sendMetricsEventInteractor: SendMetricsEventInteractor,
    private val enqueueMetricsEventUseCase: EnqueueMetricsEventUseCase,
    private val publisherDispatcher: Dispatcher,
    private val backgroundScheduler: SendMetricsEventJobScheduler,
    private val logger: Logger,
) {

    /**
     * Stores the event on [publisherDispatcher], off the caller's thread, then makes sure the send
     * job is scheduled. A failed store is logged, not thrown: nothing waits for it on that thread.
     */
    fun send(metricsEvent: MetricsEvent) {
        publisherDispatcher.execute {
            try {
                enqueueMetricsEventUseCase.invoke(metricsEvent)
                backgroundScheduler.schedule()
            } catch (e: MetricsException) {
                logger.error("Failed to store metrics event ${metricsEvent.name}", e)
            }
        }
    }
}
