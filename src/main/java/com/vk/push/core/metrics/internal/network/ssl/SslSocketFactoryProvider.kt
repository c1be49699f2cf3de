package com.vk.push.core.metrics.internal.network.ssl

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Builds the socket factory of the metrics HTTP client: TLS with the given trust manager and no
 * client certificate.
 */
internal object SslSocketFactoryProvider {

    fun provide(trustManager: X509TrustManager): SSLSocketFactory =
        SSLContext.getInstance("TLS")
            .apply { init(null, arrayOf(trustManager), null) }
            .socketFactory
}
