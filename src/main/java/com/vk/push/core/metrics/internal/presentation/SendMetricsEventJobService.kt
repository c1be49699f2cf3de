package com.vk.push.core.metrics.internal.presentation

import android.app.job.JobParameters
import android.app.job.JobService
import com.vk.push.core.metrics.internal.di.ServiceLocator
import kotlin.concurrent.thread

/**
 * The job that [SendMetricsEventJobScheduler] schedules: drains stored events to the backend.
 */
class SendMetricsEventJobService : JobService() {

    /**
     * The send blocks on the network, so it runs on its own thread and the job stays open until
     * it ends. Events it could not send stay stored for the next period, so no retry is asked.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val locator = ServiceLocator.createInstance(application)
        thread(name = THREAD_NAME) {
            try {
                locator.sendMetricsEventInteractor.invoke()
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    /**
     * The send can't be interrupted; what it has not sent when stopped stays stored, and the next
     * period picks it up, so no reschedule is asked.
     */
    override fun onStopJob(params: JobParameters): Boolean = false

    private companion object {
        const val THREAD_NAME = "push-metrics-send-job"
    }
}
