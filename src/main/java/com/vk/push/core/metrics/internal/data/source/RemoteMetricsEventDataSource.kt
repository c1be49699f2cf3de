package com.vk.push.core.metrics.internal.data.source

import com.vk.push.core.metrics.internal.data.dto.RemoteMetricsEventDto
import com.vk.push.core.metrics.internal.data.network.MetricsEventHttpClient

/**
 * Throws what [MetricsEventHttpClient.post] throws: MetricsBackendClientError for a rejected
 * payload, MetricsException.NetworkError for any other failure.
 */
internal class RemoteMetricsEventDataSource(
    private val httpClient: MetricsEventHttpClient,
) {

    fun send(values: List<RemoteMetricsEventDto>) {
        httpClient.post(values)
    }
}
