/*
 * Raised when the backend rejects a payload; keeps the HTTP status.
 */
package com.vk.push.core.metrics.internal.data.network

internal class MetricsBackendClientError(
    val responseCode: Int,
) : Exception("Metrics backend rejected payload with HTTP $responseCode")
