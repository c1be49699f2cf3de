package com.vk.push.core.metrics

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import com.vk.push.core.metrics.internal.di.ServiceLocator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The metrics client as a host app uses it: events go in through ServiceLocator's metricsClient,
 * the job it schedules is run as JobScheduler would run it, and the backend is the loopback
 * stand-in at stats.metrics.example:443 (the hosts file maps the name to loopback).
 */
@RunWith(RobolectricTestRunner::class)
class MetricsPipelineTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private var backend: MetricsBackendStandIn? = null

    @Before
    fun setUp() {
        // The locator keeps its first instance for the process; each test has a new application.
        ServiceLocator::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() {
        backend?.close()
    }

    @Test
    fun sentEventsAreStoredThenTheJobDeliversThemOldestFirstInBatchesOfTen() {
        val locator = ServiceLocator.createInstance(app)
        repeat(12) { locator.metricsClient.send(MetricsEvent("e$it", mapOf("i" to "$it"))) }
        assertEquals(names(0..11), storedNames(locator, 12))

        val job = pendingJob()
        assertTrue(job.isPeriodic)
        assertNotNull("the job waits for a network", job.requiredNetwork)

        // Backend down: the batch fails and everything stays for the next period.
        runJob(job)
        assertEquals(names(0..11), storedNames(locator, 12))

        backend = MetricsBackendStandIn.start()
        runJob(job)
        val batches = backend!!.batches()
        assertEquals(listOf(10, 2), batches.map { it.size })
        val events = batches.flatten()
        assertEquals(names(0..11), events.map { it.getString("name") })
        assertEquals((0..11).map { "$it" }, events.map { it.getJSONObject("params").getString("i") })
        assertEquals("each event carries its own uuid", 12, events.map { it.getString("uuid") }.toSet().size)
        assertEquals(emptyList<String>(), storedNames(locator, 0))
    }

    @Test
    fun aRefusedBatchDropsOnlyTheEventsRefusedAloneAndTheRestArrive() {
        val locator = ServiceLocator.createInstance(app)
        // e2 has no name (400), e7 is over the backend's size limit (413); both spoil the batch.
        val oversized = "x".repeat(20 * 1024)
        repeat(12) {
            val event = when (it) {
                2 -> MetricsEvent("", mapOf("i" to "2"))
                7 -> MetricsEvent("e7", mapOf("i" to oversized))
                else -> MetricsEvent("e$it", mapOf("i" to "$it"))
            }
            locator.metricsClient.send(event)
        }
        assertEquals(12, storedNames(locator, 12).size)
        backend = MetricsBackendStandIn.start()

        runJob(pendingJob())

        val batches = backend!!.batches()
        // The first ten are resent one by one; the last two make a normal batch.
        assertEquals(List(8) { 1 } + 2, batches.map { it.size })
        assertEquals(names(0..11) - listOf("e2", "e7"), batches.flatten().map { it.getString("name") })
        assertEquals(emptyList<String>(), storedNames(locator, 0))
    }

    private fun names(range: IntRange) = range.map { "e$it" }

    /** Names in the table, oldest first, once the client's background thread has stored [count]. */
    private fun storedNames(locator: ServiceLocator, count: Int): List<String> {
        val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS
        while (true) {
            val stored = locator.persistentMetricsEventDataSource.getFirst(Int.MAX_VALUE)
            if (stored.size == count || System.currentTimeMillis() > deadline) {
                return stored.map { JSONObject(it.serializedMetricsEvent.decodeToString()).getString("name") }
            }
            Thread.sleep(20)
        }
    }

    private fun pendingJob(): JobInfo =
        (app.getSystemService(JobScheduler::class.java)!!).allPendingJobs.single()

    /** Starts the service the job names, as JobScheduler would, and waits for it to finish. */
    private fun runJob(job: JobInfo) {
        val serviceClass = Class.forName(job.service.className).asSubclass(JobService::class.java)
        val service = Robolectric.buildService(serviceClass).create().get()
        val params = JobParameters(
            null, null, job.id, job.extras, job.transientExtras, null, 0,
            false, false, false, null, null, null,
        )
        assertTrue("the send runs off the main thread", service.onStartJob(params))
        val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS
        while (!shadowOf(service).isJobFinished) {
            check(System.currentTimeMillis() < deadline) { "job did not finish" }
            Thread.sleep(20)
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000L
    }
}
