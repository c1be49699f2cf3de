// Stand-in for the RuStore reactive library's Dispatcher (ru.rustore.sdk.reactive.core.Dispatcher),
// which can't be had here. Only the member that the com.vk.push.core files call.
package ru.rustore.sdk.reactive.core

/**
 * Where a piece of work runs: an implementation decides the thread, the caller only hands it over.
 */
interface Dispatcher {

    fun execute(block: () -> Unit)
}
