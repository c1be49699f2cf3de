// Stand-in for the VK push common library's Logger (com.vk.push.common.Logger), which can't be had
// here. Only the members that the com.vk.push.core files call.
package com.vk.push.common

/**
 * The SDK's logging sink. [createLogger] gives a child logger for one component, named by [tag].
 */
interface Logger {

    fun createLogger(tag: String): Logger

    fun debug(message: String)

    fun error(message: String, throwable: Throwable? = null)
}
