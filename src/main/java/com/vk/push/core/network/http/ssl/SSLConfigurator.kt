package com.vk.push.core.network.http.ssl

import android.content.Context
import android.content.res.Resources
import com.vk.push.common.Logger
import com.vk.push.common.PushSslPinningConfig
import com.vk.push.core.R
import com.vk.push.core.data.repository.CrashReporterRepository
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Provides SSL/TLS configuration for HTTPS connections with certificate pinning.
 *
 * Certificate pins are loaded from a raw resource file `vkcm_cacerts_pins` bundled with the SDK.
 * The file should contain one pin per line.
 *
 * @param context Application context for resource access.
 * @param logger Logger for SDK logging.
 */
class SSLConfigurator(
    private val context: Context,
    private val crashReporter: CrashReporterRepository,
    logger: Logger,
) {

    companion object {
        /**
         * Keys compare by identity, so instances built from the same application context, crash
         * reporter and logger share one TlsConfiguration and its socket factory.
         */
        private val tlsConfigurations = ConcurrentHashMap<TlsConfigurationCacheKey, TlsConfiguration>()

        // Pins cache shared by all instances to avoid parsing the resource more than once.
        private var certificatePins: Set<String>? = null

        fun createSSLContext(logger: Logger): SSLContext =
            try {
                // TLSv1.3 is preferred. If the provider lacks it, the generic "TLS" context is
                // used, and if that also fails an IOException is thrown.
                SSLContext.getInstance("TLSv1.3")
            } catch (e: NoSuchAlgorithmException) {
                try {
                    SSLContext.getInstance("TLS")
                } catch (e: NoSuchAlgorithmException) {
                    logger.error("TLS algorithm not available", e)
                    throw IOException("Failed to create SSL context", e)
                }
            }
    }

    private val sourceLogger: Logger = logger

    private val logger: Logger = logger.createLogger("SSLConfigurator")

    /**
     * Built on first use. The application context is used so that different Activity or Service
     * contexts map to the same cache entry.
     */
    private val tlsConfiguration: TlsConfiguration by lazy {
        val cacheKey = TlsConfigurationCacheKey(context.applicationContext, crashReporter, sourceLogger)
        // Kotlin's getOrPut on a ConcurrentMap may still run the factory more than once under
        // contention; the lock ensures a single TlsConfiguration per key.
        synchronized(tlsConfigurations) {
            tlsConfigurations.getOrPut(cacheKey) {
                TlsConfiguration(getCertificatePins(), crashReporter, sourceLogger)
            }
        }
    }

    fun getTrustManager() = tlsConfiguration.trustManager

    fun getSslSocketFactory(): SSLSocketFactory = tlsConfiguration.sslSocketFactory

    /**
     * Configures SSL/TLS settings on the given HTTP URL connection.
     *
     * For HTTPS connections, applies the shared SSL socket factory configured with certificate pinning.
     *
     * @param connection The HTTP URL connection to configure.
     * @throws IOException If SSL context initialization fails.
     */
    fun configureSSL(connection: HttpURLConnection) {
        if (connection is HttpsURLConnection) {
            try {
                connection.sslSocketFactory = getSslSocketFactory()
            } catch (e: KeyManagementException) {
                logger.error("Failed to initialize SSL context", e)
                throw IOException("Failed to configure SSL", e)
            }
        } else {
            logger.debug("Skipping SSL configuration for non-HTTPS connection")
        }
    }

    /**
     * Checked again under the lock so only one thread reads the resource. The first loaded set is
     * kept for the whole process, so additional pins registered later are not picked up.
     */
    private fun getCertificatePins(): Set<String> =
        certificatePins ?: synchronized(Companion) {
            certificatePins ?: run {
                // Bundled and additional pins are merged; duplicates collapse in the set.
                val pins = (readBundledCertificatePins().toMutableSet()
                    .apply { addAll(PushSslPinningConfig.getAdditionalPins()) }
                    .toSet())
                logger.debug("Loaded ${pins.size} certificate pins")
                certificatePins = pins
                pins
            }
        }

    /**
     * Loads certificate pins from the bundled raw resource file `vkcm_cacerts_pins`.
     *
     * @return Set of pin strings, one per line of the file.
     * @throws IOException If resource file not found or cannot be read.
     */
    private fun readBundledCertificatePins(): Set<String> =
        try {
            // Each line is taken as-is, without trimming or skipping blank lines.
            context.resources.openRawResource(R.raw.vkcm_cacerts_pins).use { inputStream ->
                InputStreamReader(BufferedInputStream(inputStream), Charsets.UTF_8)
                    .readLines()
                    .toMutableSet()
            }
        } catch (e: Resources.NotFoundException) {
            // Both failures are rethrown as IOException, so callers handle a single exception
            // type.
            logger.error("Certificate pins not found in resources", e)
            throw IOException("Certificate pins not found in resources", e)
        } catch (e: IOException) {
            logger.error("Failed to read certificate pins file", e)
            throw IOException("Failed to load certificate pins from resources", e)
        }

    class TlsConfiguration(certificatePins: Set<String>, crashReporter: CrashReporterRepository, logger: Logger) {
        val trustManager: X509TrustManager = TrustManager(certificatePins, crashReporter, logger)
        /**
         * The SSLContext is created when the factory is first requested, so creation errors
         * surface from getSslSocketFactory, not from the constructor.
         */
        val sslSocketFactory: SSLSocketFactory by lazy {
            SSLConfigurator.createSSLContext(logger)
                .apply { init(null, arrayOf(trustManager), null) }
                .socketFactory
        }
    }

    /**
     * Uses identity equality and identity hash codes, so only the very same instances match, never
     * merely equal ones.
     */
    private class TlsConfigurationCacheKey(
        private val context: Context,
        private val crashReporter: CrashReporterRepository,
        private val logger: Logger,
    ) {
        override fun equals(other: Any?): Boolean =
            other is TlsConfigurationCacheKey &&
                context === other.context &&
                crashReporter === other.crashReporter &&
                logger === other.logger

        override fun hashCode(): Int =
            ((System.identityHashCode(context) * 31 + System.identityHashCode(crashReporter)) * 31) +
                System.identityHashCode(logger)
    }
}
