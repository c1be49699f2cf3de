package com.vk.push.core.network.http.ssl

import com.vk.push.common.EmptyLogger
import com.vk.push.common.PushSslPinningConfig
import com.vk.push.core.data.repository.CrashReporterRepository
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Loopback TLS servers with self-signed certificates made by the JDK's keytool; the platform's trust
 * store is the JVM's, pointed at a store holding the ones the platform should trust.
 */
@RunWith(RobolectricTestRunner::class)
class SSLConfiguratorTest {

    private val reports = CopyOnWriteArrayList<Throwable>()
    private val configurator = SSLConfigurator(
        RuntimeEnvironment.getApplication(),
        object : CrashReporterRepository {
            override fun report(throwable: Throwable) {
                reports += throwable
            }
        },
        EmptyLogger(),
    )
    private val savedProperties = TRUST_PROPERTIES.associateWith { System.getProperty(it) }

    @Before
    fun setUp() {
        System.setProperty("javax.net.ssl.trustStore", Certs.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Pins are read once per process, on the first use of a configurator: added before it.
        PushSslPinningConfig.addPins(Certs.pinned.pin, Certs.untrusted.pin)
    }

    @After
    fun tearDown() {
        savedProperties.forEach { (key, value) ->
            if (value == null) System.clearProperty(key) else System.setProperty(key, value)
        }
    }

    @Test
    fun connectsToATrustedServerWhoseKeyIsPinned() {
        assertEquals(204, get(Certs.pinned))
        assertEquals(emptyList<Throwable>(), reports)
    }

    @Test
    fun refusesATrustedChainWithoutPinAndReportsItButLeavesPlatformRefusalsUnreported() {
        assertThrows(SSLException::class.java) { get(Certs.unpinned) }
        assertEquals(1, reports.size)
        assertThrows(SSLException::class.java) { get(Certs.untrusted) }
        assertEquals(1, reports.size)
    }

    /** One HTTPS request through configureSSL to a server that presents [cert]. */
    private fun get(cert: Cert): Int {
        val server = SSLContext.getInstance("TLS")
            .apply { init(cert.keyManagers, null, null) }
            .serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        Thread({
            runCatching {
                server.accept().use { socket ->
                    val input = socket.getInputStream().bufferedReader()
                    while (input.readLine().orEmpty().isNotEmpty()) Unit
                    socket.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".toByteArray())
                }
            }
            server.close()
        }, "galvolor-test-tls").apply { isDaemon = true }.start()
        val connection = URL("https://localhost:${server.localPort}/").openConnection() as HttpsURLConnection
        configurator.configureSSL(connection)
        return try {
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }

    private class Cert(name: String) {
        private val store = File(Certs.dir, "$name.p12")
        val keyStore: KeyStore

        init {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { output }
            keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        }

        val certificate = keyStore.getCertificate(name) as X509Certificate
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers

        /** The documented pin form: sha256/ + Base64 of the SHA-256 of the SubjectPublicKeyInfo. */
        val pin = "sha256/" + Base64.getEncoder()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.publicKey.encoded))
    }

    private object Certs {
        val dir: File = Files.createTempDirectory("pins").toFile()
        val pinned = Cert("pinned")
        val unpinned = Cert("unpinned")
        val untrusted = Cert("untrusted")
        val trustStore = File(dir, "trust.p12").also { file ->
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("pinned", pinned.certificate)
                setCertificateEntry("unpinned", unpinned.certificate)
                file.outputStream().use { store(it, PASSWORD.toCharArray()) }
            }
        }
    }

    private companion object {
        const val PASSWORD = "changeit"
        val TRUST_PROPERTIES = listOf(
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType",
        )
    }
}
