/*
 * Posts a batch of metrics events to the backend as one JSON request over HTTPS. post builds the
 * body, opens a connection using the injected socket factory and a host-restricted verifier,
 * writes the body, then checks the status code. Rejected payloads surface as
 * MetricsBackendClientError, every other failure is wrapped in MetricsException.NetworkError, and
 * the connection is disconnected in all cases.
 */
package com.vk.push.core.metrics.internal.data.network

import com.vk.push.common.Logger
import com.vk.push.core.metrics.MetricsException
import com.vk.push.core.metrics.internal.data.dto.RemoteMetricsEventDto
import com.vk.push.core.metrics.internal.data.serializer.RemoteMetricsEventDtoSerializer

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

import org.json.JSONArray
import org.json.JSONObject

internal class MetricsEventHttpClient(
    private val endpointProvider: EndpointProvider,
    private val remoteMetricsEventDtoSerializer: RemoteMetricsEventDtoSerializer,
    private val logger: Logger,
    private val internalSslSocketFactory: SSLSocketFactory,
) {
    /**
     * Resolving the absolute SERVICE_PATH replaces any path in the base address while keeping
     * scheme and host; lazy, so the provider is read once.
     */
    private val backendUrl: URL by lazy {
        URI(endpointProvider.provide())
            .resolve(SERVICE_PATH)
            .toURL()
    }

    fun post(values: List<RemoteMetricsEventDto>) {
        var connection: HttpsURLConnection? = null
        try {
            val body = buildJsonBody(values)

            connection = openConnection()

            connection.outputStream.use { outputStream ->
                outputStream.write(body.toByteArray())
                outputStream.flush()
            }

            // Reading responseCode waits for the backend reply after the body is sent, bounded by
            // the read timeout.
            val responseCode = connection.responseCode
            logger.debug(
                """
                    HTTP REQUEST
                    URL: ${connection.url}
                    CODE: $responseCode
                    BODY: $body
                    HEADER $REQUEST_TIME_HEADER: ${connection.getRequestProperty(REQUEST_TIME_HEADER)}
                """.trimIndent()
            )

            checkResponseCode(responseCode)
        } catch (e: MetricsBackendClientError) {
            logger.debug("Http request was rejected with: $e")
            throw e
        } catch (e: Throwable) {
            logger.debug("Http request was failed with: $e")
            throw MetricsException.NetworkError("Http request was failed", e)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Example: 413 throws MetricsBackendClientError; 500 or 302 throws IllegalStateException via
     * error, which post wraps in NetworkError; 204 passes.
     */
    private fun checkResponseCode(responseCode: Int) {
        if (responseCode in PAYLOAD_ERROR_CODES) {
            throw MetricsBackendClientError(responseCode)
        }
        if (responseCode !in 200 until 300) {
            error("Metrics backend returned HTTP $responseCode")
        }
    }

    private fun openConnection(): HttpsURLConnection {
        // The cast fails for a non-HTTPS backend URL, and post turns that exception into a
        // NetworkError.
        val connection = backendUrl.openConnection() as HttpsURLConnection
        connection.sslSocketFactory = internalSslSocketFactory
        connection.hostnameVerifier = createHostnameVerifier(backendUrl)
        connection.requestMethod = "POST"
        connection.setRequestProperty("content-type", "application/json")
        connection.setRequestProperty(REQUEST_TIME_HEADER, System.currentTimeMillis().toString())

        // Both timeouts are in milliseconds, so connecting and reading each wait at most 20
        // seconds.
        connection.connectTimeout = CONNECTION_TIMEOUT
        connection.readTimeout = CONNECTION_TIMEOUT
        connection.doOutput = true

        return connection
    }

    /**
     * Each DTO's JSON string is parsed back into a JSONObject so it nests as an object, not a
     * quoted string, under the events key; an empty list gives an empty array.
     */
    private fun buildJsonBody(values: List<RemoteMetricsEventDto>): String {
        return JSONObject()
            .put(JSON_ARRAY_KEY, JSONArray().apply {
                values.forEach { metricsEventDto ->
                    put(JSONObject(remoteMetricsEventDtoSerializer.toJsonString(metricsEventDto)))
                }
            }).toString()
    }

    // Accepts only the host of the backend URL, presenting a certificate issued for that host.
    private fun createHostnameVerifier(url: URL): HostnameVerifier {
        val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
        return HostnameVerifier { host, session ->
            host == url.host && defaultVerifier.verify(host, session)
        }
    }

    private companion object {
        const val SERVICE_PATH = "/v1/send_custom_event_batch"
        const val CONNECTION_TIMEOUT = 20_000
        val PAYLOAD_ERROR_CODES = setOf(HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
        const val JSON_ARRAY_KEY = "events"
        const val REQUEST_TIME_HEADER = "X-Metrics-Request-Time"
    }
}
