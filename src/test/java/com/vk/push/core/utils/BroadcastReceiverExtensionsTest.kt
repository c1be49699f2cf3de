package com.vk.push.core.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBroadcastPendingResult

@RunWith(RobolectricTestRunner::class)
class BroadcastReceiverExtensionsTest {

    // A second finish throws "Broadcast already finished" inside a coroutine; it lands here.
    private val errors = CopyOnWriteArrayList<Throwable>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, e -> errors += e })
    private val release = CountDownLatch(1)

    @After
    fun tearDown() {
        release.countDown()
        scope.cancel()
    }

    @Test
    fun finishesWhenTheBlockEndsBeforeTheTimeout() {
        val finished = receiveGoingAsync(timeoutMillis = 60_000)
        Thread.sleep(200)
        assertFalse("finished before the block ended", finished.isDone)

        release.countDown()

        finished.get(10, SECONDS)
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun finishesAtTheTimeoutWhileTheBlockRunsAndNotAgainWhenItEnds() {
        val finished = receiveGoingAsync(timeoutMillis = 100)
        finished.get(10, SECONDS)

        release.countDown()
        runBlocking { scope.coroutineContext.job.children.toList().joinAll() }

        assertEquals(emptyList<Throwable>(), errors)
    }

    /** Delivers a broadcast to a receiver whose block waits for [release]; gives its finish. */
    private fun receiveGoingAsync(timeoutMillis: Long): Future<*> {
        val app = RuntimeEnvironment.getApplication()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                goAsyncWithTimeout(scope, timeoutMillis) { release.await() }
            }
        }
        app.registerReceiver(receiver, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent(ACTION).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future
    }

    private companion object {
        const val ACTION = "ru.galvolor.test.GO_ASYNC"
    }
}
