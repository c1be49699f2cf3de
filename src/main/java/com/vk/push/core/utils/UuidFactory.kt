/*
 * Produces random UUID strings from an instance method rather than a static call.
 */
package com.vk.push.core.utils

import java.util.UUID

class UuidFactory {

    /**
     * Returns a new random (version 4) UUID as its standard 36-character hyphenated text.
     */
    fun randomUUID(): String {
        return UUID.randomUUID().toString()
    }
}
