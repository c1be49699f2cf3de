/*
 * Returns the job repeat interval exactly as the repository reports it, with no computation or
 * fallback of its own.
 */
package com.vk.push.core.metrics.internal.domain

import com.vk.push.core.metrics.internal.data.repository.JobRepeatIntervalRepository
import com.vk.push.core.metrics.internal.domain.model.JobRepeatInterval

class GetJobRepeatIntervalUseCase(
    private val jobRepeatIntervalRepository: JobRepeatIntervalRepository
) {
    fun invoke(): JobRepeatInterval {
        return jobRepeatIntervalRepository.get()
    }
}
