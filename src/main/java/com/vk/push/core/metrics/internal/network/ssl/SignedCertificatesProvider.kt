package com.vk.push.core.metrics.internal.network.ssl

import android.content.Context
import com.vk.push.core.R
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Reads the certificates bundled as raw resources (DER or PEM), root first, which the metrics client
 * trusts besides the platform's CAs.
 */
internal class SignedCertificatesProvider(private val context: Context) {

    fun provide(): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        return CERTIFICATE_RESOURCES.map { id ->
            context.resources.openRawResource(id).use { factory.generateCertificate(it) as X509Certificate }
        }
    }

    private companion object {
        val CERTIFICATE_RESOURCES = listOf(
            R.raw.push_ministry_of_digital_root,
            R.raw.push_ministry_of_digital_sub_2024,
        )
    }
}
