package com.vk.push.core.network.http.ssl

import com.vk.push.common.Logger
import com.vk.push.core.data.repository.CrashReporterRepository
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Accepts a server chain only when the platform trusts it and the key of one certificate in it
 * matches one of [certificatePins].
 *
 * A pin is `sha256/` followed by the Base64 (standard alphabet, padded) of the SHA-256 digest of the
 * certificate's DER-encoded SubjectPublicKeyInfo (`certificate.publicKey.encoded`), e.g. from a PEM file:
 * `openssl x509 -pubkey -noout -in cert.pem | openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | base64`.
 * Pins are compared as whole strings, so a pin with stray spaces matches nothing.
 *
 * @param crashReporter Hears of every chain refused for want of a matching pin.
 */
internal class TrustManager(
    private val certificatePins: Set<String>,
    private val crashReporter: CrashReporterRepository,
    logger: Logger,
) : X509TrustManager {

    private val logger: Logger = logger.createLogger("TrustManager")

    /**
     * The platform's default trust manager over its own CA store, so the chain is first judged
     * exactly as an unpinned connection would be.
     */
    private val platformTrustManager: X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        platformTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // A chain the platform refuses fails here with the platform's own exception; pins can only
        // narrow what the platform trusts, never widen it.
        platformTrustManager.checkServerTrusted(chain, authType)
        if (chain.none { pinOf(it) in certificatePins }) {
            val error = CertificateException(
                "No certificate pin matches the chain of ${chain.firstOrNull()?.subjectX500Principal}"
            )
            logger.error("Certificate pinning failed", error)
            crashReporter.report(error)
            throw error
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = platformTrustManager.acceptedIssuers

    private fun pinOf(certificate: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded)
        return PIN_PREFIX + Base64.getEncoder().encodeToString(digest)
    }

    private companion object {
        const val PIN_PREFIX = "sha256/"
    }
}
