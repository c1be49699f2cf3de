package com.vk.push.core.metrics

import com.vk.push.core.metrics.internal.presentation.MetricsClientController

/**
 * Entry point of the metrics pipeline; get it from the service locator's metricsClient.
 */
class MetricsClient internal constructor(
    private val controller: MetricsClientController,
) {

    /**
     * Returns at once: the event is stored in the background and sent later by the scheduled job.
     */
    fun send(metricsEvent: MetricsEvent) {
        controller.send(metricsEvent)
    }
}
