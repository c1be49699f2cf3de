/*
 * Supplies the fixed backend base address that the HTTP client resolves against.
 */
package com.vk.push.core.metrics.internal.data.network

internal class EndpointProvider {

    fun provide(): String = BACKEND_URL

    private companion object {
        const val BACKEND_URL = "https://stats.metrics.example"
    }
}
