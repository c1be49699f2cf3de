package com.vk.push.core.metrics.internal.data.source

import java.util.concurrent.TimeUnit

/**
 * The interval is fixed in the SDK; nothing configures it at run time.
 */
internal class JobRepeatIntervalDataSource {

    fun get(): Long = REPEAT_INTERVAL_MILLIS

    private companion object {
        // Metrics are not urgent; an hour keeps the radio mostly idle and is well above the
        // platform's 15-minute floor for periodic jobs.
        val REPEAT_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1)
    }
}
