package com.vk.push.core.metrics.internal

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.rustore.sdk.reactive.core.Dispatcher

/**
 * Runs every block on one background thread, in the order given, so stored events keep the order
 * in which they were sent.
 */
internal class SingleThreadDispatcher : Dispatcher {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        // Daemon, so a pending store never keeps the process alive.
        Thread(runnable, THREAD_NAME).apply { isDaemon = true }
    }

    override fun execute(block: () -> Unit) {
        executor.execute(block)
    }

    private companion object {
        const val THREAD_NAME = "push-metrics-dispatcher"
    }
}
