package com.vk.push.core.utils

import android.content.BroadcastReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Default time after which the broadcast's [BroadcastReceiver.PendingResult] is finished,
 * even if the work is still running.
 */
const val GO_ASYNC_TIMEOUT_MILLIS = 9_000L

const val BROADCAST_FALLBACK_WORKER_DELAY_MILLIS = 10_000L

/**
 * Runs [block] while the broadcast stays in Pending state, finishing [BroadcastReceiver.PendingResult]
 * no later than ~[timeoutMillis] after receive. See [finishOnce] for thread-safety.
 */
fun BroadcastReceiver.goAsyncWithTimeout(
    scope: CoroutineScope,
    timeoutMillis: Long = GO_ASYNC_TIMEOUT_MILLIS,
    block: suspend () -> Unit,
) {
    val pendingResult = goAsync()
    val finished = AtomicBoolean(false)
    // Finishes the broadcast after the timeout even while block is still running; block itself is
    // not cancelled.
    val watchdog = scope.launch {
        delay(timeoutMillis)
        finishOnce(finished, pendingResult)
    }
    scope.launch(Dispatchers.IO) {
        try {
            block()
        } finally {
            // Runs on success, exception or cancellation, so the broadcast is always finished.
            finishOnce(finished, pendingResult)
            watchdog.cancel()
        }
    }
}

private fun finishOnce(finished: AtomicBoolean, pendingResult: BroadcastReceiver.PendingResult) {
    // Whichever of the watchdog or block ends first finishes the result; a second finish call
    // would throw IllegalStateException.
    if (finished.compareAndSet(false, true)) {
        pendingResult.finish()
    }
}
