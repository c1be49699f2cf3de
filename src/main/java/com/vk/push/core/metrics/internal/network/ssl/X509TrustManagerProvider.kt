package com.vk.push.core.metrics.internal.network.ssl

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust for the metrics client: the platform's CAs, widened by [provide]'s signed certificates.
 */
internal object X509TrustManagerProvider {

    /**
     * With [useSecurity] a chain is trusted when the platform trusts it or when it leads to one of
     * [signedCertificates], which act as extra trust anchors (CAs that some platforms lack). Without
     * it the platform's trust manager is returned alone and [signedCertificates] are not used.
     */
    fun provide(signedCertificates: List<X509Certificate>, useSecurity: Boolean): X509TrustManager {
        val platform = trustManagerOf(null)
        if (!useSecurity) return platform
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            signedCertificates.forEachIndexed { index, certificate ->
                setCertificateEntry("signed_$index", certificate)
            }
        }
        val signed = trustManagerOf(keyStore)
        return object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                checkEither(platform, signed) { checkClientTrusted(chain, authType) }

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) =
                checkEither(platform, signed) { checkServerTrusted(chain, authType) }

            override fun getAcceptedIssuers(): Array<X509Certificate> =
                platform.acceptedIssuers + signed.acceptedIssuers
        }
    }

    /**
     * A `null` key store gives the platform's default CA store.
     */
    private fun trustManagerOf(keyStore: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()

    /**
     * The platform is asked first; when both refuse, the platform's reason is thrown, with the
     * bundled anchors' reason attached as suppressed.
     */
    private inline fun checkEither(
        platform: X509TrustManager,
        signed: X509TrustManager,
        check: X509TrustManager.() -> Unit,
    ) {
        try {
            platform.check()
        } catch (platformError: CertificateException) {
            try {
                signed.check()
            } catch (signedError: CertificateException) {
                throw platformError.apply { addSuppressed(signedError) }
            }
        }
    }
}
