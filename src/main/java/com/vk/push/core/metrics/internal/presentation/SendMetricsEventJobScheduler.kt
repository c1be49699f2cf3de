package com.vk.push.core.metrics.internal.presentation

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import com.vk.push.core.metrics.internal.domain.GetJobRepeatIntervalUseCase

/**
 * Schedules [SendMetricsEventJobService] as a periodic job that runs only with a network.
 */
internal class SendMetricsEventJobScheduler(
    private val context: Context,
    private val getJobRepeatIntervalUseCase: GetJobRepeatIntervalUseCase,
) {

    /**
     * Called for every stored event. A pending job is left as it is: scheduling it again would
     * restart its period, and a steady flow of events would then keep it from ever running.
     */
    fun schedule() {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        if (jobScheduler.getPendingJob(JOB_ID) != null) {
            return
        }
        val jobInfo = JobInfo.Builder(JOB_ID, ComponentName(context, SendMetricsEventJobService::class.java))
            .setPeriodic(getJobRepeatIntervalUseCase.invoke().millis)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        jobScheduler.schedule(jobInfo)
    }

    private companion object {
        // Job ids are shared by the whole app; this one is kept for the metrics send job.
        const val JOB_ID = 0x4d455452
    }
}
