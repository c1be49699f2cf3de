// Stand-in for the VK push common library's EmptyLogger (com.vk.push.common.EmptyLogger), which
// can't be had here: the silent Logger the SDK uses when the host app gives none.
package com.vk.push.common

/**
 * Drops every message: the SDK's default, so a host app without a logger sees no SDK output.
 * Child loggers are silent too, so the same instance serves as every child.
 */
class EmptyLogger : Logger {

    override fun createLogger(tag: String): Logger = this

    // Silent by design: discarding the message is this logger's whole job.
    override fun debug(message: String) = Unit

    // Silent by design, as debug; the throwable stays with the caller that rethrows it.
    override fun error(message: String, throwable: Throwable?) = Unit
}
