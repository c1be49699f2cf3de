package com.vk.push.core.metrics.internal.data.repository

import com.vk.push.core.metrics.internal.data.source.JobRepeatIntervalDataSource
import com.vk.push.core.metrics.internal.domain.model.JobRepeatInterval

class JobRepeatIntervalRepository internal constructor(
    private val jobRepeatIntervalDataSource: JobRepeatIntervalDataSource,
) {

    fun get(): JobRepeatInterval = JobRepeatInterval(jobRepeatIntervalDataSource.get())
}
