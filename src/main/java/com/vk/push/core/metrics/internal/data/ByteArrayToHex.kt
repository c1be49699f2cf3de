/*
 * Renders bytes as lowercase hex, two digits each; byte -1 becomes "ff".
 */
package com.vk.push.core.metrics.internal.data

internal fun ByteArray.toHexString(): String {
    return joinToString("") { byte ->
        "%02x".format(byte)
    }
}
