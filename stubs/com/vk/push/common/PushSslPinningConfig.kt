// Stand-in for the VK push common library's PushSslPinningConfig (com.vk.push.common.PushSslPinningConfig),
// which can't be had here: where the host app registers certificate pins besides the SDK's bundled ones.
package com.vk.push.common

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Extra certificate pins, in the form the SDK's TrustManager reads (`sha256/<Base64 of the SHA-256 of
 * the certificate's SubjectPublicKeyInfo>`). SSLConfigurator reads them once, on its first use in the
 * process, so pins must be added before that.
 */
object PushSslPinningConfig {

    private val additionalPins = CopyOnWriteArraySet<String>()

    fun addPins(vararg pins: String) {
        additionalPins.addAll(pins)
    }

    fun getAdditionalPins(): Set<String> = additionalPins.toSet()
}
