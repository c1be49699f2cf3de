/*
 * Supplies one shared metrics locator per process and adds a trust manager, built from the
 * certificates SignedCertificatesProvider returns, to the common dependency graph.
 */
package com.vk.push.core.metrics.internal.di

import android.content.Context
import com.vk.push.core.metrics.internal.network.ssl.SignedCertificatesProvider
import com.vk.push.core.metrics.internal.network.ssl.X509TrustManagerProvider
import javax.net.ssl.X509TrustManager

internal class ServiceLocator private constructor(context: Context) : ServiceLocatorCommon(context) {
    companion object {
        private var _instance: ServiceLocator? = null

        /**
         * The first call creates and stores the instance, keeping only the application context;
         * later calls return that same instance and ignore their own context.
         */
        fun createInstance(context: Context): ServiceLocator {
            return synchronized(this) {
                _instance ?: ServiceLocator(context.applicationContext).also { _instance = it }
            }
        }
    }

    override val trustManager: X509TrustManager by lazy {
        val signedCertificates = SignedCertificatesProvider(context).provide()
        X509TrustManagerProvider.provide(signedCertificates, useSecurity = true)
    }
}
